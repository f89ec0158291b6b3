/*
 * Robolectric tests that lay out a 3000 px wide RecyclerView with a ColumnGridLayoutManager under
 * two screen configurations and read the span count it settles on.
 */
package com.rennelin.cl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** A list 3000 px wide, laid out on a screen 1280 px wide, with two columns to start. */
	private static int spanCountOnceLaidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		list.setLayoutManager(layoutManager);
		// The list is wider than the screen on purpose, so the span count follows the list's width
		// and not the screen's.
		activity.setContentView(list, new ViewGroup.LayoutParams(3000, ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling the main looper runs the pending layout, so the span count is final when it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
	public void multiPaneScreenGetsTheColumnsClosestToItsWidth() {
		// 1280 / 2 = 640 px a column is wanted; 3000 / 5 = 600 comes closest
		assertEquals(5, spanCountOnceLaidOut());
	}

	@Test
	@Config(qualifiers = "sw400dp-w400dp-h800dp-mdpi")
	public void singlePaneScreenKeepsTheColumnsItWasGiven() {
		// At sw400dp the starting count of 2 stays, even though the list is 3000 px wide.
		assertEquals(2, spanCountOnceLaidOut());
	}
}
