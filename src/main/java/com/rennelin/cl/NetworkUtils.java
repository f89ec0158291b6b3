/*
 * Answers whether an active network is connected, asking through a Context stored once by
 * setContext.
 */
package com.rennelin.cl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
	private static Context context;

	private NetworkUtils() {
	}

	/** Takes the application Context that isOnline asks through. */
	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	/**
	 * setContext must run first, since context is used unchecked; a missing ConnectivityManager or
	 * no active network gives false.
	 */
	static boolean isOnline() {
		ConnectivityManager connectivity =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}
}
