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

	protected ActivityController<DELEGATE> controller;
	protected DELEGATE delegate;

	protected DELEGATE start(String project) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DELEGATE.class);
		if (project != null)
			intent.putExtra("plist", "src/test/resources/projects/" + project);
		controller = Robolectric.buildActivity(DELEGATE.class, intent).setup();
		delegate = controller.get();
		idle();
		return delegate;
	}

	/** lets the main looper and the program's worker threads run */
	protected static void idle() {
		for (int i = 0; i < 6; i++) {
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		}
	}

	protected PROTO top() {
		return (PROTO) delegate.rootNavigator.getTopController();
	}

	protected View find(String name) {
		return delegate.getWindow().getDecorView().findViewWithTag(name);
	}

	@After
	public void finish() {
		if (controller != null)
			controller.pause().stop().destroy();
	}
}
