package com.rennelin.cl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the services that the app starts the way Android would (Robolectric only records a
 * start): one instance a class while it runs, each start handed to it, and waits for their
 * worker threads and the main looper.
 */
final class Services {
	/**
	 * Keyed by class name, one controller a class, as Android keeps one instance of a running
	 * service.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Never reset, so ids keep growing across tests in one process; each start still gets a new
	 * one.
	 */
	private static int startId;

	private Services() {
	}

	/** Forgets what an earlier test left in the process: services, broadcasts, current playlist. */
	static void reset() throws ReflectiveOperationException {
		running.clear();
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Drops the broadcast manager singleton so receivers from earlier tests stop recording.
		instance.set(null, null);
		Audioplayer_1592983534_142a42aabf_PlaylistManager.setCurrentPlaylist(null);
		// AsyncTasks run at once on the thread that executes them, so their answers are posted in order
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Hands the next recorded start to its service; returns its intent, or null when none is left. */
	static Intent startNext() throws ClassNotFoundException {
		// Takes the start off the record, so it is handed over only once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				// Created once, with the first intent; later starts go to the same instance.
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		return intent;
	}

	/** Runs every recorded start until the app starts nothing more; returns their intents. */
	static List<Intent> runStarted() throws ClassNotFoundException {
		List<Intent> started = new ArrayList<>();
		// idle() runs only when no start is waiting, and the loop ends once it records none.
		for (Intent intent; (intent = startNext()) != null || idle(); ) {
			if (intent != null) {
				started.add(intent);
			}
		}
		return started;
	}

	/** Waits for the workers and the main looper; true when that recorded another start. */
	static boolean idle() {
		// Workers go first so the results they post to the main looper run below.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		// Also runs messages delayed by up to 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Peeks, leaving the start for startNext to take.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
	}

	/** Records the app's local broadcasts of these actions, in the order they arrive. */
	static List<Intent> record(String... actions) {
		final List<Intent> recorded = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent matches only if the filter holds every category it carries, so broadcasts with
		// the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				recorded.add(intent);
			}
		}, filter);
		return recorded;
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T get(Class<T> serviceClass) {
		// Throws NullPointerException if no service of that class was started.
		return (T) running.get(serviceClass.getName()).get();
	}
}
