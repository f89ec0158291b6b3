package com.rennelin.cl;

import android.content.Context;

final class DisplayUtils {

	private DisplayUtils() {
	}

	/** A screen whose smallest width is 600 dp or more shows more than one pane. */
	static boolean isMultiPane(Context context) {
		// smallestScreenWidthDp does not change with rotation, so the answer is the same in both
		// orientations.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** The screen's current width in pixels. */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
