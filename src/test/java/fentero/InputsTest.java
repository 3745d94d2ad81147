/*
 * Robolectric tests on inputs.plist for text fields, switches, sliders, volume controls, segments,
 * a header bar item and picker dialogs. Each test finds a control by tag and drives it with key,
 * touch, drag or click events, or with command tables built by event. It lets Launch.idle run the
 * queued work, then checks the control's own state, the page's current record, or the "echo" label
 * the project's actions write into. Dialog tests reach the latest AlertDialog through
 * Robolectric's shadow and search its view tree with all, since its controls carry no tags.
 */
package fentero;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.VerticalSeekBar;
import fentero.ANDROID.XBarButtonItem;
import fentero.ANDROID.XEditText;
import fentero.ANDROID.XPicker;
import fentero.ANDROID.XSegment;
import fentero.ANDROID.XSlider;
import fentero.ANDROID.XSpinner;
import fentero.ANDROID.XSwitch;
import fentero.ANDROID.XVerticalSlider;
import fentero.ANDROID.XVolumeSlider;

@RunWith(RobolectricTestRunner.class)
public class InputsTest extends Launch {

	private String echo() {
		return text("echo");
	}

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at the
	 * last key. For example, event("command", "setValue", "value", "7.5") gives a table of two
	 * entries.
	 */
	private static Hashtable event(String... keyValues) {
		Hashtable e = new Hashtable();
		for (int i = 0; i < keyValues.length; i += 2)
			e.put(keyValues[i], keyValues[i + 1]);
		return e;
	}

	/**
	 * Down time and event time are the same moment, so each call is a gesture of one event; x and
	 * y are in the view's own pixels.
	 */
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** the views of type c under v, in drawing order */
	private static <T> List<T> all(View v, Class<T> c, List<T> found) {
		if (c.isInstance(v))
			found.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), c, found);
		return found;
	}

	@Test
	public void textFieldShowsItsRecordMirrorsIntoItsOutletAndRunsEditActions() throws Exception {
		start("inputs.plist");
		XEditText field = (XEditText) find("name");
		assertEquals("Ann", field.getText().toString());
		field.requestFocus();
		idle();
		// Focus alone runs the field's begin-editing action.
		assertEquals("editing", echo());
		// its nextFocus field is the one to its right
		assertEquals(find("pin").getId(), field.getNextFocusRightId());
		field.setText("Bob");
		// setText writes straight into the record under the field's key, with no idle needed.
		assertEquals("Bob", top().getCurrentRecord().get("typed"));
		// one line in its fontsize: Enter puts no line break into the text
		assertEquals(MANAGER.scaleFont(12) * delegate.getResources().getDisplayMetrics().scaledDensity, field.getTextSize(), 0.5f);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The action ran on Enter and the echoed text is still "Bob", with no line break added.
		idle();
		assertEquals("entered Bob", echo());
		field.sendEvent(event("command", "setText", "text", "Cy"));
		assertEquals("Cy", top().getCurrentRecord().get("typed"));
		// IME_ACTION_DONE runs a separate done action, with the text the setText command left.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals("done Cy", echo());
		// Back before the IME runs the field's hide action.
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("hidden", echo());
		XEditText pin = (XEditText) find("pin");
		pin.setText("12345");
		idle();
		// pin keeps only its first three characters, and reaching that limit runs its full action.
		assertEquals("123", pin.getText().toString());
		assertEquals("full", echo());
	}

	@Test
	public void lockedTextFieldsKeepTheirText() {
		start("inputs.plist");
		XEditText field = (XEditText) find("name");
		field.lockUnlock(true);
		// text typed over a selection, then text set by the program
		field.getText().replace(0, 3, "Zoe");
		// The lock refuses edits made through the Editable as well as setText calls.
		assertEquals("Ann", field.getText().toString());
		field.setText("Bob");
		assertEquals("Ann", field.getText().toString());
		field.lockUnlock(false);
		field.setText("Bob");
		assertEquals("Bob", field.getText().toString());
		XEditText slot = (XEditText) find("slot");
		slot.setText("abc");
		// Text set before locking stays; only later changes are refused.
		slot.lockUnlock(true);
		slot.getText().replace(0, 3, "x");
		slot.setText("d");
		assertEquals("abc", slot.getText().toString());
		slot.setNextFocus();
		// setNextFocus points slot's right-hand focus at "name".
		assertEquals(field.getId(), slot.getNextFocusRightId());
	}

	@Test
	public void textFieldTakesTheTitleOfAButtonDroppedWithItsKey() {
		start("inputs.plist");
		// chip's key matches slot's, so the drop copies chip's title into the field and into the
		// record under "slotted". Both happen during dispatch, so no idle is needed.
		find("slot").dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(find("chip")).build());
		assertEquals("chip!", text("slot"));
		assertEquals("chip!", top().getCurrentRecord().get("slotted"));
	}

	@Test
	public void switchStartsFromItsRecordAndRunsItsOnAndOffActions() throws Exception {
		start("inputs.plist");
		XSwitch sw = (XSwitch) find("sw");
		// The switch takes its starting state from the record: checked, with its on title.
		assertTrue(sw.isChecked());
		assertEquals("On", sw.getText().toString());
		sw.performClick();
		idle();
		assertEquals("Off", sw.getText().toString());
		assertEquals("switched off", echo());
		sw.sendEvent(event("command", "setOn"));
		// getSwitchValue reports a "YES" or "NO" string, not a boolean.
		assertEquals("YES", sw.getSwitchValue());
	}

	@Test
	public void slidersMapTheirValueRangeAndRunTheirActionOnlyForTheUser() throws Exception {
		start("inputs.plist");
		XSlider slider = (XSlider) find("slider");
		// In this project progress is 100 steps per value unit: progress 250 is value 2.5, and 7.5
		// gives 750.
		assertEquals(250, slider.getProgress());
		slider.sendEvent(event("command", "setValue", "value", "7.5"));
		assertEquals(750, slider.getProgress());
		assertEquals(7.5f, slider.getSliderValue(), 0.001f);
		// A value set by command runs no action, so echo still holds its starting text "-".
		assertEquals("-", echo());
		// A finger down and up in the middle is a user change, and it runs the action.
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() / 2f);
		touch(slider, MotionEvent.ACTION_UP, slider.getWidth() / 2f, slider.getHeight() / 2f);
		idle();
		assertEquals("slid", echo());

		XVerticalSlider vertical = (XVerticalSlider) find("vslider");
		assertEquals(250, vertical.getProgress());
		// a quarter of the way down is three quarters of the range, counted from the bottom
		touch(vertical, MotionEvent.ACTION_MOVE, 5, vertical.getHeight() / 4f);
		idle();
		assertEquals(7.5f, vertical.getSliderValue(), 0.1f);
		assertEquals("vslid", echo());
		// a finger above the bar is at its top
		touch(vertical, MotionEvent.ACTION_MOVE, 5, -vertical.getHeight());
		assertEquals(10f, vertical.getSliderValue(), 0.001f);

		// a slider of the plain kind turned upright (as a layout may hold one) reads the finger's height too
		Hashtable upright = event("direction", "vertical", "minimum", "0", "maximum", "10");
		// Built straight from a table, with the page as owner, outside any layout, so its size is
		// set by hand to 40 by 120 pixels.
		XSlider turned = new XSlider(delegate, upright, top());
		turned.layout(0, 0, 40, 120);
		// y 30 of 120 is a quarter of the way down: 10 − 2.5 = 7.5, as for the vertical slider.
		touch(turned, MotionEvent.ACTION_DOWN, 20, 30);
		assertEquals(7.5f, turned.getSliderValue(), 0.1f);
	}

	@Test
	public void volumeSlidersSetTheMusicVolume() throws Exception {
		start("inputs.plist");
		// Robolectric's AudioManager keeps the stream volume, so the test reads back what the
		// sliders set.
		AudioManager audio = (AudioManager) delegate.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		View volume = find("volume");
		// y 0 is the top of the bar, which is full volume.
		touch(volume, MotionEvent.ACTION_MOVE, 5, 0);
		idle();
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("volume", echo());
		View seek = find("vseek");
		touch(seek, MotionEvent.ACTION_MOVE, 5, seek.getHeight() / 2f);
		idle();
		// Halfway down gives max − max/2, rounding up: for a max of 15 that is 8.
		assertEquals(max - max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("seek", echo());
		// values of 0..100 are set in volume steps
		((VerticalSeekBar) seek).setValue(50);
		assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The same setValue through a target path on the page moves the volume slider's progress
		// to the same step count.
		top().getTargetObject("self.volume._setValue(50)", null);
		assertEquals(max / 2, ((XVolumeSlider) volume).getProgress());
	}

	/**
	 * Counts live threads whose name starts with "Timer-", the default name of a java.util.Timer's
	 * thread.
	 */
	private static int timers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				n++;
		return n;
	}

	@Test
	public void volumeSlidersKeepOneIdleTimerEach() {
		start("inputs.plist");
		int before = timers();
		// each change restarts the idle countdown in place of the last one
		View volume = find("volume"), seek = find("vseek");
		// Five moves on each slider, at sixths of its height from 1/6 to 5/6.
		for (int i = 1; i < 6; i++) {
			touch(volume, MotionEvent.ACTION_MOVE, 5, volume.getHeight() * i / 6f);
			touch(seek, MotionEvent.ACTION_MOVE, 5, seek.getHeight() * i / 6f);
		}
		idle();
		// Not above the starting count, so the restarted countdowns leave no extra timer threads
		// once idle has run.
		assertTrue(timers() <= before);
	}

	@Test
	public void segmentRunsTheTappedButtonsActionAndTakesCommands() throws Exception {
		start("inputs.plist");
		idle();
		XSegment seg = (XSegment) find("seg");
		ToggleButton one = (ToggleButton) seg.getChildAt(0), two = (ToggleButton) seg.getChildAt(1);
		// The first segment starts selected.
		assertTrue(one.isChecked());
		two.performClick();
		idle();
		assertEquals("two", echo());
		assertTrue(two.isChecked());
		assertFalse(one.isChecked());
		// tapped again, the selected segment stays selected
		two.performClick();
		assertTrue(two.isChecked());
		// Commands pick a segment by its index, given as a string under "forIndex".
		seg.sendEvent(event("command", "selectSegment", "forIndex", "0"));
		assertTrue(one.isChecked());
		seg.sendEvent(event("command", "setTitle", "forIndex", "1", "title", "Deux"));
		assertEquals("Deux", two.getText().toString());
		seg.sendEvent(event("command", "setEnabled", "forIndex", "1", "value", "NO"));
		assertFalse(two.isEnabled());
		// a button whose action is no table runs nothing, and the next button still runs its own
		XSegment other = (XSegment) find("seg2");
		other.getChildAt(0).performClick();
		other.getChildAt(1).performClick();
		idle();
		assertEquals("good", echo());
	}

	@Test
	public void reloadBindsTheNewRecordWithoutAddingChildrenAgain() throws Exception {
		start("inputs.plist");
		// One table replaces the record: "name" for the field, "NO" for the switch and level 5 for
		// the slider, which is progress 500.
		Hashtable data = event("name", "Zed", "done", "NO", "level", "5");
		Hashtable reload = new Hashtable();
		reload.put("command", "setNewData");
		reload.put("newData", data);
		top().sendEvent(reload);
		idle();
		assertEquals("Zed", text("name"));
		assertFalse(((XSwitch) find("sw")).isChecked());
		assertEquals(500, ((XSlider) find("slider")).getProgress());
		// The counts stay at 2: reloading binds the existing children rather than building new
		// ones.
		assertEquals(2, ((ViewGroup) find("seg")).getChildCount());
		assertEquals(2, ((ViewGroup) find("radio")).getChildCount());
		assertEquals(2, ((ViewGroup) find("checks")).getChildCount());
	}

	@Test
	public void headerBarItemRunsItsAction() throws Exception {
		start("inputs.plist");
		// headerRight holds the bar item, whose first child is its button.
		XBarButtonItem item = (XBarButtonItem) top().headerRight;
		Button save = (Button) item.getChildAt(0);
		assertEquals("Save", save.getText().toString());
		assertTrue(save.isShown());
		save.performClick();
		idle();
		assertEquals("saved", echo());
		// sendEvent returns true for a command it handled.
		assertTrue(item.sendEvent(event("command", "setEnabled", "value", "NO")));
		assertFalse(save.isEnabled());
	}

	@Test
	public void listPickerDialogStoresThePickedRowAndRunsItsCloseAction() {
		start("inputs.plist");
		find("ask").performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		View root = dialog.getWindow().getDecorView();
		// The picker column has no tag, so it is found by type as the first XPicker in the dialog.
		XPicker column = all(root, XPicker.class, new ArrayList<XPicker>()).get(0);
		assertEquals(3, column.getCount());
		// performItemClick stands for a tap on row 1 of the three, which is "b".
		column.performItemClick(column.getChildAt(1), 1, 1);
		Button ok = null;
		// The OK button is found by its label 확인, and the last match is kept.
		for (Button b : all(root, Button.class, new ArrayList<Button>()))
			if (b.getText().toString().equals("확인"))
				ok = b;
		ok.performClick();
		idle();
		assertFalse(dialog.isShowing());
		// Closing with OK stores the picked row under the record's "choice" key and runs the close
		// action.
		assertEquals("b", top().getCurrentRecord().get("choice"));
		assertEquals("picked b", echo());
	}

	/** clicks the dialog's OK button */
	private static void ok(View root) {
		// Clicks every button with that label, then idles so the close action runs.
		for (Button b : all(root, Button.class, new ArrayList<Button>()))
			if (b.getText().toString().equals("확인"))
				b.performClick();
		idle();
	}

	@Test
	public void pickersStoreTheDataColumnOfAPickedTableRow() {
		start("inputs.plist");
		find("customRows").performClick();
		idle();
		View root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// In the customRows dialog the spinner is set to row 1, and the value stored is that row's
		// data column, "g".
		all(root, XSpinner.class, new ArrayList<XSpinner>()).get(0).setSelection(1);
		idle();
		ok(root);
		assertEquals("colour g", echo());
		find("askRows").performClick();
		idle();
		root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		XPicker column = all(root, XPicker.class, new ArrayList<XPicker>()).get(0);
		// In the askRows dialog the list is clicked at row 0, which is stored as "r".
		column.performItemClick(column.getChildAt(0), 0, 0);
		ok(root);
		assertEquals("r", top().getCurrentRecord().get("colour"));
		assertEquals("colour r", echo());
	}

	@Test
	public void customPickerDialogStoresEachColumnUnderItsObjectKey() {
		start("inputs.plist");
		find("custom").performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View root = dialog.getWindow().getDecorView();
		List<XSpinner> columns = all(root, XSpinner.class, new ArrayList<XSpinner>());
		// There is one spinner per column, each stored under its own object key.
		assertEquals(2, columns.size());
		// The third row goes in the first column and the second row in the second; the echo shows
		// what the close action reads from the stored keys.
		columns.get(0).setSelection(2);
		columns.get(1).setSelection(1);
		idle();
		for (Button b : all(root, Button.class, new ArrayList<Button>()))
			if (b.getText().toString().equals("확인"))
				b.performClick();
		idle();
		assertEquals("got c2", echo());
	}
}
