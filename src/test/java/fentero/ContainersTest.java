/*
 * Robolectric tests on containers.plist that check three things: where containers put their
 * children, how a panel turns raw touch streams into tap, swipe and long-press actions, and what
 * effects do to components. Positions are compared in pixels, with MANAGER.scaleX and scaleY
 * turning the project's screen units into pixels. Action results are read from the "echo" label.
 * The touch helper gives each MotionEvent its own down time and event time, so a test sets the
 * timing the panel's gesture handling sees.
 */
package fentero;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.XAbsLayout;

@RunWith(RobolectricTestRunner.class)
public class ContainersTest extends Launch {

	private String echo() {
		return text("echo");
	}

	private static void touch(View v, long down, long at, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	@Test
	public void containersPlaceTheirChildrenByFrameAndByRulesNamingSiblings() throws Exception {
		start("containers.plist");
		View a = find("a"), b = find("b");
		assertSame(find("box"), b.getParent());
		// "b" is placed by a rule naming "a": it starts 10 screen units right of a's right edge
		// and shares a's top.
		assertEquals(a.getRight() + MANAGER.scaleX(10), b.getLeft());
		assertEquals(a.getTop(), b.getTop());
		assertEquals(find("c").getBottom(), find("d").getTop());
		assertEquals(find("c").getLeft(), find("d").getLeft());
		assertEquals(find("e").getBottom(), find("f").getTop());
		assertEquals(find("g").getBottom(), find("h").getTop());
		ViewGroup row = (ViewGroup) find("r1");
		assertSame(find("table"), row.getParent());
		assertEquals(2, row.getChildCount());
		assertEquals(40, ((ProgressBar) find("prog")).getProgress());
		// a child's frame reads back in screen units on each axis
		assertEquals(265f, Float.parseFloat((String) top().getTargetObject("prog.top", null)), 0.6f);
		assertEquals(20f, Float.parseFloat((String) top().getTargetObject("prog.height", null)), 0.6f);
		// a child kept left-aligned in a narrower width keeps its height
		int height = a.getLayoutParams().height;
		((XAbsLayout) find("box")).moveView(a, 100, 60, 0);
		assertEquals(height, a.getLayoutParams().height);
	}

	@Test
	public void panelRunsItsTapSwipeAndLongPressActions() {
		start("containers.plist");
		View box = find("box");
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms and about 2 units apart count as a tap.
		touch(box, t, t, MotionEvent.ACTION_DOWN, 200, 40);
		touch(box, t, t + 50, MotionEvent.ACTION_UP, 202, 41);
		idle();
		assertEquals("tapped", echo());
		t = SystemClock.uptimeMillis();
		// Travel of 220 units to the left (280 to 60) within 40 ms counts as a left swipe.
		touch(box, t, t, MotionEvent.ACTION_DOWN, 280, 40);
		touch(box, t, t + 20, MotionEvent.ACTION_MOVE, 180, 40);
		touch(box, t, t + 40, MotionEvent.ACTION_UP, 60, 40);
		idle();
		assertEquals("left", echo());
		t = SystemClock.uptimeMillis();
		// Only a down is sent. idle then advances the main looper by 2.4 seconds in all, so the
		// long press fires without an up.
		touch(box, t, t, MotionEvent.ACTION_DOWN, 200, 40);
		idle();
		assertEquals("long", echo());
	}

	@Test
	public void effectsMoveHideAndCreateComponents() {
		start("containers.plist");
		View fly = find("fly");
		// the show effect ended at its end frame and ran its action
		assertEquals(MANAGER.scaleX(200), fly.getLeft());
		assertEquals("arrived", echo());
		find("go").performClick();
		idle();
		assertEquals("hiding", echo());
		assertEquals(View.INVISIBLE, fly.getVisibility());
		// a component inside a panel moves within the panel
		assertEquals(MANAGER.scaleY(45), find("a").getTop());
		find("make").performClick();
		idle();
		// The component is made at run time inside "box". It is also entered by name in the page's
		// objects table, which is how paths reach it.
		View late = find("late");
		assertSame(find("box"), late.getParent());
		assertEquals(MANAGER.scaleX(150), late.getLeft());
		assertSame(late, top().objects.get("late"));
	}
}
