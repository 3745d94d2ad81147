/*
 * Robolectric tests that load buttons.plist through Launch and check what its buttons and labels
 * show and do. Each test starts the project and acts on a view found by its tag name, with a
 * click, a touch, a drag event or a command table. It then lets the looper run and reads back view
 * text, colours or button states. Results of actions are mostly seen in the text of other labels,
 * such as "other", "drag" and "drop", that the project's actions write into. Probe is the one
 * piece of program code here, and its static field carries what the program handed it back to the
 * test.
 */
package fentero;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.DragEvent;
import android.widget.TextView;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import fentero.ANDROID.PROTO;
import fentero.ANDROID.XButton;
import fentero.ANDROID.XButtonEX;
import fentero.ANDROID.XPlugin;

@RunWith(RobolectricTestRunner.class)
public class ButtonsAndLabelsTest extends Launch {


	/**
	 * A click alone only queues the button's action; idle runs it, so the assertion after the call
	 * sees the result.
	 */
	private void click(String name) {
		find(name).performClick();
		idle();
	}

	/** a plug-in that keeps the target of the last touch table handed to it */
	public static class Probe extends XPlugin {
		/**
		 * Static because the test never holds the Probe instance. Each table the plug-in receives
		 * overwrites it, and it keeps its last value from one test to the next in the same run.
		 */
		static Object target;

		public Probe(Context context) {
			super(context);
		}

		/**
		 * Runs once per touch, as the test below relies on. Only the "TargetObject" entry is kept,
		 * so touchTablesCarryTheTouchedButton can compare it with the view it tapped.
		 */
		public void applyCommand(Hashtable node, PROTO client) {
			target = node.get("TargetObject");
		}
	}

	@Test
	public void buttonActionSendsAnEventWithTheRecordToAnotherButton() {
		start("buttons.plist");
		assertEquals("sad", text("hello"));
		assertEquals(Color.BLUE, ((TextView) find("hello")).getCurrentTextColor());
		// "clicker" sends the click command to "go"
		click("clicker");
		assertEquals("Done Ann", text("other"));
	}

	@Test
	public void imageButtonShowsItsTitleOnItsImagesAndRunsItsAction() {
		start("buttons.plist");
		assertEquals("Img", text("img"));
		assertTrue(find("img").getBackground() instanceof StateListDrawable);
		click("img");
		assertEquals("via image", text("other"));
	}

	@Test
	public void toggleStatesAdvanceOnEachClick() {
		start("buttons.plist");
		click("toggle");
		assertEquals("ON", text("toggle"));
		click("toggle");
		assertEquals("OFF", text("toggle"));
		// After two clicks the toggle has come round to "OFF". The shown title and the state name
		// differ ("OFF" against "off"), so both are checked.
		assertEquals("off", ((XButton) find("toggle")).getBtnState());
	}

	@Test
	public void groupedButtonsStayPressedOneAtATime() {
		start("buttons.plist");
		click("a");
		assertEquals("pressed", ((XButton) find("a")).getBtnState());
		assertEquals("A on", text("drag"));
		click("b");
		assertEquals("pressed", ((XButton) find("b")).getBtnState());
		assertEquals("unpressed", ((XButton) find("a")).getBtnState());
		// a's unselectAction ran as it was released
		assertEquals("A off", text("drop"));
	}

	@Test
	public void dropWithTheDraggedKeyRunsOnValidDrop() {
		start("buttons.plist");
		XButtonEX drop = (XButtonEX) find("drop");
		// The local state is the "drag" view, so the drop target treats it as the dragged source
		// whose key it matches.
		DragEvent event = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(find("drag")).build();
		// The event goes straight to the target without a real drag, so only the drop step is
		// exercised.
		drop.dispatchDragEvent(event);
		idle();
		assertEquals("Got it", text("drop"));
	}

	@Test
	public void touchTablesCarryTheTouchedButton() {
		start("buttons.plist");
		tap(find("other"));
		// assertSame, not assertEquals: the table must carry the view object itself.
		assertSame(find("other"), Probe.target);
		tap(find("drop"));
		assertSame(find("drop"), Probe.target);
	}

	@Test
	public void labelsShowHtmlRotateTextAndTakeColoursFromTheirTable() throws Exception {
		start("buttons.plist");
		idle();
		assertEquals("Some bold", text("html"));
		assertEquals("two", text("rot"));
		Hashtable event = new Hashtable();
		event.put("command", "setNewData");
		Hashtable data = new Hashtable();
		data.put("mood", "happy");
		event.put("newData", data);
		// setNewData replaces the page's record. "mood" drives both the label's text and, through
		// the label's colour table, its text colour.
		top().sendEvent(event);
		idle();
		assertEquals("happy", text("hello"));
		assertEquals(Color.rgb(0, 153, 0), ((TextView) find("hello")).getCurrentTextColor());
		// white is a colour like any other in the table
		data.put("mood", "glad");
		top().sendEvent(event);
		idle();
		assertEquals(Color.WHITE, ((TextView) find("hello")).getCurrentTextColor());
		// a path command starts the label's stopwatch
		click("watch");
		// The first argument is the failure message, so a failure shows the clock text; a reading
		// such as "00:01.3" fits the pattern.
		assertTrue(text("clock"), text("clock").matches("\\d\\d:\\d\\d\\.\\d"));
		top().getTargetObject("clock._stopStopWatch", null);
		// _getTime hands back its reading as a string, parsed here. Time has passed since the
		// click and idle, so the reading is above zero.
		assertTrue(Long.parseLong((String) top().getTargetObject("clock._getTime(x)", null)) > 0);
	}
}
