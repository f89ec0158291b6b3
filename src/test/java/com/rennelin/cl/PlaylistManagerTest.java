/*
 * Tests the playlist manager service under Robolectric by starting it with intents and checking
 * three results: the local broadcasts it sends, the status that readStatus reports, and the
 * current playlist it holds. setUp clears state left in the process and records the manager's five
 * broadcast actions into one shared list. send empties that list, starts the service, and lets
 * every start the app queues run before returning a copy. cancelAfter instead drives one service
 * instance directly, with its worker looper paused, so a cancel is queued behind pending work.
 * Playlists are compared through describe, which flattens them, so the check is by content and not
 * by identity.
 */
package com.rennelin.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "test-playlist";
	private final Context context = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		// Must run before record, since reset drops the LocalBroadcastManager singleton and a
		// receiver registered earlier would sit on the discarded instance.
		Services.reset();
		// This list is live: the receiver keeps appending to it, and both send and cancelAfter
		// read from it.
		broadcasts = Services.record(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_PLAYLIST_LOADED,
				Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
				Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_PLAYLIST_SAVED,
				Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
				Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_ERROR);
	}

	/** Starts the service with the intent, as the app does, and returns the broadcasts it sent. */
	private List<Intent> send(Intent intent) throws Exception {
		// Clearing first leaves only this call's broadcasts, and the copy returned below keeps
		// earlier results unchanged by later sends.
		broadcasts.clear();
		context.startService(intent);
		// startService alone only records the intent here, so runStarted hands it to the service
		// and keeps idling until nothing more is started.
		Services.runStarted();
		return new ArrayList<>(broadcasts);
	}

	private static Intent intent(String action) {
		return new Intent(action, null, RuntimeEnvironment.getApplication(),
				Audioplayer_1592983534_142a42aabf_PlaylistManager.class);
	}

	private static Intent expandIntent(boolean save) {
		return intent(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_EXPAND_PLAYLIST)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_urls)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
	}

	private static String actionAndStatus(Intent broadcast) {
		String status = broadcast.getStringExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_STATUS);
		// Keeps the text after the last dot of the action and appends the status extra if present;
		// an action ending in .PLAYLIST_NOT_LOADED with status NOT_FOUND gives
		// "PLAYLIST_NOT_LOADED NOT_FOUND".
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1)
				+ (status != null ? " " + status : "");
	}

	private static Playlist samplePlaylist() {
		// Sets every field and two tracks with different types, so a save and load round trip that
		// dropped any field would change describe's output.
		Playlist playlist = new Playlist("p1", "Mine");
		playlist.description = "d";
		playlist.imageUrl = "http://127.0.0.1/art.png";
		playlist.author = "me";
		playlist.category = "c";
		playlist.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "first", "mp3"));
		playlist.tracks.add(new AudioItem("http://127.0.0.1/b.m3u", "B", "second", "m3u"));
		return playlist;
	}

	private static String describe(Playlist playlist) {
		// Joins fields with "|" and each track's four fields with ",", so any field that differs,
		// or a change in track order, makes two descriptions unequal.
		StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|" + playlist.description + "|"
				+ playlist.imageUrl + "|" + playlist.author + "|" + playlist.category);
		for (AudioItem track : playlist.tracks) {
			text.append("|").append(track.url).append(",").append(track.title).append(",")
					.append(track.description).append(",").append(track.trackType);
		}
		return text.toString();
	}

	@Test
	public void saveThenLoadGivesTheSamePlaylistFresh() throws Exception {
		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(samplePlaylist());
		List<Intent> saved = send(intent(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_SAVE_PLAYLIST)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_FILENAME, FILE));
		assertEquals("PLAYLIST_SAVED", actionAndStatus(saved.get(0)));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1592983534_142a42aabf_PlaylistManager.readStatus(
				RuntimeEnvironment.getApplication()));

		// Clearing the in-memory playlist makes the load below prove that the data came back from
		// the file.
		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(null);
		List<Intent> loaded = send(Audioplayer_1592983534_142a42aabf_PlaylistManager.createLoadIntent(context, FILE));

		assertEquals("PLAYLIST_LOADED", actionAndStatus(loaded.get(0)));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1592983534_142a42aabf_PlaylistManager.readStatus(
				RuntimeEnvironment.getApplication()));
		// A new samplePlaylist object is compared by content, since the loaded playlist is a
		// different instance.
		assertEquals(describe(samplePlaylist()),
				describe(Audioplayer_1592983534_142a42aabf_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void loadReportsMissingAndStaleFiles() throws Exception {
		List<Intent> missing = send(Audioplayer_1592983534_142a42aabf_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", actionAndStatus(missing.get(0)));

		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(samplePlaylist());
		send(intent(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_SAVE_PLAYLIST)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_FILENAME, FILE));
		// The file is then about 20 ms old, older than the 10 ms limit passed below, so the load
		// must report STALE and not load it.
		Thread.sleep(20);
		List<Intent> stale = send(intent(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_LOAD_PLAYLIST)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audioplayer_1592983534_142a42aabf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", actionAndStatus(stale.get(0)));
	}

	@Test
	public void expandFromTheShippedArraysThenSaveLoadsBack() throws Exception {
		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(new Playlist("p2", "Shipped"));
		// With save set to true, the expand broadcast is expected first and the save broadcast
		// second.
		List<Intent> expanded = send(expandIntent(true));

		assertEquals("PLAYLIST_EXPANDED", actionAndStatus(expanded.get(0)));
		assertEquals("PLAYLIST_SAVED", actionAndStatus(expanded.get(1)));
		Playlist playlist = Audioplayer_1592983534_142a42aabf_PlaylistManager.getCurrentPlaylist();
		String[] titles = context.getResources().getStringArray(R.array.track_titles);
		assertEquals(titles.length, playlist.tracks.size());
		// Index 2 assumes the shipped arrays hold at least three entries.
		assertEquals(titles[2], playlist.tracks.get(2).title);
		assertEquals(context.getResources().getStringArray(R.array.track_urls)[2], playlist.tracks.get(2).url);
		assertEquals("p2", playlist.id);
		// get(null) reads a static field, so assertSame checks that AudioService's playlist is
		// this same object, not a copy.
		Field audioServicePlaylist = AudioService.class.getDeclaredField("playlist");
		audioServicePlaylist.setAccessible(true);
		assertSame(playlist, audioServicePlaylist.get(null));

		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(null);
		send(Audioplayer_1592983534_142a42aabf_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals(describe(playlist),
				describe(Audioplayer_1592983534_142a42aabf_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void expandWithoutCurrentPlaylistIsAnError() throws Exception {
		// No current playlist exists here because setUp set it to null.
		List<Intent> sent = send(expandIntent(false));
		assertEquals("ERROR ERROR_EXPANDING", actionAndStatus(sent.get(0)));
	}

	/** Queues the work and then a cancel on one new service, and lets the worker run them. */
	private List<Intent> cancelAfter(Intent work) {
		// Builds one instance directly rather than through Services so that both start commands
		// reach the same service.
		ServiceController<Audioplayer_1592983534_142a42aabf_PlaylistManager> controller =
				Robolectric.buildService(Audioplayer_1592983534_142a42aabf_PlaylistManager.class).create();
		Looper worker = null;
		// Picks the looper whose thread name contains "PlaylistManager"; if several match the last
		// one wins, and if none match worker stays null.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().contains("PlaylistManager")) {
				worker = looper;
			}
		}
		// Pausing the worker lets the cancel be queued before the work runs, so the cancel finds
		// that work still pending.
		shadowOf(worker).pause();
		controller.withIntent(work).startCommand(0, 1);
		controller.withIntent(intent(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_CANCEL))
				.startCommand(0, 2);
		shadowOf(worker).unPause();
		// Returns the shared list itself, not a copy; it holds only these broadcasts because setUp
		// created it empty for this test.
		Services.idle();
		return broadcasts;
	}

	@Test
	public void cancelReachesTheLoadInHand() throws Exception {
		List<Intent> sent = cancelAfter(Audioplayer_1592983534_142a42aabf_PlaylistManager.createLoadIntent(context, FILE));

		assertEquals("ERROR CANCELLED_LOADING", actionAndStatus(sent.get(0)));
		// A cancelled load must leave no current playlist behind.
		assertNull(Audioplayer_1592983534_142a42aabf_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aCancelledExpandIsReportedOnceAsCancelled() throws Exception {
		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(new Playlist("p3", "Queued"));
		List<Intent> sent = cancelAfter(expandIntent(false));

		// Exactly one broadcast means no EXPANDED message was sent alongside the cancel error.
		assertEquals(1, sent.size());
		assertEquals("ERROR CANCELLED_EXPANDING", actionAndStatus(sent.get(0)));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1592983534_142a42aabf_PlaylistManager.readStatus(
				RuntimeEnvironment.getApplication()));
	}
}
