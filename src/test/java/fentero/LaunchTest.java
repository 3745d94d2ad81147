package fentero;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.ANDROID.MANAGER;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Launch {

	@Test
	public void launcherShowsTheHomePageOfTheProjectInAssets() {
		start(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("home.plist", top().plistUrl);
		assertEquals("fentero", top().title);
		assertEquals("An app described by plists", text("welcome"));
		// no unlock code was given: the licence check leaves the project unlicensed
		assertFalse(MANAGER.licensed);
	}

	@Test
	public void anExpiredTrialIsToldAtTheNextStart() {
		start(null);
		finish();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("android.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE SYSTEMIFO SET INSTALLDT=? WHERE ROW=1", new Object[] { "20000101" });
		db.close();
		start(null);
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(expired);
		assertTrue(expired.isShowing());
		assertFalse(MANAGER.licensed);
	}
}
