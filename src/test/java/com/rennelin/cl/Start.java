package com.rennelin.cl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, its host, as Android launches it: the launcher activity, then
 * each service it starts. Prints the titles the screen lists and writes a PNG of its window to
 * target/screen.png. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Services.reset();
		Audioplayer_1592983534_142a42aabf activity =
				Robolectric.buildActivity(Audioplayer_1592983534_142a42aabf.class).setup().get();
		// Runs the services the activity started, so their broadcasts reach the screen before it
		// is read.
		Services.runStarted();

		// Expects the list as the first child of the content view; anything else fails the cast.
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Counts only rows laid out, so titles scrolled off the screen are not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
		}
		View window = activity.getWindow().getDecorView();
		// Needs the window laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the file throws.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
