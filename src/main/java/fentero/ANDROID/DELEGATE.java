/*
 * Starts the app and routes platform events to the root navigation controller. onCreate records
 * the device size in portrait pixels and the status bar height in MANAGER before the project is
 * opened and pages are built. It then takes the home page from the database adapter and, in debug
 * mode, starts the debug server. Back presses and orientation changes go to rootNavigator while it
 * exists, results of started activities go to the top page, and onDestroy stops the debug server
 * and closes the database. If startup fails, rootNavigator stays null and an error text is shown
 * instead.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.Hashtable;

/**
 * The launcher activity and app delegate. It opens the project plist named by the "plist" extra
 * (else PROJECT_PLIST in assets/) with the licence and trial checks of DBAdapter.openProject, and
 * shows the home page in the root navigation controller. Its other members are the app's hooks,
 * which pages and controls call.
 */
public class DELEGATE extends DunamisActivity {

	public static final String PROJECT_PLIST = "project.plist";

	public String projectName = null;
	public String platformVersion = null;
	public boolean plistCaching = false;
	public XNavigationController rootNavigator = null;
	public String labelDefaultVAlign = null;

	// the action waiting for the result of an activity started by startActivityForAction
	private Hashtable pendingAction = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Stored as the short and long side, so a landscape start still gives portrait sizes:
			// a 1280x720 screen gives 720 and 1280.
			MANAGER.deviceWidth = Math.min(dm.widthPixels, dm.heightPixels);
			MANAGER.deviceHeight = Math.max(dm.widthPixels, dm.heightPixels);
			// getIdentifier returns 0 when the platform has no such dimension, which leaves the
			// gap at 0.
			int statusBar = getResources().getIdentifier("status_bar_height", "dimen", "android");
			MANAGER.deviceHeightGap = statusBar > 0 ? getResources().getDimensionPixelSize(statusBar) : 0;

			Bundle extras = getIntent().getExtras();
			String plist = extras != null && extras.getString("plist") != null ? extras.getString("plist") : PROJECT_PLIST;
			// Only a trailing ".plist" is cut, so "demo.plist" gives "demo" and the default gives
			// "project".
			projectName = plist.replaceAll("\\.plist$", "");
			platformVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			MANAGER.dbAdapter = new DBAdapter(this, "android.db", null).openDatabase();
			// When extras exist but hold no "unlockCode", the empty string is passed, the same as
			// when there are no extras.
			XFORM home = MANAGER.dbAdapter.openProject(plist, this, extras != null ? extras.getString("unlockCode", "") : "");
			// debug mode 10000 (the project's "debug") serves the designer on "serverport" and
			// reports to it on "debugport"
			if (MANAGER.debug == 10000) {
				Hashtable settings = (Hashtable) MANAGER.gData.get("rootData");
				MANAGER.debugPort = MANAGER.getInt(settings, "debugport", MANAGER.debugPort);
				MANAGER.startDebugServer(MANAGER.getInt(settings, "serverport", MANAGER.serverPort));
			}
			rootNavigator = new XNavigationController(this, home);
			setContentView((View) rootNavigator.view);
		} catch (Exception e) {
			MANAGER.log("DELEGATE start:" + e.toString());
			// rootNavigator stays null here, so the back key and rotation fall through to the
			// platform's defaults.
			setContentView(MANAGER._createInfo(this, "ERROR:" + e.toString()));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && rootNavigator != null) {
			rootNavigator.goBack();
			// Returning true keeps the default back handling from running.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation before startup has finished, or after it failed, is ignored.
		if (rootNavigator == null)
			return;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			rootNavigator.moveLandscape();
		else
			rootNavigator.movePortrait();
	}

	/**
	 * A pending action gets the returned intent as "returnIntent" and runs again on the top page
	 * with the command that takes the result; otherwise the "extra" plist of a finished
	 * sub-activity goes to the top page's processActivityResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// requestCode is not checked, so any result goes to the pending action when one is
			// set. A top controller that is not a PROTO makes the cast throw, and that is only
			// logged.
			PROTO top = (PROTO) rootNavigator.getTopController();
			if (pendingAction != null) {
				// The action is copied and cleared first, so a cancelled or empty result still
				// drops it and a later result is not sent to it.
				Hashtable action = new Hashtable(pendingAction);
				pendingAction = null;
				if (resultCode != Activity.RESULT_OK || data == null)
					return;
				// Only the copy's command is changed; the caller's action table is left as it was.
				action.put("command", "processScannedData");
				action.put("returnIntent", data);
				top.runAction(this, action, null);
			} else if (data != null && data.getStringExtra("extra") != null) {
				top.processActivityResult(MANAGER.parsePlistString(data.getStringExtra("extra")));
			}
		} catch (Exception e) {
			MANAGER.log("onActivityResult:" + e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopDebugServer only closes a listener that exists, so this also runs when debugging is
		// off.
		MANAGER.stopDebugServer();
		if (MANAGER.dbAdapter != null)
			MANAGER.dbAdapter.fclose();
	}

	public void startActivityForAction(Intent intent, Hashtable action) {
		// Only one action can wait: a second call before the result arrives replaces the first.
		pendingAction = action;
		startActivityForResult(intent, 1);
	}

	/**
	 * The app's formatting hook for text filters; the default keeps the value.
	 */
	public String filterString(String filter, String value, Hashtable data) {
		return value;
	}

	/**
	 * The app's hook for conditions the runtime does not know; the default is false.
	 */
	public boolean testCondition(Hashtable condition) {
		return false;
	}

	/**
	 * The case a switch action takes; the default is its "arg1".
	 */
	public String testSwitch(Hashtable condition) {
		return MANAGER.getStr(condition, "arg1");
	}

	/**
	 * A controller of a class the runtime does not build itself, made by its page constructor.
	 */
	public XController makeController(Context context, Hashtable config, Hashtable parameters) throws Exception {
		String cls = MANAGER.getStr(config, "class");
		// A name without a dot is taken from this package, so "XLIST" loads fentero.ANDROID.XLIST,
		// while a full name such as "a.b.Page" is used as is.
		Class c = Class.forName(cls.indexOf(".") < 0 ? "fentero.ANDROID." + cls : cls);
		// The class needs a public constructor with exactly these six parameter types; the
		// navigation controller argument is always null here.
		return (XController) c.getConstructor(Context.class, String.class, Hashtable.class, Hashtable.class, XNavigationController.class, Hashtable.class)
				.newInstance(context, MANAGER.getStr(config, "plist"), config.get("extra"), config.get("plistData"), null, config);
	}

	public Context getThemeWrapper(String name) {
		return new ContextThemeWrapper(this, getResourceID("style", name));
	}

	public String selectDataHolder(String key) {
		return MANAGER.dbAdapter.loadData(key);
	}

	public void updateDataHolder(String key, String xml) {
		MANAGER.dbAdapter.saveData(key, xml);
	}

	public void removeDir(String path) {
		// path is relative to the app's private files directory.
		removeFile(new File(getFilesDir(), path));
	}

	private void removeFile(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file, so the loop is skipped. Children go first because
		// File.delete fails on a directory that is not empty.
		for (int i = 0; children != null && i < children.length; i++)
			removeFile(children[i]);
		file.delete();
	}

	public int getResourceID(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	public void adjustListCell(Hashtable settings, XAbsLayout cell, Hashtable objects) {
	}

	public int calcurateRowHeight(Hashtable template) {
		return 44;
	}

	public Drawable getImage(String name) {
		return MANAGER.loadDrawable(name);
	}
}
