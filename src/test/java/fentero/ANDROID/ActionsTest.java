/*
 * Each test starts the program on actions.plist or kinds.plist, presses buttons tagged with b_
 * plus an action name, or runs a named action directly, and then checks what the action left: view
 * texts, page stack, dialogs, started intents, SMS parameters or toasts. Dialogs are taken from
 * Robolectric's ShadowDialog as the newest one and answered through their buttons, items or child
 * views. The SMS test replays the sent and delivered intents as ordered broadcasts with a chosen
 * result code, so the receivers' toasts can be read. The last test rebuilds the activity from
 * AppDelegate to reach a custom method.
 */
package fentero.ANDROID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import fentero.Launch;

/**
 * J11: the actions of projects/actions/home.plist, each set on a button, run from the program's
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest extends Launch {


	/**
	 * Tags are b_ plus the action name; idle runs after the click so the asserts see its effects.
	 */
	private void click(String button) {
		find("b_" + button).performClick();
		idle();
	}

	@Test
	public void buttonsRunNamedBatchAndEventActions() throws Exception {
		start("actions.plist");
		// a one-word path that the data lacks names a component, on a page without a record
		assertSame(find("out"), top().getTargetObject("out", new Hashtable()));
		// The call button's action leaves P1 in the out field.
		click("call");
		assertEquals("P1", text("out"));
		click("batch");
		// a command-less event to a control only runs its token; the batch goes on
		assertEquals(3f, ((XSlider) find("s")).getSliderValue(), 0.001f);
		assertEquals("b1", text("out"));
		assertEquals("b2", text("out2"));
		// One event both renames the toggle button and writes to the second output.
		click("event");
		assertEquals("T2", text("b_toggle"));
		assertEquals("after", text("out2"));
	}

	@Test
	public void eventToThePageCarriesTheParametersOfItsAction() {
		start("actions.plist");
		click("fill");
		assertEquals("got F", text("out2"));
	}

	@Test
	public void pushedAndModalPagesTakeParametersAndHandValuesBack() throws Exception {
		start("actions.plist");
		click("push");
		// After push the top page is the one loaded from next.plist, titled with the passed
		// parameter.
		assertTrue(top().plistUrl.endsWith("next.plist"));
		assertEquals("Next Ann", top().title);
		assertEquals("Ann", text("got"));
		// The pushed parameter is also readable through {@extra.parameter.x} on the new page.
		assertEquals("Ann", top().replaceVariables(null, "{@extra.parameter.x}", true));
		find("back").performClick();
		idle();
		assertTrue(top().plistUrl.endsWith("home.plist"));

		// a page made by a controller without a navigation controller of its own gets its parent's
		PROTO holder = new PROTO(delegate);
		holder.parentController = top();
		Hashtable config = new Hashtable();
		config.put("plist", "src/test/resources/projects/actions/next.plist");
		// makeController gets only a plist path, so the navigation controller it reports must come
		// from holder's parent, here the root one.
		assertSame(delegate.rootNavigator, holder.makeController(delegate, config, null).navigationController);

		click("modal");
		assertTrue(top().plistUrl.endsWith("next.plist"));
		// Closing the modal page hands fromModal back to the home page's ret field.
		find("done").performClick();
		idle();
		assertTrue(top().plistUrl.endsWith("home.plist"));
		assertEquals("fromModal", text("ret"));
	}

	@Test
	public void alertDialogAndActionSheetRunTheChosenAction() {
		start("actions.plist");
		click("alert");
		// The newest dialog is the one the alert button just opened; its positive button runs the
		// alert's action.
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Note", shadowOf(alert).getTitle().toString());
		assertEquals("hi Ann", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("ok", text("out"));

		click("dialog");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Pick", shadowOf(dialog).getTitle().toString());
		((ViewGroup) shadowOf(dialog).getView()).getChildAt(0).performClick();
		idle();
		assertEquals("yes", text("out"));
		assertFalse(dialog.isShowing());

		click("sheet");
		// Item index 1 is the sheet's second entry, whose action writes two.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		assertEquals("two", text("out"));
	}

	@Test
	public void datePickerOpensAtInitDateAndTimePickerHandsTheirValuesToCloseAction() {
		start("actions.plist");
		click("date");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker opens on the day of the init date, 4; confirming hands the chosen date to the
		// close action.
		assertEquals(4, date.getDatePicker().getDayOfMonth());
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2020-03-04", text("out"));

		click("time");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Confirming the time picker passes hour and minute to the close action, which joins them
		// with a dot.
		time.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("10.20", text("out"));
	}

	@Test
	public void iteratorRunsEachActionPerItemInOrderAndDelayRunsLater() throws Exception {
		start("actions.plist");
		click("iterate");
		// One action per item, in item order, each appending its item and a dot.
		assertEquals("a.b.c.", text("out"));

		// No idle after this click: the delayed action must not have run yet, only after the 700
		// ms sleep and another idle.
		find("b_delay").performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("a.b.c.", text("out"));
		Thread.sleep(700);
		idle();
		assertEquals("late", text("out"));
	}

	@Test
	public void createComponentsAddsNewOnesAndPlaysEffectsAndAnimationsOnExistingOnes() {
		start("actions.plist");
		click("create");
		assertEquals("made", text("made"));
		// A created component is also registered in the page's objects under its name.
		assertSame(find("made"), top().objects.get("made"));
		assertEquals(View.INVISIBLE, find("out2").getVisibility());
		assertEquals("moved", text("out"));
	}

	@Test
	public void importRunsThePlistWithItsParametersAndKeyboardRunsItsAction() {
		start("actions.plist");
		click("import");
		assertEquals("imp", text("out"));
		click("keyboard");
		assertEquals("kb", text("out"));
		// the keyboard's action runs once, however many text fields the page has
		click("keys");
		assertEquals("o2k", text("out2"));
	}

	@Test
	public void useAdapterAndManagerCallTheNamedClassAndMethod() {
		start("actions.plist");
		click("adapter");
		// The adapter button starts the scan activity and leaves a QRCodeAdapter among the page's
		// objects.
		Intent scan = shadowOf(delegate).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertTrue(top().objects.get("QRCodeAdapter") instanceof fentero.EXTENDED.QRCodeAdapter);

		click("manager");
		// The manager action ends up finishing the delegate activity.
		assertTrue(delegate.isFinishing());
	}

	@Test
	public void smsGoesToTheSmsManagerAndItsReceiversToastTheResults() {
		start("actions.plist");
		click("sms");
		// getLastSentTextMessageParams returns the address, text and both PendingIntents of the
		// last sendTextMessage call.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals("hi Ann", sms.getText());

		// getSavedIntent gives the Intent inside the action's PendingIntent, so the broadcast
		// reaches whatever listens for it.
		Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
		// The result code given here is what getResultCode returns in the receiver, so RESULT_OK
		// yields SMS sent and RESULT_CANCELED below yields SMS not delivered.
		delegate.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		idle();
		assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
		Intent delivered = shadowOf(sms.getDeliveryIntent()).getSavedIntent();
		delegate.sendOrderedBroadcast(delivered, null, null, null, Activity.RESULT_CANCELED, null, null);
		idle();
		assertEquals("SMS not delivered", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toggleButtonRunsTheActionOfItsStateAndMovesToTheNext() {
		start("actions.plist");
		// Each click runs the action of the current state and then moves the toggle to the next
		// state.
		click("toggle");
		assertEquals("on", text("out"));
		assertEquals("pressed", ((XButton) find("b_toggle")).getBtnState());
		click("toggle");
		assertEquals("off", text("out"));
		assertEquals("unpressed", ((XButton) find("b_toggle")).getBtnState());
	}

	/** an app's own delegate, whose methods custom actions call */
	public static class AppDelegate extends DELEGATE {
		public void stamp(Hashtable action) {
			setTitle((String) action.get("mark"));
		}
	}

	/**
	 * Runs a named action on the top page without any button, then idles.
	 */
	private void run(String named) throws Exception {
		top().executeNamedAction(delegate, named, null);
		idle();
	}

	@Test
	public void refreshClassLoadCloseActivityAndCustomRunTheirKinds() throws Exception {
		// The data file is written before start and rewritten before refresh, so v2 proves the
		// page reread it.
		File data = new File("target/kinds-data.plist");
		Files.write(data.toPath(), "<plist><dict><key>value</key><string>v1</string></dict></plist>".getBytes("UTF-8"));
		start("kinds.plist");
		assertEquals("v1", text("value"));
		Files.write(data.toPath(), "<plist><dict><key>value</key><string>v2</string></dict></plist>".getBytes("UTF-8"));
		run("refresh");
		assertEquals("v2", text("value"));
		run("waitForPages");
		// The pages load off the main thread, so the test waits before idling for the result.
		Thread.sleep(300);
		idle();
		assertEquals("all loaded", text("ret"));
		run("push");
		run("deeper");
		// Two pages are pushed, and twoBack returns to the first page in one step.
		run("twoBack");
		assertEquals("Kinds", top().title);
		run("push");
		run("close");
		assertEquals("Kinds", top().title);
		assertEquals("closed", text("ret"));
		finish();
		// The first activity is finished, then one of AppDelegate is built on kinds.plist;
		// delegate is replaced so run and the asserts use the new one.
		controller = Robolectric.buildActivity(AppDelegate.class, new Intent(RuntimeEnvironment.getApplication(), AppDelegate.class)
				.putExtra("plist", "src/test/resources/projects/kinds.plist")).setup();
		delegate = controller.get();
		idle();
		run("custom");
		assertEquals("stamped", delegate.getTitle().toString());
	}
}
