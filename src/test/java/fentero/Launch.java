/*
 * Base for all the tests. start builds DELEGATE through Robolectric with the project path as an
 * intent extra, keeps the controller and activity, and idles. The helpers then find views by tag,
 * read their text, tap them and reach the top page. finish tears the activity down after each
 * test. A test must call start before any helper, since they all read delegate.
 */
package fentero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fentero.ANDROID.DELEGATE;
import fentero.ANDROID.PROTO;

/**
 * Test helper: starts the program the way a user does, on a project plist from
 * src/test/resources/projects, and runs the main looper.
 */
public abstract class Launch {

	/**
	 * Kept so finish can take the activity through its end of life; it is null until start runs.
	 */
	protected ActivityController<? extends DELEGATE> controller;
	protected DELEGATE delegate;

	protected DELEGATE start(String project) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DELEGATE.class);
		// With a null project no "plist" extra is set.
		if (project != null)
			intent.putExtra("plist", "src/test/resources/projects/" + project);
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out when start returns.
		controller = Robolectric.buildActivity(DELEGATE.class, intent).setup();
		delegate = controller.get();
		idle();
		return delegate;
	}

	/** lets the main looper and the program's worker threads run */
	protected static void idle() {
		// Six rounds, each a 60 ms real sleep so other threads can post their work, then 400 ms of
		// main-looper time: 2.4 s of looper time in all.
		for (int i = 0; i < 6; i++) {
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		}
	}

	/** draws the window a few frames apart, as the device's frames would (smooth scrolls move on draw) */
	protected void render() {
		View root = delegate.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		// Ten frames 100 ms apart, one second of looper time, each followed by a full draw.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			root.draw(canvas);
		}
	}

	protected PROTO top() {
		// The root navigator's top controller is the page on show, cast to PROTO.
		return (PROTO) delegate.rootNavigator.getTopController();
	}

	/** a finger down and up in the middle of v */
	protected static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		idle();
	}

	/** the text of the named view on screen, "" when there is none */
	protected String text(String name) {
		View view = find(name);
		// Casts to TextView, so a named view of another kind throws ClassCastException.
		return view == null ? "" : ((android.widget.TextView) view).getText().toString();
	}

	protected View find(String name) {
		// Searches the whole window by tag, so names are the tags the program gives its views;
		// returns null when none matches.
		return delegate.getWindow().getDecorView().findViewWithTag(name);
	}

	@After
	public void finish() {
		// Guarded because a test that failed before start leaves controller null; pause, stop,
		// destroy follows the lifecycle order.
		if (controller != null)
			controller.pause().stop().destroy();
	}
}
