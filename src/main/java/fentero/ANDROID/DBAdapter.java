/*
 * Starts a project from its plist configuration and backs page data with a local SQLite store.
 * openProject loads the first plist and resolves the global style by Android release, the page map
 * and the homepage plist into shared MANAGER state. It then runs the licence and version check,
 * which records install data in SYSTEMIFO, reseeds tables from the "database" plist and unpacks
 * assets.zip into memory. The same adapter then serves commands, stores text in DATAHOLDER and
 * blobs in IMAGEHOLDER, and reads cached page XML back. The protected constructor must build the
 * helper before the no-argument constructor can borrow it through MANAGER.dbAdapter.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DBAdapter extends fentero.ANDROID.XAdapter {

	/**
	 * Built by the protected constructor; the no-argument constructor copies it from
	 * MANAGER.dbAdapter, so both instances open the same database file.
	 */
	private myDBHelper dbHelper;
	/**
	 * Static, so every instance sees the name passed to the most recent protected constructor.
	 */
	private static String dbName = "android.db";
	private SQLiteDatabase database;
	/**
	 * Nesting count kept by openDatabase; fclose resets it to 0 so the next openDatabase calls
	 * getWritableDatabase again.
	 */
	private int openCount = 0;
	/**
	 * Entry name to entry text of assets.zip, with single quotes doubled; stays null until
	 * loadAssets runs with MANAGER.password set, and is rebuilt on each run.
	 */
	private Hashtable assetFiles;

	/**
	 * A lighter start than openProject: no variable substitution, no licence or version check, no
	 * rootData entry, and MANAGER.gData is replaced by a new table. Throws when plistUrl is null.
	 */
	protected static XFORM initProject(String plistUrl, DELEGATE delegate)
			throws Exception {

		DELEGATE mDelegate = delegate;
		Bundle bundle = mDelegate.getIntent().getExtras();
		if (mDelegate.projectName == null) {
			mDelegate.projectName = "noname";
		}

		if (plistUrl != null) {
			Hashtable plistTable = null;
			plistTable = MANAGER.loadPlist(plistUrl, false);

			// map file
			String mapfileurl = (String) plistTable.get("mapfile");

			String platformVersion = "";

			String cacheData = null;
			cacheData = (String) plistTable.get("caching");
			if (cacheData != null && cacheData.equals("YES")) {
				mDelegate.plistCaching = true;
				MANAGER.plistCaching = true;
			}

			String systemVersion = Build.VERSION.RELEASE;

			String shortVersion=systemVersion;
			// Release "4.4.2" gives idx 3 and shortVersion "4.4", so the keys tried are
			// "globalstyle_4.4.2", then "globalstyle_4.4", then "globalstyle". A release with no
			// dot keeps idx -1, so the second lookup repeats the first.
			int idx = systemVersion.lastIndexOf(".");
			if (idx>0)
			 shortVersion =systemVersion.substring(0, idx); 

			String styleurl = (String) plistTable.get("globalstyle_"
					+ systemVersion);
			if (styleurl == null)
				styleurl = (String) plistTable.get("globalstyle_"
						+ shortVersion);
			if (styleurl == null)
				styleurl = (String) plistTable.get("globalstyle");
			String homepageurl = (String) plistTable.get("homepage");
			String initUrl = (String) plistTable.get("initpage");
			platformVersion = (String) plistTable.get("platformversion");
			String version = (String) plistTable.get("systemversion");
			String invalidPlatform = (String) plistTable.get("invalidplatform");
			// plist data of project homepage
			Hashtable gDataTable = MANAGER.loadPlist(homepageurl, false);

			// A new table here drops anything stored in gData before, and it happens before gstyle
			// is added.
			MANAGER.gData = new Hashtable();
			// plist style of projet
			MANAGER.gStyle = MANAGER.loadPlist(styleurl, false);
			// page map
			MANAGER.map = MANAGER.loadPlist(mapfileurl, false);

			// update root variable
			if (MANAGER.gStyle != null) {
				// Only a style loaded from its own plist is published as gstyle; a style taken
				// from the homepage below is not.
				MANAGER.gData.put("gstyle", MANAGER.gStyle);
			}

			// fall back to the homepage's style and map
			if (MANAGER.gStyle == null) {
				MANAGER.gStyle = (Hashtable) gDataTable.get("gStyle");
			}

			if (MANAGER.map == null) {
				MANAGER.map = (Hashtable) gDataTable.get("map");
			}

			if (MANAGER.gStyle == null) {
				MANAGER.gStyle = new Hashtable();
			}

			// apply backgroundimage
			String mainbg = (String) gDataTable.get("backgroundimage");
			// The homepage background fills in only when the style sets none, so a style's own
			// backgroundimage wins.
			if (mainbg != null && MANAGER.gStyle.get("backgroundimage") == null)
				MANAGER.gStyle.put("backgroundimage", mainbg);

			// Only "landscape" and "portrait" change the requested orientation; any other value or
			// none leaves it as it is.
			String oriented = (String) plistTable.get("orientation");
			if (oriented != null && oriented.equals("landscape")) {
				delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (oriented != null && oriented.equals("portrait")) {
				delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// The returned form shows the homepage plist, and its plistUrl records where that
			// plist came from.
			XFORM config = new XFORM(delegate, gDataTable, null);
			config.plistUrl = homepageurl;
			return config;
		} else {
			throw new Exception("FIRST URL NOT DEFINED");
		}
	}

	protected final fentero.ANDROID.XFORM openProject(String plistUrl,
			fentero.ANDROID.DELEGATE delegate, String unlockCode)
			throws Exception {

		// MANAGER gets the delegate and its system services first, because later steps such as
		// loadAssets reach the delegate through MANAGER.getAppDel.
		MANAGER.setAppDelegate(delegate);

		MANAGER.mSensorManager = (SensorManager) delegate
				.getSystemService(delegate.SENSOR_SERVICE);
		MANAGER.mPowerManager = (PowerManager) delegate
				.getSystemService(delegate.POWER_SERVICE);
		MANAGER.mWindowManager = (WindowManager) delegate
				.getSystemService(delegate.WINDOW_SERVICE);
		MANAGER.mDisplay = MANAGER.mWindowManager.getDefaultDisplay();

		Vector files = new Vector();

		DELEGATE mDelegate = delegate;
		Bundle bundle = mDelegate.getIntent().getExtras();
		if (mDelegate.projectName == null) {
			mDelegate.projectName = "noname";
		}

		XFORM appletConfig = null;
		PROTO proto = new PROTO(mDelegate);
		// load first plist file and homepage plist.

		if (plistUrl != null) {
			Hashtable plistTable = null;

			plistTable = MANAGER.loadPlist(plistUrl, false);
			try {
				// Substitutes variables into the first plist; on failure the raw table is kept and
				// startup goes on.
				plistTable = (Hashtable) proto.applyVariables(plistTable, null, false);
			} catch (Exception e) {

			}
			// map file
			String mapfileurl = (String) plistTable.get("mapfile");

			String platformVersion = "";

			String cacheData = null;
			cacheData = (String) plistTable.get("caching");
			if (cacheData != null && cacheData.equals("YES")) {
				mDelegate.plistCaching = true;
				MANAGER.plistCaching = true;
			}

			String systemVersion = Build.VERSION.RELEASE;

			String shortVersion=systemVersion;
			int idx = systemVersion.lastIndexOf(".");
			if (idx>0)
			 shortVersion =systemVersion.substring(0, idx); 

			String styleurl = (String) plistTable.get("globalstyle_"
					+ systemVersion);
			if (styleurl == null)
				styleurl = (String) plistTable.get("globalstyle_"
						+ shortVersion);
			if (styleurl == null)
				styleurl = (String) plistTable.get("globalstyle");
			String homepageurl = (String) plistTable.get("homepage");
			String initUrl = (String) plistTable.get("initpage");
			platformVersion = (String) plistTable.get("platformversion");
			// hotcaching is on unless the plist turns it off; debug defaults to 0.
			MANAGER.hotCaching = MANAGER.getBool(plistTable, "hotcaching",
					true);
			MANAGER.debug = MANAGER.getInt(plistTable, "debug", 0);
			String version = (String) plistTable.get("systemversion");
			String invalidPlatform = (String) plistTable.get("invalidplatform");

			// update url
			String updateUrl = (String) plistTable.get("updateUrl");

			// The plist's systemversion wins; systemversion.txt is used only when the plist lacks
			// the key and the file text is not empty.
			String version2 = MANAGER.readFile("systemversion.txt");
			if (version == null && version2 != null && version2.length() > 0)
				version = version2;

			// plist data of project homepage
			Hashtable gDataTable = MANAGER.loadPlist(homepageurl, false);

			// plist style of projet
			MANAGER.gStyle = MANAGER.loadPlist(styleurl, false);
			// page map
			MANAGER.map = MANAGER.loadPlist(mapfileurl, false);
			try {
				// Variable substitution on the map; as above, a failure keeps the table as loaded.
				MANAGER.map = (Hashtable) proto.applyVariables(MANAGER.map, null, false);
			} catch (Exception e) {

			}

			// update root variable
			if (plistTable != null) {
				// gData is not replaced here, unlike initProject, so it must already exist;
				// rootData lets pages reach the first plist.
				MANAGER.gData.put("rootData", plistTable);
			}

			if (MANAGER.gStyle != null) {
				MANAGER.gData.put("gstyle", MANAGER.gStyle);
			}

			// fall back to the homepage's style and map
			if (MANAGER.gStyle == null) {
				MANAGER.gStyle = (Hashtable) gDataTable.get("gStyle");
			}

			if (MANAGER.map == null) {
				MANAGER.map = (Hashtable) gDataTable.get("map");
			}

			if (MANAGER.gStyle == null) {
				MANAGER.gStyle = new Hashtable();
			}

			// Unlike initProject, the map is never left null after this point.
			if (MANAGER.map == null) {
				MANAGER.map = new Hashtable();
			}

			// apply backgroundimage
			String mainbg = (String) gDataTable.get("backgroundimage");
			if (mainbg != null && MANAGER.gStyle.get("backgroundimage") == null)
				MANAGER.gStyle.put("backgroundimage", mainbg);

			String oriented = (String) plistTable.get("orientation");
			if (oriented != null && oriented.equals("landscape")) {
				delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (oriented != null && oriented.equals("portrait")) {
				delegate.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// The value that unlockCode must equal for the product to count as licensed below.
			String usedFileList = MANAGER.licenseKey("usedFileList.txt",
					unlockCode);
			// Final copies so the dialog listeners and the background thread can capture them.
			final DELEGATE delegate2 = mDelegate;

			final String url = updateUrl;
			final String unlockCode2 = unlockCode;

			// The update prompt shows only when an update URL is set, the delegate has a
			// platformVersion and it differs from the plist's. This branch skips the licence and
			// version check, and the form is still built and returned, because show does not wait
			// for a choice.
			if (updateUrl != null && (delegate2.platformVersion != null)
					&& (!delegate2.platformVersion.equals(platformVersion))) {
				AlertDialog downdialog = new AlertDialog.Builder(mDelegate)
						.create();
				downdialog.setTitle("알림");
				downdialog
						.setMessage("애플리케이션이 업데이트되었습니다. 3G 상태에서는 과금이 될 수 있습니다. 다운로드받으시겠습니까?");
				downdialog.setButton(Dialog.BUTTON_POSITIVE, "확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// The positive button opens updateUrl in a viewer activity and
								// finishes this one; the negative button only dismisses, so
								// startup continues.
								Uri uri = Uri.parse(url);
								Intent findintent = new Intent(
										Intent.ACTION_VIEW, uri);
								dialog.cancel();
								delegate2.startActivity(findintent);
								delegate2.finish();
							}
						});
				downdialog.setButton(Dialog.BUTTON_NEGATIVE, "취소",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				downdialog.show();

			} else {
				// Licensed path: checkSystemVersion runs for its side effects (install row,
				// reseeding, assets) and its result is ignored.
				if (unlockCode != null && unlockCode.equals(usedFileList)) {
					System.out.println("Licenced Product");
					checkSystemVersion(version, MANAGER.todayDate(), plistTable);
					System.out.println(PROTO.licencedBanner + " " + unlockCode);
					MANAGER.licensed = true;
				} else {
					MANAGER.licensed = false;
					// unlocking
					if (unlockCode != null
							&& unlockCode.equals("generateLicence")) {

						MANAGER.xmlPathsDigest(files);
						Hashtable options = new Hashtable();
						options.put("FILES", files.toArray());
						options.put("FIRSTURL", "usedFileList.txt");
						options.put("PRJNAME", delegate2.projectName);
						options.put("UNLOCKCODE", unlockCode);
						options.put("OSNAME", Build.VERSION.RELEASE);

						Hashtable results = MANAGER.postToUrl(
								"http://platform.example:8080/servlet/"
										+ "fentero.DUNAMISFILES_X.MANAGEDATA2",
								options);

						String deletedFileUrl = (String) results
								.get("deletedFileUrl");
						String fileUrl = (String) results.get("usedFiles");
						Object[] xmlfiles = files.toArray();
						String os = "<plist><dict>";
						for (int i = 0; i < xmlfiles.length; i++) {
							os = os + "<key>" + xmlfiles[i]
									+ "</key><string>YES</string>";
						}
						// gen code
						String genCode = MANAGER.sha1Base64(""
								+ "usedFileList.txt" + delegate2.projectName
								+ fileUrl);
						String developerLicence = (String) results
								.get("licenceCode");
						String usedFiles = (String) results.get("usedFilesUrl");
						if (genCode.equals(developerLicence)) {
							System.out
									.println("*****************\nUsed Files List\n"
											+ usedFiles
											+ "\n*****************");
							System.out
									.println("*****************\nLicence Code\n"
											+ developerLicence
											+ "\n*****************");
						} else {
							System.out
									.println("*****************\nGenerate  Fail\n*****************");
						}

						delegate2.finish();

					} else {
						// Same post as above, off the calling thread. Here the hash input is
						// usedFiles, "usedFileList.txt", the project name and usedFiles again,
						// checked against "developerLicence". A missing or different value sends
						// message 0 so messageHandler2 finishes the app. Any exception, such as a
						// failed request, is swallowed and the app keeps running.
						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									Vector files = new Vector();
									MANAGER.xmlPathsDigest(files);
									Hashtable options = new Hashtable();
									options.put("FILES", files.toArray());
									options.put("FIRSTURL", "usedFileList.txt");
									options.put("PRJNAME",
											delegate2.projectName);
									options.put("OSNAME",
											Build.VERSION.RELEASE);

									options.put("UNLOCKCODE", unlockCode2);

									Hashtable results = MANAGER
											.postToUrl(
													"http://platform.example:8080/servlet/"
															+ "fentero.DUNAMISFILES_X.MANAGEDATA2",
													options);

									String deletedFileUrl = (String) results
											.get("deletedFileUrl");
									String fileUrl = (String) results
											.get("usedFiles");
									Object[] xmlfiles = files.toArray();
									String os = "<plist><dict>";
									for (int i = 0; i < xmlfiles.length; i++) {
										os = os
												+ "<key>"
												+ xmlfiles[i]
												+ "</key><string>YES</string>";
									}
									// gen code
									String genCode = MANAGER.sha1Base64(""
											+ fileUrl + "usedFileList.txt"
											+ delegate2.projectName + fileUrl);

									String developerLicence = (String) results
											.get("developerLicence");

									if (developerLicence == null
											|| (!genCode
													.equals(developerLicence))) {

										System.out
												.println("*****************Unregistered Project*****************");
										Message msg = Message.obtain();
										msg.what = 0;
										messageHandler2.sendMessage(msg);

									} else {

										System.out
												.println("*****************Registered Project*****************");
									}

								} catch (Exception ie) {
								}

							}
						};

						// The thread starts only when Build.FINGERPRINT does not begin with
						// "generic"; otherwise no server check runs at all.
						if (!Build.FINGERPRINT.startsWith("generic")){
							System.out.println("Licenced on the simulator");
							thread.start();	

						}

						System.out
								.println(PROTO.unlicencedBanner + "\n"+ unlockCode);

					}
					// Under the same fingerprint test, a false result from checkSystemVersion
					// shows an alert whose single button has no listener, so it only dismisses and
					// startup still continues.
					if (!Build.FINGERPRINT.startsWith("generic")) {
						if (!checkSystemVersion(version, MANAGER.todayDate(), plistTable)) {

							AlertDialog dialog = new AlertDialog.Builder(mDelegate)
									.create();
							dialog.setTitle("알림");
							dialog.setMessage("라이센스가 만료되었습니다. 애플리케이션을 다시 설치해주십시요.");
							dialog.setButton("확인", (DialogInterface.OnClickListener) null);
							dialog.show();
						}
					}
				}
			}

			// Reached on every path without an exception, including the update prompt and the
			// "generateLicence" branch.
			appletConfig = new XFORM(mDelegate, gDataTable, null);
			appletConfig.plistUrl = homepageurl;

			MANAGER.log("checkLoadData");
		} else {
			throw new Exception("FIRST URL NOT DEFINED");
		}

		return appletConfig;
	}

	/**
	 * Created with the adapter; a Handler made with no Looper binds to the constructing thread's
	 * Looper, so the adapter must be built on a thread that has one. Errors while finishing are
	 * ignored.
	 */
	private Handler messageHandler2 = new Handler() {

		public void handleMessage(Message msg) {

			try {
				MANAGER.getAppDel().finish();
			} catch (Exception e) {

			}

		};
	};

	/**
	 * Three tables are created, but only when the helper first creates the database file; "IF NOT
	 * EXISTS" makes a rerun harmless. The database is not opened here, so openDatabase must run
	 * before any query.
	 */
	protected DBAdapter(Context context, String db, String[] tableData) {
		dbName = db;

		String[] createSql = new String[3];

		createSql[0] = "CREATE TABLE IF NOT EXISTS SYSTEMIFO (ROW INTEGER PRIMARY KEY,SYSTEMVERSION VARCHAR(20),PLATFORM VARCHAR(20),PHONENUM VARCHAR(20),PHONEMODEL VARCHAR(20),SERVICENM VARCHAR(20),INSTALLDT VARCHAR(20),ACTCNT INTEGER);";
		createSql[1] = "CREATE TABLE IF NOT EXISTS DATAHOLDER (KEYNAME VARCHAR(50) PRIMARY KEY,PLIST TEXT);";
		createSql[2] = "CREATE TABLE IF NOT EXISTS IMAGEHOLDER (KEYNAME VARCHAR(50) PRIMARY KEY,DATA BLOB);";

		dbHelper = new myDBHelper(context, dbName, null, 1, createSql);

	}

	/** a page data adapter made by name shares the app's database */
	public DBAdapter() {
		// Throws NullPointerException unless MANAGER.dbAdapter was set first; this instance keeps
		// its own database reference and openCount.
		dbHelper = MANAGER.dbAdapter.dbHelper;
		openDatabase();
	}

	/**
	 * The first call, or the first after a reset, opens the writable database and sets the count
	 * to 1; later calls only increment it. Returns this so calls can be chained.
	 */
	protected final DBAdapter openDatabase() throws SQLException {

		if (openCount <= 0) {
			database = dbHelper.getWritableDatabase();
			openCount = 1;
		} else
			openCount++;

		return this;
	}

	/**
	 * Counterpart of openDatabase, used by the finally block of checkSystemVersion.
	 */
	private void closeDatabase() {
		if (openCount > 1)
			openCount--;
		if (openCount <= 0) {
			database.close();
		}
	}

	/**
	 * Closes whatever the count is and zeroes it, so a later openDatabase reopens.
	 */
	public void fclose() {
		database.close();
		openCount = 0;
		MANAGER.log("CLOSE DB:" + openCount);

	}

	@Override
	public Object getData(Object[] aData) {
		return currentData;
	}

	@Override
	public void applyCommand(Hashtable aCMD, PROTO aPROTO) {
		// parent is set first because every branch below calls back into it through runAction or
		// processXmlData.
		parent = aPROTO;

		try {
			String command = (String) aCMD.get("command");
			Hashtable parameter = (Hashtable) aCMD.get("parameter");
			Hashtable extra = (Hashtable) aCMD.get("extra");

			// Parameters may also arrive nested under extra.parameter.
			if (parameter == null && extra != null) {
				parameter = (Hashtable) extra.get("parameter");
			}

			String xmlData = (String) aCMD.get("xmlData");
			String url = (String) aCMD.get("url");

			if (command != null && command.equals("executeSql")) {
				if (parameter != null) {
					Object[] sqls = (Object[]) parameter.get("sqls");
					executeSqlArray(sqls);
				}
				// onDidLoad runs even when no parameter or no sqls were given, and after any SQL
				// failure, since executeSqlArray swallows errors.
				Hashtable onDidLoad = (Hashtable) aCMD.get("onDidLoad");
				parent.runAction(context, onDidLoad, parent.actionScope);

			} else if (command.equals("selectlist")) {
				// LIST OF USER SQL
				// exectute basic Query
				String sql = (String) parameter.get("sql");

				if (sql != null) {
					Vector value = getTableData(sql);

					Hashtable valueTable = new Hashtable();
					// Rows go out under "tabledata", e.g. two rows give {tabledata=[row1,row2]}.
					valueTable.put("tabledata", value.toArray());
					processXmlData(valueTable, aCMD);
					return;
				}

			}

			else if (command.equals("selectrecord")) {
				// LIST OF USER SQL
				// exectute basic Query
				String sql = (String) parameter.get("sql");

				if (sql != null) {
					Vector value = getTableData(sql);
					// The first row's own table is the payload: rows {ID=1},{ID=2} give
					// {ID=1,tabledata=[that same table,{ID=2}]}. No rows makes firstElement throw,
					// which the catch below logs.
					Hashtable valueTable = (Hashtable) value.firstElement();
					valueTable.put("tabledata", value.toArray());
					processXmlData(valueTable, aCMD);
					return;
				}

			}

		} catch (Exception e) {
			// Every failure is logged and not rethrown, so callers get no signal.
			MANAGER.log("applyCommand exception:" + e.toString());
		}

	}

	/**
	 * Errors are logged and swallowed.
	 */
	protected final void executeSql(String sql) {

		try {
			database.execSQL(sql);
		} catch (Exception e) {
			MANAGER.log("ExecuteSql exception " + e.toString());
		}

	}

	/**
	 * Statements run one by one with no transaction; the first failure stops the loop and leaves
	 * earlier statements applied. Each element must be a String.
	 */
	protected final void executeSqlArray(Object[] statements) {

		try {
			for (int i = 0; i < statements.length; i++) {
				MANAGER.log("Exec :" + statements[i]);
				database.execSQL((String) statements[i]);
			}
		} catch (Exception e) {
			MANAGER.log("ExecuteSql exception " + e.toString());
		}

	}

	/**
	 * Builds one Hashtable per row mapping column name to text value; an empty result gives an
	 * empty Vector. Hashtable rejects null values, so a NULL column makes put throw, which is
	 * caught and leaves that column out of the row. The caller closes the cursor.
	 */
	public Vector getListFromCursor(Cursor cursor) {

		int count = cursor.getColumnCount();
		Vector value = new Vector();
		if (cursor.moveToFirst()) {
			do {
				Hashtable mhash = new Hashtable();
				for (int i = 0; i < count; i++) {
					try {
						mhash.put(cursor.getColumnName(i), cursor.getString(i));
					} catch (Exception e) {
						MANAGER.log("getDataError:" + e.toString());
					}
				}
				value.add(mhash);

			} while (cursor.moveToNext());
			return value;

		} else {
			return value;
		}
	}

	/**
	 * Runs raw SQL with no bind arguments; query errors reach the caller.
	 */
	public Vector getTableData(String sql) {
		Cursor cursor = database.rawQuery(sql, null);
		Vector value = getListFromCursor(cursor);
		cursor.close();
		return value;

	}

	public Object[] getArrayData(String sql) {
		Cursor cursor = database.rawQuery(sql, null);
		Vector value = getListFromCursor(cursor);
		cursor.close();
		return value.toArray();

	}

	/**
	 * Same shape as the selectlist payload: rows under "tabledata".
	 */
	public Hashtable getPlistData(String sql) {
		Cursor cursor = database.rawQuery(sql, null);
		Vector value = getListFromCursor(cursor);
		cursor.close();
		Hashtable valueTable = new Hashtable();
		valueTable.put("tabledata", value.toArray());
		return valueTable;

	}

	/**
	 * Runs its statement list only when the database file is first created; onUpgrade does
	 * nothing, so a higher version number alone changes no schema.
	 */
	public static class myDBHelper extends SQLiteOpenHelper {

		private String[] createSql;

		public myDBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory cursorFactory, int version, String[] createSql) {
			super(context, name, cursorFactory, version);
			this.createSql = createSql;
		}

		public void onOpen(SQLiteDatabase db) {

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			for (int i = 0; i < createSql.length; i++) {
				db.execSQL(createSql[i]);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	/**
	 * Runs "ddls" before "insert", each with ";" appended. The first failing statement stops the
	 * rest and is only logged, while a failing plist load is thrown to the caller. A null filename
	 * does nothing.
	 */
	public void executeSqlFile(String filename) throws Exception {
		// filename is plist file including statements. ( ddls and insert)
		if (filename != null) {

			Hashtable plistTable = MANAGER.loadPlist(filename, false);
			MANAGER.log("executeSqlFile:" + filename + ":" + plistTable);

			Object[] ddlsw = (Object[]) plistTable.get("ddls");
			try {
				if (ddlsw != null) {
					for (int i = 0; i < ddlsw.length; i++) {
						MANAGER.log((String) ddlsw[i]);
						database.execSQL(((String) ddlsw[i]) + ";");
					}
				}
				ddlsw = (Object[]) plistTable.get("insert");
				if (ddlsw != null) {
					for (int i = 0; i < ddlsw.length; i++) {
						MANAGER.log((String) ddlsw[i]);
						database.execSQL(((String) ddlsw[i]) + ";");
					}
				}

			} catch (Exception e) {
				MANAGER.log("executeSqlFile  exception " + e.toString());
			}
		}
	}

	/**
	 * Returns true when a new install row is created, or when the stored INSTALLDT is not before
	 * today; it returns false otherwise and on any failure. A changed version clears both caches
	 * and reseeds the tables from the plist's "database" entry.
	 */
	private boolean checkSystemVersion(String version, String today,
			Hashtable plistTable) {
		boolean result = false;
		loadAssets();
		String currVersion = version;

		openDatabase();

		Cursor cursor = null;
		// Stage marker printed if anything throws; stage 04 adds ACTCNT and INSTALLDT, so a
		// non-numeric ACTCNT shows up there.
		String exception = "01";
		try {
			cursor = database.query("SYSTEMIFO",
					"SYSTEMVERSION,INSTALLDT,ACTCNT".split(","), "ROW=?", "1"
							.split(","), null, null, null);

			String actCnt = "0";
			exception = "02";

			if (cursor.moveToNext()) {
				actCnt = cursor.getString(2);
				String dt = cursor.getString(1);
				String dbVersion = cursor.getString(0);
				cursor.close();
				cursor = null;
				MANAGER.log("CHECK VESRION:" + dbVersion + ":" + version);
				exception = "03";

				// A null version on either side skips the reseeding.
				if (currVersion != null && dbVersion != null
						&& !currVersion.equals(dbVersion)) {

					// redeployMode!!!!!
					database.execSQL("DELETE FROM DATAHOLDER");
					database.execSQL("DELETE FROM IMAGEHOLDER");
					Hashtable plistTable1 = null;

					String dbfile = (String) plistTable.get("database");
					// SystemVersion was changed
					if (dbfile != null) {
						// App was Changed

						plistTable1 = MANAGER.loadPlist(dbfile, false);

						Object[] ddlsw = (Object[]) plistTable1.get("ddls");
						try {
							if (ddlsw != null) {
								for (int i = 0; i < ddlsw.length; i++) {
									MANAGER.log((String) ddlsw[i]);
									database.execSQL(((String) ddlsw[i]) + ";");
								}
							}
							ddlsw = (Object[]) plistTable1.get("insert");
							if (ddlsw != null) {
								for (int i = 0; i < ddlsw.length; i++) {
									MANAGER.log((String) ddlsw[i]);
									database.execSQL(((String) ddlsw[i]) + ";");
								}
							}
						} catch (Exception ie) {
							MANAGER.log("Init table exception " + ie.toString());

						}

					}

					// Reloaded so assetFiles matches what was just deployed.
					loadAssets();

				}

				String actDay = actCnt;
				exception = "04 " + actDay + ":" + dt;
				int actDayCnt = Integer.parseInt(actDay);
				actDayCnt++;

				// A plain string comparison, so INSTALLDT and today must share a fixed-width form
				// for the order to match time. When the date has passed, ACTCNT and SYSTEMVERSION
				// stay unchanged.
				if (dt.compareTo(today) >= 0) {
					// available period
					exception = "05";
					String updateQuery = "UPDATE SYSTEMIFO SET ACTCNT="
							+ actDayCnt + ",SYSTEMVERSION=?"
							+ " WHERE ROW=1;";
					System.out.println("updateSystemVersion1 :" + actDayCnt
							+ ":" + dt + ":" + today);
					// String.valueOf turns a null version into the text "null".
					database.execSQL(updateQuery,
							new Object[] { String.valueOf(version) });

					result = true;
				} else {

					result = false;

				}
			} else {
				cursor.close();
				cursor = null;

				// First run: row 1 stores INSTALLDT as MANAGER.expiryDate(), with ACTCNT starting
				// at 1.
				String updateQuery = "INSERT OR REPLACE INTO SYSTEMIFO(ROW,SYSTEMVERSION,INSTALLDT,ACTCNT) VALUES (1,?,?,1);";

				database.execSQL(updateQuery, new Object[] {
						String.valueOf(version),
						String.valueOf(MANAGER.expiryDate()) });

				Hashtable plistTable1 = null;

				String dbfile = (String) plistTable.get("database");

				if (dbfile != null) {

					plistTable1 = MANAGER.loadPlist(dbfile, false);

					Object[] ddlsw = (Object[]) plistTable1.get("ddls");
					try {
						if (ddlsw != null) {
							for (int i = 0; i < ddlsw.length; i++) {
								MANAGER.log((String) ddlsw[i]);
								database.execSQL(((String) ddlsw[i]) + ";");
							}
						}
						ddlsw = (Object[]) plistTable1.get("insert");
						if (ddlsw != null) {
							for (int i = 0; i < ddlsw.length; i++) {
								MANAGER.log((String) ddlsw[i]);
								database.execSQL(((String) ddlsw[i]) + ";");
							}
						}
					} catch (Exception ie) {
						MANAGER.log("Init table exception " + ie.toString());

					}

				}

				// On first install, assets load both before and after seeding; the result is true
				// even if seeding failed.
				loadAssets();
				result = true;
			}
		} catch (Exception e) {
			System.out.println("UPDATE SYSTEMVERSION FAIL " + exception + ":"
					+ e.toString());

		} finally {

			if (cursor != null) {
				cursor.close();
			}

			// Runs on every path and pairs with the openDatabase above.
			closeDatabase();
		}

		return result;
	}

	private void loadAssets() {
		try {
			// Runs only when MANAGER.password is set; otherwise assetFiles keeps its previous
			// value.
			if (MANAGER.password != null) {

				ZipFile zipFile = null;
				assetFiles = new Hashtable();

				InputStream iStream = MANAGER.getAssetStream("assets.zip");

				File zipfile = MANAGER.getAppDel().getFilesDir();
				// The asset is copied to a file because ZipFile opens the archive by path;
				// temp.zip is overwritten on each call.
				File f = new File(zipfile.getPath() + "/temp.zip");
				FileOutputStream fout = new FileOutputStream(f);
				MANAGER.copyStream(iStream, fout);
				iStream.close();
				fout.close();

				// Initiate the ZipFile
				zipFile = new ZipFile(f.getPath());
				// The password is applied only when the archive is encrypted.
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(MANAGER.password);
				}

				// Get a list of FileHeader. FileHeader is the header
				// information
				// for
				// all
				// the
				// files in
				// the ZipFile
				List fileHeaderList = zipFile.getFileHeaders();

				// Loop through all the fileHeaders
				for (int i = 0; i < fileHeaderList.size(); i++) {
					FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
					if (fileHeader != null) {

						ByteArrayOutputStream oStream = new ByteArrayOutputStream();
						// Extract the file
						InputStream inputStream = zipFile
								.getInputStream(fileHeader);
						byte[] readBuff = new byte[2048];
						String outputFileName = fileHeader.getFileName();
						int readLen = -1;

						// Read the Zip Entry and write to the
						// outputstream
						while ((readLen = inputStream.read(readBuff)) != -1) {
							oStream.write(readBuff, 0, readLen);
						}

						// Bytes are decoded with the platform default charset.
						String data = new String(oStream.toByteArray());
						// "it's" becomes "it''s"; getCachedXml and saveText undo this doubling.
						data = MANAGER.replaceStr(data, "'", "''");
						assetFiles.put(outputFileName, data);

						// Close streams
						inputStream.close();
						oStream.close();

					} else {
						System.err
								.println("fileheader is null. Shouldn't be here");
					}
				}
			}
		} catch (Exception e) {
			// A failure part way through leaves assetFiles holding only the entries read so far.
			MANAGER.log("UPDATE ASSETS " + e.toString());
		}

	}

	/**
	 * Synchronized so concurrent saves do not interleave on the shared database. Values are bound,
	 * so quotes need no escaping, and a null value is stored as the text "null".
	 */
	protected final synchronized void saveData(String location, String object) {
		String updateQuery = "INSERT OR REPLACE INTO DATAHOLDER (KEYNAME,PLIST) VALUES (?,?);";

		MANAGER.log("UPDATE " + database);
		database.execSQL(updateQuery, new Object[] { String.valueOf(location),
				String.valueOf(object) });
		MANAGER.log("UPDATE " + updateQuery);
	}

	/** text whose quotes the caller doubled for SQL; saveData binds it, so it is kept as sent */
	public void saveText(String location, String object) {
		// "it''s" is saved as "it's".
		saveData(location, MANAGER.replaceStr(object, "''", "'"));
	}

	/**
	 * The decoded bitmap returned by saveBitmap is dropped.
	 */
	public void saveImage(String key, byte[] bData) {
		saveBitmap(key, bData);
	}

	/**
	 * Text published into DATAHOLDER, when plist caching or hot caching allows it, else the text
	 * unpacked from assets.zip (where loadAssets doubled its quotes), else null.
	 */
	public String getCachedXml(String name) {
		String data = null;
		try {
			// The flags gate only the database lookup; the asset fallback below applies either
			// way.
			if (MANAGER.plistCaching || MANAGER.hotCaching)
				data = loadData(name);
		} catch (Exception e) {
			MANAGER.log("getCachedXml " + e.toString());
		}
		if (data == null && assetFiles != null && assetFiles.get(name) != null)
			data = MANAGER.replaceStr((String) assetFiles.get(name), "''", "'");
		return data;
	}

	/**
	 * Java-serializes the table into IMAGEHOLDER, which shares its key space with images, so every
	 * value must be serializable. insert does not overwrite, so an existing key keeps its old
	 * data. Failures are silent.
	 */
	protected final void saveObject(String key, Hashtable object) {

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			byte[] bytes = baos.toByteArray();
			ContentValues cv = new ContentValues();
			cv.put("KEYNAME", key);
			cv.put("DATA", bytes);
			database.insert("IMAGEHOLDER", null, cv);

			MANAGER.log("SAVE:" + key);
		} catch (Exception e) {

		}

	}

	/**
	 * replace overwrites any earlier entry under the key. The decoded bitmap is returned, or null
	 * when BitmapFactory cannot decode the bytes, though they are stored anyway.
	 */
	protected final Bitmap saveBitmap(String key, byte[] bData) {

		ContentValues cv = new ContentValues();
		cv.put("KEYNAME", key);
		cv.put("DATA", bData);
		database.replace("IMAGEHOLDER", null, cv);

		return BitmapFactory.decodeStream(new ByteArrayInputStream(bData));

	}

	/**
	 * Returns null when the key is absent or the query or decoding fails.
	 */
	protected final Bitmap loadBitmap(String key) {
		try {
			Cursor c = database.query("IMAGEHOLDER", "KEYNAME,DATA".split(","),
					"KEYNAME=?", key.split(","), null, null, null);

			if (c.moveToNext()) {
				byte[] bData = c.getBlob(1);
				c.close();

				return BitmapFactory.decodeStream(new ByteArrayInputStream(bData));
			} else {
				c.close();
				return null;
			}

		} catch (Exception e) {
			MANAGER.log("selectImageHolder exception:" + e.toString());
		}
		return null;

	}

	/**
	 * Reverses saveObject; a missing key, or a failed read or cast, returns null.
	 */
	protected final Hashtable loadObject(String key) {

		Hashtable object = null;
		try {
			Cursor c = database.query("IMAGEHOLDER", "KEYNAME,DATA".split(","),
					"KEYNAME=?", key.split(","), null, null, null);
			if (c.moveToNext()) {

				byte[] stBlob = c.getBlob(1);
				c.close();
				ByteArrayInputStream bais = new ByteArrayInputStream(stBlob);
				ObjectInputStream ois = new ObjectInputStream(bais);
				object = (Hashtable) ois.readObject();
				MANAGER.log("READ:" + key);

			} else {
				c.close();
				return null;
			}
			return object;
		} catch (Exception e) {
			MANAGER.log("selectImageHolder exception:" + e.toString());
		}

		return null;
	}

	/**
	 * Needs an open database, else it logs and returns null. A row with a non-null PLIST returns
	 * that text, a row with a null PLIST falls back to assetFiles, and a missing row returns null
	 * with no asset fallback; getCachedXml adds that fallback.
	 */
	protected final String loadData(String location) {

		String data = null;

		if (database != null) {

			Cursor cursor = database
					.query("DATAHOLDER", "KEYNAME,PLIST".split(","),
							"KEYNAME=?", location.split(","), null, null, null);

			if (cursor != null) {
				if (cursor.moveToNext()) {
					data = cursor.getString(1);
					cursor.close();
					if (data != null)
						return data;
					else {
						// fall back to the unpacked asset files
						if (assetFiles != null) {
							data = (String) assetFiles.get(location);
							return data;
						}
					}

				} else {
					cursor.close();
					return null;
				}
			} else {
				MANAGER.log("CURSOR FOR " + location + " FAIL");

			}
		} else {
			MANAGER.log("DB NOT OPENED " + database);
		}
		return null;

	}

}
