package com.rennelin.cl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.rennelin.cl.AudioCache.action.";
	private static final String BROADCAST = "com.rennelin.cl.AudioCache.broadcast.";
	private static final String FROM_URI = "com.rennelin.cl.extra.FROM_URI";
	private static final byte[] SONG = "not really an mp3, but bytes all the same".getBytes(StandardCharsets.UTF_8);
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Counted down by the slow handler once the first copy of SONG is flushed, so the test knows
	 * the download is under way.
	 */
	private final CountDownLatch firstPartSent = new CountDownLatch(1);
	/**
	 * Holds the handler's second write until the test releases it, or for 10 seconds at most.
	 */
	private final CountDownLatch rest = new CountDownLatch(1);
	/**
	 * Only the five broadcast actions listed in setUp are recorded.
	 */
	private List<Intent> broadcasts;
	private LocalServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private String song;

	@Before
	public void setUp() throws Exception {
		Services.reset();
		AudioCacheService.registerCacheMap("cache", null);
		server = new LocalServer();
		song = server.serve("/song.mp3", "audio/mpeg", SONG);
		broadcasts = Services.record(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADED",
				BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED");
		startService();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void startService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	private void act(String action, String fromUri) {
		// The start id is 1 here; the save command uses 2.
		controller.withIntent(new Intent(ACTION + action).putExtra(FROM_URI, fromUri)).startCommand(0, 1);
	}

	private List<String> broadcastNames() {
		List<String> names = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// Strips the prefix, so an action ending in "DOWNLOADED" reads "DOWNLOADED".
			names.add(broadcast.getAction().substring(BROADCAST.length()));
		}
		return names;
	}

	private void download(String url) throws Exception {
		act("DOWNLOAD", url);
		Services.runStarted();
	}

	/** Serves a file whose second half waits for the test to release it; returns its url. */
	private String serveSlowly() {
		server.server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes HttpServer send a chunked body, so the client learns no total
			// size.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SONG);
				out.flush();
				firstPartSent.countDown();
				// The result of await is ignored, so the second half is still written after the
				// timeout.
				rest.await(10, TimeUnit.SECONDS);
				out.write(SONG);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return server.url("/slow.mp3");
	}

	private static void goOffline() {
		ConnectivityManager connectivity =
				(ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app's online check answers false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	@Test
	public void downloadStoresTheFileAndLeavesTheForeground() throws Exception {
		download(song);

		// Only the last broadcast is checked, because earlier ones of the run come first.
		assertEquals("DOWNLOADED", broadcastNames().get(broadcastNames().size() - 1));
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(song)).toPath()));
		assertTrue(service.isCached(song));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(song).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfACachedUrlAnswersAlreadyInCacheWithoutTheForeground() throws Exception {
		download(song);
		broadcasts.clear();

		download(song);

		// A second download of a cached url gives this single broadcast and nothing else.
		assertEquals("[ALREADY_IN_CACHE]", broadcastNames().toString());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anUnacceptableAnswerEndsInAnErrorWithItsMessage() throws Exception {
		// The body is HTML sent under a .mp3 path, so only its Content-Type can reject it.
		String page = server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
		download(page);

		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals(page, error.getStringExtra("com.rennelin.cl.extra.FILE"));
		assertTrue(error.getStringExtra("com.rennelin.cl.extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(service.isCached(page));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String slow = serveSlowly();
		act("DOWNLOAD", slow);
		// The first startNext begins the download; the test then blocks until half of the body is
		// sent, so the cancel lands mid-transfer.
		Services.startNext();
		assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

		service.cancelDownload(slow);
		Services.startNext();
		// The rest is released only after the cancel is in place, so the copy sees it before it
		// can finish.
		rest.countDown();
		Services.runStarted();

		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(slow).status);
		assertFalse(new File(service.getFilePath(slow)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndTheFlagEvenOffline() throws Exception {
		download(song);
		File file = new File(service.getFilePath(song));
		// The network goes away only after the download, so the delete is shown to work offline.
		goOffline();

		act("DELETE", song);
		Services.idle();

		assertFalse(file.exists());
		assertFalse(service.isCached(song));
		assertEquals("DELETED", broadcastNames().get(broadcastNames().size() - 1));
	}

	@Test
	public void entriesHeldBeforeAFileIsSelectedAreSavedAndLoadBackInANewService() throws Exception {
		download(song);
		String path = service.getFilePath(song);
		service.selectFile("cache");
		Services.runStarted();
		assertTrue(service.isCached(song));
		assertEquals(path, service.getFilePath(song));
		// SAVE_CACHE writes the selected file "cache", and the SAVED broadcast confirms it before
		// the service is destroyed.
		controller.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 2);
		Services.runStarted();
		assertTrue(broadcastNames().contains("SAVED"));
		controller.destroy();
		AudioCacheService.registerCacheMap("cache", null);

		startService();
		// The new service loads "cache" from disk, and the same path and DOWNLOADED status must
		// come back.
		controller.withIntent(new Intent(ACTION + "LOAD_CACHE")
				.putExtra("com.rennelin.cl.extra.FILENAME", "cache")).startCommand(0, 1);
		Services.runStarted();
		service.selectFile("cache");

		assertTrue(service.isCached(song));
		assertEquals(path, service.getFilePath(song));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(song).status);
	}

	@Test
	public void aDownloadThatEndsAfterASwitchIsRecordedInTheFileItWasStartedFor() throws Exception {
		service.selectFile("first");
		Services.runStarted();
		String slow = serveSlowly();
		act("DOWNLOAD", slow);
		Services.startNext();
		assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

		// The switch happens while the body is half sent, so the finished download belongs to
		// "first".
		service.selectFile("second");
		rest.countDown();
		Services.runStarted();

		assertFalse(service.hasItem(slow));
		// AudioCacheLoader.read reads the saved "first" file directly, apart from the service's
		// current map.
		assertTrue(AudioCacheLoader.read(context, "first").isCached(slow));
		assertTrue(broadcastNames().contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void offlineDownloadStartsNothing() throws Exception {
		goOffline();

		act("DOWNLOAD", song);

		// Neither a started service nor a foreground notification shows up.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(service.isCached(song));
	}
}
