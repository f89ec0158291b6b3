/*
 * Robolectric tests of the Audioplayer_1592983534_142a42aabf screen. They cover where the playlist
 * comes from on first and later starts, playback of a tapped track through AudioService, playlist
 * files fetched from a local server, and the track info dialog on long press. A saved playlist
 * file seeds each test that needs fixed tracks, and the Services helper runs whatever the screen
 * starts.
 */
package com.rennelin.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private LocalServer server;
	private ActivityController<Audioplayer_1592983534_142a42aabf> controller;

	@Before
	public void setUp() throws Exception {
		Services.reset();
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Starts the screen as Android launches it and runs what it starts; returns those intents. */
	private List<Intent> start() throws Exception {
		// setup() takes the activity through create, start and resume, as a launch would.
		controller = Robolectric.buildActivity(Audioplayer_1592983534_142a42aabf.class).setup();
		return Services.runStarted();
	}

	/** Starts the screen on a saved playlist of these tracks. */
	private void startWith(AudioItem... tracks) throws Exception {
		Playlist playlist = new Playlist("saved", "Saved");
		for (AudioItem track : tracks) {
			playlist.tracks.add(track);
		}
		// Writing the file first makes start load these tracks; without a saved file, the first
		// start builds the list from the shipped arrays instead.
		new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
				Audioplayer_1592983534_142a42aabf.PLAYLIST_FILENAME);
		start();
	}

	private RecyclerView list() {
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		// The list is the first child of the content view.
		return (RecyclerView) content.getChildAt(0);
	}

	private List<String> listedTitles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getChildCount(); i++) {
			titles.add(((TextView) list().getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return titles;
	}

	private static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void firstStartExpandsSavesAndListsThenNextStartLoadsTheSavedFile() throws Exception {
		List<Intent> first = start();
		List<String> shipped = Arrays.asList(
				RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_titles));
		assertEquals(shipped, listedTitles());
		// On a first start, the second intent started asks for expansion; the first is not
		// checked.
		assertEquals(Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_EXPAND_PLAYLIST, actions(first).get(1));
		assertEquals("A quiet piece for the morning",
				((TextView) list().getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

		controller.pause().stop().destroy();
		// Clearing the current playlist forces the second start to read the saved file.
		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(null);
		List<Intent> second = start();
		assertEquals(Collections.singletonList(
				Audioplayer_1592983534_142a42aabf_PlaylistManager.ACTION_LOAD_PLAYLIST), actions(second));
		assertEquals(shipped, listedTitles());
	}

	@Test
	public void tapPlaysAnAudioTrackThroughAudioService() throws Exception {
		String url = "http://127.0.0.1:9/morning.mp3";
		// The shadow player answers for this data source with a 1000 ms duration and no
		// preparation delay, so no server is needed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		startWith(new AudioItem(url, "Morning", "", "mp3"));

		list().getChildAt(0).performClick();
		Services.runStarted();

		// AudioService must have received the url and started playback.
		ShadowMediaPlayer player = shadowOf(Services.get(AudioService.class).player);
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void tapOnAPlaylistFilePlaysItsFirstEntry() throws Exception {
		// The first entry is relative, so it resolves against the list's directory to
		// /radio/one.mp3, which is what must be played.
		String list = server.serve("/radio/list.m3u", "audio/x-mpegurl",
				"#EXTM3U\n#EXTINF:-1,One\none.mp3\n#EXTINF:-1,Two\nhttp://127.0.0.1:9/two.mp3\n"
						.getBytes(StandardCharsets.UTF_8));
		String first = server.url("/radio/one.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));
		startWith(new AudioItem(list, "Radio", "", "m3u"));

		list().getChildAt(0).performClick();
		Services.runStarted();

		assertEquals(DataSource.toDataSource(first),
				shadowOf(Services.get(AudioService.class).player).getDataSource());
	}

	@Test
	public void aPlaylistFileThatCannotBeReadOrHoldsNoEntryLeavesItsMessage() throws Exception {
		String empty = server.serve("/empty.pls", "audio/x-scpls",
				"[playlist]\nNumberOfEntries=0\n".getBytes(StandardCharsets.UTF_8));
		// missing.m3u is never served, so fetching it fails; empty.pls is served but lists no
		// entries.
		startWith(new AudioItem(server.url("/missing.m3u"), "Missing", "", "m3u"),
				new AudioItem(empty, "Empty", "", "pls"));
		Audioplayer_1592983534_142a42aabf activity = controller.get();

		list().getChildAt(0).performClick();
		Services.idle();
		// The url path is checked rather than the whole message, whose wording comes from the
		// failed fetch.
		assertTrue(activity.lastErrorMessage, activity.lastErrorMessage.contains("/missing.m3u"));

		list().getChildAt(1).performClick();
		Services.idle();
		assertEquals("No entry in " + empty, activity.lastErrorMessage);
		// Neither failure starts a service.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void longPressListsTheStreamsTagsInDialog2() throws Exception {
		String url = "http://127.0.0.1:9/tagged.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		String other = "http://127.0.0.1:9/other.mp3";
		// A second track with different tags shows that each long press looks up its own item.
		ShadowMediaMetadataRetriever.addMetadata(other, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone Else");
		ShadowMediaMetadataRetriever.addMetadata(other, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Another Album");
		ShadowMediaMetadataRetriever.addMetadata(other, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
		startWith(new AudioItem(url, "Tagged", "", "mp3"), new AudioItem(other, "Other", "", "mp3"));

		list().getChildAt(0).performLongClick();
		Services.idle();

		Audioplayer_1592983534_142a42aabf activity = controller.get();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Title: Tagged\nArtist: An Artist\nAlbum: An Album\nGenre: Jazz\nComment: \nUrl: " + url,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The first dialog is dismissed, so the second long press must show a fresh message.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		list().getChildAt(1).performLongClick();
		Services.idle();

		assertEquals("Title: Other\nArtist: Someone Else\nAlbum: Another Album\nGenre: Folk\nComment: \nUrl: " + other,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void longPressShowsTitleAndUrlOnlyWhenTheTimeoutComesFirst() throws Exception {
		String url = "http://127.0.0.1:9/slow.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Late");
		startWith(new AudioItem(url, "Slow", "", "mp3"));
		// AsyncTask work is held back, so the tag lookup cannot finish before the 10 seconds pass
		// and the timeout fires first.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);

		list().getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The held lookup then finishes with the artist "Late"; the test checks that infoArtist
		// stays empty.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		Audioplayer_1592983534_142a42aabf activity = controller.get();
		assertEquals("Title: Slow\nArtist: \nAlbum: \nGenre: \nComment: \nUrl: " + url, shown);
		assertEquals("", activity.infoArtist);
	}

	@Test
	public void longPressOnATrackWithoutUrlShowsTheToast() throws Exception {
		// An empty url gives the unable_to_get_track_info toast instead of a dialog.
		startWith(new AudioItem("", "Nowhere", "", "mp3"));

		list().getChildAt(0).performLongClick();
		Services.idle();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info),
				ShadowToast.getTextOfLatestToast());
	}
}
