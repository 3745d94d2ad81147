/*
 * Drives the activities around the main delegate: an update offer shown on start, MAIN and WRAPPER
 * showing a page named by an intent extra, and a DunamisActivity returning data to the top page.
 * Tests start either from a plist or from null, then build the other activity themselves with
 * Robolectric.buildActivity and read views by tag from its decor view or content root.
 */
package fentero.ANDROID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fentero.Launch;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest extends Launch {

	@Test
	public void aNewerPlatformVersionOffersTheUpdate() {
		start("update.plist");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// Accepting the offer opens the update address with ACTION_VIEW and finishes the delegate.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent update = shadowOf(delegate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("https://updates.example/app", update.getDataString());
		assertTrue(delegate.isFinishing());
	}

	@Test
	public void mainShowsTheFormNamedByItsPlistExtra() {
		start(null);
		// MAIN takes its page from the plist extra, while WRAPPER below reads the class extra.
		Intent intent = new Intent(delegate, MAIN.class).putExtra("plist", "src/test/resources/pages/form.plist");
		MAIN main = Robolectric.buildActivity(MAIN.class, intent).setup().get();
		idle();
		assertEquals("Ann Lee", ((TextView) main.getWindow().getDecorView().findViewWithTag("name")).getText().toString());
	}

	@Test
	public void wrapperShowsTheNamedControllerOrTellsWhyNot() {
		start(null);
		Intent intent = new Intent(delegate, WRAPPER.class).putExtra("class", "src/test/resources/pages/form.plist");
		WRAPPER wrapper = Robolectric.buildActivity(WRAPPER.class, intent).setup().get();
		idle();
		assertEquals("Ann Lee", ((TextView) wrapper.getWindow().getDecorView().findViewWithTag("name")).getText().toString());
		// With no intent WRAPPER shows only a TextView reading NOINTENT; with an unknown plist its
		// text starts with ERROR:.
		WRAPPER bare = Robolectric.buildActivity(WRAPPER.class).setup().get();
		assertEquals("NOINTENT", ((TextView) ((android.view.ViewGroup) bare.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		WRAPPER wrong = Robolectric.buildActivity(WRAPPER.class, new Intent(delegate, WRAPPER.class).putExtra("class", "nothing.plist")).setup().get();
		assertTrue(((TextView) ((android.view.ViewGroup) wrong.findViewById(android.R.id.content)).getChildAt(0)).getText().toString().startsWith("ERROR:"));
	}

	@Test
	public void aSubActivityHandsItsDataBackToTheTopPage() {
		start("pages.plist");
		Intent request = new Intent(delegate, DunamisActivity.class);
		delegate.startActivityForResult(request, 7);
		DunamisActivity sub = Robolectric.buildActivity(DunamisActivity.class, request).setup().get();
		Hashtable data = new Hashtable();
		data.put("picked", "from sub");
		sub.finish(data, Activity.RESULT_OK);
		// receiveResult hands the sub activity's result intent to the delegate for the request
		// started above, and the top page then shows the picked value.
		shadowOf(delegate).receiveResult(shadowOf(delegate).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(sub).getResultIntent());
		idle();
		assertEquals("picked from sub", text("picked"));
	}
}
