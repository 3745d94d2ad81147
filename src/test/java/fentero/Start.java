/*
 * Runs as a JUnit test so that the Robolectric runner supplies the Android classes and resources
 * the app needs. The single test is a driver: it asserts nothing and fails only if the launch, the
 * looper or the file writing throws. start builds and resumes the activity, runs its looper for a
 * while, then hands the decor view to print and draws the same tree to a PNG. print walks the view
 * tree depth first.
 */
package fentero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fentero.ANDROID.DELEGATE;

/**
 * The program's start on this machine: Robolectric is the Android host. It launches DELEGATE on
 * the project plist named by -Dplist (else the one in assets/), lets the main looper run, prints
 * each view on screen (class, name in the page, text, frame) and writes the window to
 * target/screen.png (or -Dshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DELEGATE.class);
		if (System.getProperty("plist") != null)
			intent.putExtra("plist", System.getProperty("plist"));
		// setup() takes the activity through create, start and resume, so its window and views
		// exist before the looper is run.
		DELEGATE delegate = Robolectric.buildActivity(DELEGATE.class, intent).setup().get();
		// Ten rounds of a 100 ms real sleep and 500 ms of looper time give 5 s of simulated time
		// in all. The sleeps let other threads post their results, and idleFor runs posts that are
		// due within that span.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		View root = delegate.getWindow().getDecorView();
		print(root, "");
		// The decor view's laid-out size sets the bitmap size; a zero width or height makes
		// createBitmap throw IllegalArgumentException.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		// A white fill first, so areas the views leave transparent come out white in the PNG.
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/screen.png"))) {
			// PNG is lossless, so Android ignores the quality value of 100 for this format.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void print(View v, String indent) {
		// Hidden views are still printed, prefixed with their visibility code. Since the prefix
		// joins indent, all their children carry it too.
		if (v.getVisibility() != View.VISIBLE)
			indent += "(hidden " + v.getVisibility() + ") ";
		int[] at = new int[2];
		// The position is relative to the window, not to the parent, so the frames can be compared
		// across the whole tree.
		v.getLocationInWindow(at);
		System.out.println(indent + v.getClass().getSimpleName() + (v.getTag() != null ? " '" + v.getTag() + "'" : "")
				+ (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "")
				+ " [" + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
