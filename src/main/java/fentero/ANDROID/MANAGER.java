/*
 * A static hub shared by every page. Its fields hold device metrics, navigation and animation
 * defaults, debug and licence state, and the current delegate and activity stack, and the helpers
 * read them. The plist getters are tolerant: they accept numbers, numeric strings, arrays or
 * Vectors and return null or a default rather than throw. Virtual coordinates become pixels by
 * multiplying by deviceWidth/vWidth and deviceHeight/vHeight. context() picks the delegate, then
 * the top activity, then the application context, so setAppDelegate or pushSubActivity must run
 * before drawables, assets or fonts load.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;
import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.maps.MapView;

/**
 * App-wide settings and static helpers: plist accessors, scaling between the 320x480 virtual
 * screen and device pixels, plist loading, drawables, the activity stack, the debug client and
 * the licence helpers. Never instantiated.
 */
public class MANAGER {

	// services and app data
	public static SensorManager mSensorManager;
	/**
	 * Like mSensorManager, these are filled once by attach from the first context that reaches it
	 * and then kept.
	 */
	public static PowerManager mPowerManager;
	public static WindowManager mWindowManager;
	public static Display mDisplay;
	public static DBAdapter dbAdapter;
	public static Hashtable gStyle = new Hashtable();
	/**
	 * DELEGATE reads its "rootData" entry for the debug ports.
	 */
	public static Hashtable gData = new Hashtable();
	/**
	 * Maps a requested name to the location really loaded and is read by resolveNewPath, which
	 * ignores a value that is not a String.
	 */
	public static Hashtable map = new Hashtable();
	/**
	 * Set once from Settings.Secure.ANDROID_ID by setAppDelegate.
	 */
	public static String UUID;
	public static String targetDevice;

	// flags
	public static boolean plistCaching = false;
	public static boolean hotCaching = true;
	public static boolean controllerCaching = false;
	public static boolean RESIZE_IMAGE = false;
	public static boolean listMemManager = false;
	public static float listLockTime = 0.5f;
	public static float buttonLockTime = 0.5f;
	public static boolean saveParameterAtActionTime = false;
	public static boolean applySubactionAtActionTime = true;
	public static int versionNum = 1;
	public static String progressTitle;
	public static String progressMessage;
	public static float defaultFontSize = 17;
	public static boolean isPortrait = true;
	public static String mapKey;
	public static MapView mapView;
	public static boolean useVirtualActivity = true;

	// navigation chrome
	public static boolean navigationBarShown = false;
	public static boolean backButtonShown = false;
	public static boolean promptShown = false;
	public static String navigationTitle;
	public static int navigationBarHeight = 44;
	public static int promptHeight = 30;
	public static float titleFontSize = 20;
	public static double backButtonFontSize = 13;
	public static int backButtonTextColor = Color.BLACK;
	public static String backButtonBackground = "barbutton.xml";
	public static String backButtonDefaultText = "Back";
	public static String backButtonMargin;
	public static String navigationBackground;
	/**
	 * Colours as "r,g,b,a" with parts from 0 to 1, the form getColor(String) reads.
	 */
	public static String contentBgColor = "1,1,1,1";
	public static String frameBgColor = "0,0,0,1";
	public static String innerFrameBgColor = "1,1,1,1";
	public static Handler goBackHandler;

	// animation: -1 means the built-in animations
	public static int pushLeftIn = -1;
	public static int pushLeftOut = -1;
	public static int pushRightIn = -1;
	public static int pushRightOut = -1;
	public static long activityDuration = 300;
	public static long inFromBottomDuration = 300;
	public static long outToTopDuration = 300;
	public static long inFromTopDuration = 300;
	public static long outToBottomDuration = 300;

	// virtual screen and device (portrait pixels)
	public static int vWidth = 320;
	public static int vHeight = 480;
	/**
	 * Read from the system display while the class loads, which gives 0 when there is no display
	 * yet. rx and ry read it again on first use, and DELEGATE.onCreate overwrites both.
	 */
	public static int deviceWidth = screen(false);
	public static int deviceHeight = screen(true);
	/**
	 * The status bar height in pixels, set by DELEGATE; 0 when the platform has none.
	 */
	public static int deviceHeightGap = 0;

	// debug client: debugServer is the designer's address, reached on debugPort
	public static int debug = 0;
	/**
	 * Set from each message connectDebugServerHandler receives; post sends nothing when given a
	 * null server.
	 */
	public static String debugServer;
	public static int debugPort = 8888;
	// the port this device serves the designer on (0: any free port, stored here once bound)
	public static int serverPort = 8889;
	/**
	 * Non-null only between startDebugServer and stopDebugServer; closing it ends the accept loop.
	 */
	private static ServerSocket debugListener;
	public static Vector actionInfo = new Vector();
	/**
	 * Maps a plist name to its text; loadPlist fills it only in debug mode 10000.
	 */
	public static Hashtable plistInfo = new Hashtable();
	public static Handler activityDelegateHandler;
	public static Handler connectDebugServerHandler;

	// licence
	public static boolean licensed = false;
	public static String password;
	public static int trialDays = 30;

	/**
	 * context() checks it first, and popSubActivity clears it when the delegate leaves the stack.
	 */
	private static DELEGATE appDelegate;
	private static Context appContext;
	/**
	 * Activities in the order pushSubActivity received them; the top is the current one.
	 */
	private static Stack activityStack = new Stack();
	/**
	 * AddCache replaces the entry when the key is already present.
	 */
	private static Hashtable controllerCache = new Hashtable();
	/**
	 * Typefaces by asset name. A load that fails is not stored, so it is tried again next time.
	 */
	private static Hashtable fonts = new Hashtable();
	/**
	 * Kept in insertion order without duplicates; xmlPathsDigest copies it out.
	 */
	private static Vector usedPaths = new Vector();
	private static LOGWRITER logWriter = new LOGWRITER("fentero", LOGWRITER.DEBUG,
			new PrintWriter(System.out, true));

	// ---------------------------------------------------------------- plist accessors

	public static Object getProp(Hashtable h, String key) {
		// A null table or key gives null rather than throwing, which every getter below relies on.
		return (h == null || key == null) ? null : h.get(key);
	}

	/** key, or alias when key is missing */
	public static Object getProp(Hashtable h, String key, String alias) {
		Object v = getProp(h, key);
		return v != null ? v : getProp(h, alias);
	}

	public static String getStr(Hashtable h, String key) {
		Object v = getProp(h, key);
		// Any value is turned into text, so a Double 2 gives "2.0".
		return v == null ? null : v.toString();
	}

	public static String getStr(Hashtable h, String key, String def) {
		String v = getStr(h, key);
		return v == null ? def : v;
	}

	public static int getInt(Hashtable h, String key, int def) {
		Double v = getDouble(h, key);
		// Truncates toward zero, so "3.7" gives 3 and "-3.7" gives -3; a non-numeric value gives
		// def.
		return v == null ? def : v.intValue();
	}

	public static boolean getBool(Hashtable h, String key, boolean def) {
		Object v = getProp(h, key);
		if (v instanceof Boolean) return ((Boolean) v).booleanValue();
		if (v == null) return def;
		String s = v.toString().trim();
		// The words match in any case, so "yes" is true and "No" false; any other text, such as
		// "2", gives def.
		if (s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || s.equals("1")) return true;
		if (s.equalsIgnoreCase("NO") || s.equalsIgnoreCase("false") || s.equals("0")) return false;
		return def;
	}

	public static float getReal(Hashtable h, String key, double def) {
		Double v = getDouble(h, key);
		// The default goes through the same float narrowing as a stored value.
		return (float) (v == null ? def : v.doubleValue());
	}

	/** a number or numeric string as a Double, else null */
	public static Double getDouble(Hashtable h, String key) {
		Object v = getProp(h, key);
		if (v instanceof Number) return new Double(((Number) v).doubleValue());
		try {
			// Surrounding spaces are allowed, so " 4.5 " gives 4.5; text that does not parse gives
			// null.
			return v == null ? null : new Double(Double.parseDouble(v.toString().trim()));
		} catch (Exception e) {
			return null;
		}
	}

	public static Object[] getArray(Hashtable h, String key) {
		Object v = getProp(h, key);
		if (v instanceof Object[]) return (Object[]) v;
		// A Vector is copied into a new array, so writing to the result does not change the
		// Vector.
		if (v instanceof Vector) return ((Vector) v).toArray();
		return null;
	}

	public static Object[] getStrArray(Hashtable h, String key) {
		return getArray(h, key);
	}

	public static Hashtable getDict(Hashtable h, String key) {
		Object v = getProp(h, key);
		// Anything but a Hashtable, an array included, gives null.
		return v instanceof Hashtable ? (Hashtable) v : null;
	}

	public static Hashtable[] getDictArray(Hashtable h, String key) {
		Object[] a = getArray(h, key);
		if (a == null) return null;
		// Entries that are not dicts become null slots, so the indexes still match the source
		// array.
		Hashtable[] r = new Hashtable[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i] instanceof Hashtable ? (Hashtable) a[i] : null;
		return r;
	}

	/**
	 * Numbers from an Object[] or Vector of numbers or numeric strings, or from a string such as
	 * "{1,2}" or "1,2,3,4" (anything else is read through toString). Null when unparseable.
	 */
	private static double[] numbers(Object o) {
		if (o == null) return null;
		Object[] a;
		// An array or Vector is read element by element, and a lone Number becomes a one-element
		// list.
		if (o instanceof Object[]) a = (Object[]) o;
		else if (o instanceof Vector) a = ((Vector) o).toArray();
		else if (o instanceof Number) a = new Object[] { o };
		else {
			// Braces and all whitespace are removed first, so "{1, 2}" becomes "1,2" and
			// "{{10,20},{100,40}}" becomes four numbers.
			String s = o.toString().replaceAll("[{}\\s]", "");
			if (s.length() == 0) return null;
			// split drops trailing empty parts, so "1,2," gives two numbers. An empty middle part,
			// as in "1,,2", fails to parse.
			a = s.split(",");
		}
		double[] r = new double[a.length];
		try {
			for (int i = 0; i < a.length; i++)
				r[i] = a[i] instanceof Number ? ((Number) a[i]).doubleValue()
						: Double.parseDouble(a[i].toString().trim());
		} catch (Exception e) {
			// One bad element makes the whole result null, never a partial array.
			return null;
		}
		return r;
	}

	private static float[] floats(Object o) {
		double[] d = numbers(o);
		if (d == null) return null;
		float[] r = new float[d.length];
		for (int i = 0; i < d.length; i++) r[i] = (float) d[i];
		return r;
	}

	public static int[] getIntArray(Hashtable h, String key) {
		double[] d = numbers(getProp(h, key));
		if (d == null) return null;
		int[] r = new int[d.length];
		// Each value is truncated toward zero, so 2.9 gives 2.
		for (int i = 0; i < d.length; i++) r[i] = (int) d[i];
		return r;
	}

	public static float[] getFloatArray(Hashtable h, String key) {
		return floats(getProp(h, key));
	}

	public static double[] getRealArray(Hashtable h, String key) {
		return numbers(getProp(h, key));
	}

	/** "x,y" strings, points and arrays as float[] */
	public static float[] getRealArray(Object o) {
		return floats(o);
	}

	public static double[] getDoubleArrayProp(Hashtable h, String key) {
		return numbers(getProp(h, key));
	}

	public static Double[] getDoubleArray(Hashtable h, String key) {
		double[] d = numbers(getProp(h, key));
		if (d == null) return null;
		Double[] r = new Double[d.length];
		for (int i = 0; i < d.length; i++) r[i] = new Double(d[i]);
		return r;
	}

	/** virtual "x,y,w,h", or null */
	public static CGRect getCGRect(Hashtable h, String key) {
		float[] f = getFloatArray(h, key);
		// Fewer than four numbers give null, and extra numbers are ignored.
		return (f == null || f.length < 4) ? null : new CGRect(f[0], f[1], f[2], f[3]);
	}

	public static CGRect getRect(Hashtable h, String key) {
		return getCGRect(h, key);
	}

	public static CGPoint getPoint(Hashtable h, String key) {
		float[] f = getFloatArray(h, key);
		return (f == null || f.length < 2) ? null : new CGPoint(f[0], f[1]);
	}

	public static CGSize getSize(Hashtable h, String key) {
		float[] f = getFloatArray(h, key);
		return (f == null || f.length < 2) ? null : new CGSize(f[0], f[1]);
	}

	public static Object getBackground(Hashtable h) {
		return getProp(h, "backgroundimage", "bgimage");
	}

	// ---------------------------------------------------------------- colours

	/** "r,g,b[,a]" with 0-1 parts; -1 when null or unparseable */
	public static int getColor(String s) {
		return getColor(floats(s));
	}

	public static int getColor(float[] c) {
		// Fewer than three parts, or a string that does not parse, gives -1.
		if (c == null || c.length < 3) return -1;
		// Alpha defaults to 1. "1,0.5,0" gives argb(255, 255, 128, 0), since 0.5 * 255 = 127.5
		// rounds to 128.
		return Color.argb(part(c.length > 3 ? c[3] : 1), part(c[0]), part(c[1]), part(c[2]));
	}

	private static int part(float f) {
		// Out-of-range parts are clamped, so 1.2 gives 255 and -0.1 gives 0.
		return Math.max(0, Math.min(255, Math.round(f * 255)));
	}

	/** a colour string, numeric array or Integer; -1 when missing */
	public static int getColor(Hashtable h, String key) {
		Object v = getProp(h, key);
		// An Integer or Long is taken as an ARGB value already, not as a list of parts.
		if (v instanceof Integer || v instanceof Long) return ((Number) v).intValue();
		return getColor(floats(v));
	}

	public static int getColor(Hashtable h, String key, int def) {
		// def applies only when the key is missing; a value that is present but does not parse
		// still gives -1.
		return getProp(h, key) == null ? def : getColor(h, key);
	}

	/** a list of colours (gradient stops); one colour gives two equal stops */
	public static int[] getColorArray(Hashtable h, String key) {
		Object v = getProp(h, key);
		if (v instanceof String) {
			int c = getColor((String) v);
			return new int[] { c, c };
		}
		Object[] a = getArray(h, key);
		if (a == null) return null;
		int[] r = new int[a.length];
		// Each element may itself be a string or a numeric array; one that does not parse becomes
		// -1.
		for (int i = 0; i < a.length; i++) r[i] = getColor(floats(a[i]));
		return r;
	}

	// ---------------------------------------------------------------- classes

	/**
	 * Arrays match by a part of their class name ("Ljava" matches Object[]); other objects match
	 * when a class or interface up their hierarchy has the given simple or full name.
	 */
	public static boolean isKindOfClass(Object o, String name) {
		if (o == null || name == null) return false;
		Class c = o.getClass();
		// Array class names look like "[Ljava.lang.String;", so "Ljava" matches any array of a
		// java.* class and "String" matches String[].
		if (c.isArray()) return c.getName().indexOf(name) >= 0;
		// Walks up the superclasses and compares the interfaces each class declares directly; the
		// super-interfaces of those interfaces are not compared.
		for (; c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(name) || c.getName().equals(name)) return true;
			Class[] ifs = c.getInterfaces();
			for (int i = 0; i < ifs.length; i++)
				if (ifs[i].getSimpleName().equals(name) || ifs[i].getName().equals(name)) return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- scaling

	/** the display's portrait width or height in pixels, 0 when there is no display yet */
	private static int screen(boolean tall) {
		try {
			DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
			// Gives portrait order whatever the current rotation, so 1280x720 gives width 720 and
			// height 1280.
			return tall ? Math.max(m.widthPixels, m.heightPixels) : Math.min(m.widthPixels, m.heightPixels);
		} catch (Throwable t) {
			// Catching Throwable rather than Exception keeps class loading from failing when the
			// display is unavailable.
			return 0;
		}
	}

	private static float rx() {
		if (deviceWidth == 0) deviceWidth = screen(false);
		// A device 720 pixels wide gives 720 / 320 = 2.25 pixels per virtual unit.
		return deviceWidth / (float) vWidth;
	}

	private static float ry() {
		if (deviceHeight == 0) deviceHeight = screen(true);
		return deviceHeight / (float) vHeight;
	}

	/** MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through every scale and unscale */
	private static boolean keep(float v) {
		// The checks compare floats, so int callers keep -1 and -2 as well, and a virtual value of
		// exactly -1 or -2 is never scaled.
		return v == ViewGroup.LayoutParams.MATCH_PARENT || v == ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	public static int scaleX(int v) {
		// Rounded, so on a device 720 pixels wide 100 gives 225 and 3 gives round(6.75) = 7.
		return keep(v) ? v : Math.round(v * rx());
	}

	public static int scaleY(int v) {
		return keep(v) ? v : Math.round(v * ry());
	}

	public static float scaleX(float v) {
		return keep(v) ? v : v * rx();
	}

	public static float scaleY(float v) {
		return keep(v) ? v : v * ry();
	}

	public static float scaleXInt(float v) {
		// Same as scaleX(int) but returns the rounded value as a float.
		return keep(v) ? v : Math.round(v * rx());
	}

	public static float scaleYInt(float v) {
		return keep(v) ? v : Math.round(v * ry());
	}

	public static int scaleWidth(int v) {
		return scaleX(v);
	}

	public static int scaleHeight(int v) {
		return scaleY(v);
	}

	public static int toPixel(int v) {
		return scaleY(v);
	}

	public static int sx(int v) {
		return scaleX(v);
	}

	public static int sy(int v) {
		return scaleY(v);
	}

	public static float psx(float v) {
		return scaleXInt(v);
	}

	public static float psy(float v) {
		return scaleYInt(v);
	}

	/** pixels to virtual units */
	public static float PSX(float v) {
		// The inverse of scaleX without rounding: 225 pixels on a device 720 pixels wide give 100.
		return keep(v) ? v : v / rx();
	}

	public static float PSY(float v) {
		return keep(v) ? v : v / ry();
	}

	public static float unscaleX(int v) {
		return PSX(v);
	}

	public static float unscaleY(int v) {
		return PSY(v);
	}

	/** a virtual size as sp, so that the text is size*rx pixels high */
	public static float scaleFont(float size) {
		Context c = context();
		Resources r = c == null ? Resources.getSystem() : c.getResources();
		// With rx 2.25 and scaledDensity 2, size 17 becomes 19.125 sp, which the platform draws as
		// 38.25 pixels.
		return size * rx() / r.getDisplayMetrics().scaledDensity;
	}

	public static CGRect scaleRect(CGRect r) {
		if (r == null) return null;
		// Returns a new rect and leaves the given one unchanged.
		return new CGRect(scaleX(r.origin.x), scaleY(r.origin.y), scaleX(r.size.width), scaleY(r.size.height));
	}

	/** the view's frame in virtual units, from its layout params */
	public static CGRect getFrame(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// A view with no layout params yet gives an empty rect at 0,0.
		if (lp == null) return new CGRect();
		int x = 0, y = 0;
		// Only margin-based params give a position; other kinds leave x and y at 0.
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			x = ((ViewGroup.MarginLayoutParams) lp).leftMargin;
			y = ((ViewGroup.MarginLayoutParams) lp).topMargin;
		}
		// MATCH_PARENT and WRAP_CONTENT sizes come back as -1 and -2, not as virtual sizes.
		return new CGRect(unscaleX(x), unscaleY(y), unscaleX(lp.width), unscaleY(lp.height));
	}

	/** the view's laid-out frame in pixels */
	public static CGRect getRealFrame(View v) {
		return new CGRect(v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
	}

	/** pixels */
	public static void setFrame(View v, CGRect r) {
		setFrame(v, r.origin.x, r.origin.y, r.size.width, r.size.height);
	}

	/** pixels */
	public static void setFrame(View v, float x, float y, float w, float h) {
		// The casts truncate rather than round, so 22.5 becomes 22.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) w, (int) h);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The position is carried by the left and top margins against the parent's top-left
		// corner.
		lp.setMargins((int) x, (int) y, 0, 0);
		v.setLayoutParams(lp);
	}

	/** virtual units */
	public static void setPos(View v, float x, float y, int w, int h) {
		// On a 720x1280 device, (10, 20) maps to 22.5 and 53.3, which setFrame truncates to 22 and
		// 53; w and h arrive as rounded ints already.
		setFrame(v, scaleX(x), scaleY(y), scaleX(w), scaleY(h));
	}

	/** moves each component named in the layout's "order" to its dict (frame, effect) */
	public static void moveLayoutOrdered(XLayout view, Hashtable objects, Hashtable layout) {
		String order = getStr(layout, "order");
		if (!(view instanceof XAbsLayout) || objects == null || order == null) return;
		// Names are trimmed, so "a, b" works like "a,b".
		String[] names = order.split(",");
		for (int i = 0; i < names.length; i++) {
			Object o = objects.get(names[i].trim()), d = layout.get(names[i].trim());
			try {
				// Names without a dict in the layout are skipped.
				if (!(d instanceof Hashtable)) continue;
				// A PROTO and a plain View go to different moveView overloads; other objects are
				// ignored.
				if (o instanceof PROTO) ((XAbsLayout) view).moveView((PROTO) o, (Hashtable) d);
				else if (o instanceof View) ((XAbsLayout) view).moveView((View) o, (Hashtable) d);
			} catch (Exception e) {
				// A failure on one component is logged and the loop goes on with the next.
				log("moveLayoutOrdered " + names[i] + ":" + e);
			}
		}
	}

	/** moves each component to the virtual Double[4] "frame" recorded for it */
	public static void moveLayoutUnordered(XLayout view, Hashtable objects, Hashtable frames) {
		if (!(view instanceof XAbsLayout) || objects == null || frames == null) return;
		for (Enumeration e = frames.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object o = objects.get(key), f = getProp(getDict(frames, key.toString()), "frame");
			// A controller is moved through its view.
			if (o instanceof XController) o = ((XController) o).view;
			try {
				// The frame must be stored as a Double[]; a string or any other array form is
				// ignored.
				if (o instanceof View && f instanceof Double[]) ((XAbsLayout) view).moveView((View) o, (Double[]) f);
			} catch (Exception ex) {
				log("moveLayoutUnordered " + key + ":" + ex);
			}
		}
	}

	// ---------------------------------------------------------------- plists, files, assets

	/** the plist's root dict, or null when the name is null or nothing loads */
	public static Hashtable loadPlist(String name, boolean delCache) {
		if (name == null) return null;
		try {
			Hashtable h = new XMLPROP(name, delCache).getPlist();
			// In debug mode the source text is kept too, so the debug client can be sent exactly
			// what was loaded.
			if (debug == 10000 && h != null) {
				String xml = stringNamed(name);
				if (xml != null) plistInfo.put(name, xml);
			}
			return h;
		} catch (Exception e) {
			log("loadPlist " + name + ":" + e);
			return null;
		}
	}

	public static Hashtable parsePlistString(String s) {
		try {
			// The text is encoded as UTF-8 before parsing; a null or unparseable string gives
			// null.
			return new XMLPROP(new ByteArrayInputStream(s.getBytes("UTF-8"))).getPlist();
		} catch (Exception e) {
			log("parsePlistString " + e);
			return null;
		}
	}

	/** a whole plist document that XMLPROP reads back */
	public static String plistToXml(Hashtable h) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">");
		xmlValue(sb, h == null ? new Hashtable() : h);
		return sb.append("</plist>").toString();
	}

	private static void xmlValue(StringBuffer sb, Object v) {
		if (v instanceof Hashtable) {
			Hashtable h = (Hashtable) v;
			Vector keys = new Vector();
			// Keys listed in "order" come first, in that order and once each; names that are not
			// in the dict are dropped.
			String order = h.get("order") instanceof String ? (String) h.get("order") : "";
			String[] names = order.split(",");
			for (int i = 0; i < names.length; i++)
				if (!names[i].equals("order") && h.containsKey(names[i]) && !keys.contains(names[i])) keys.add(names[i]);
			// The remaining keys follow in the Hashtable's own enumeration order.
			for (Enumeration e = h.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				if (!k.equals("order") && !keys.contains(k)) keys.add(k);
			}
			// XMLPROP rebuilds "order" from the key sequence; any other order is written out
			String regen = "";
			for (int i = 0; i < keys.size(); i++) regen += keys.get(i) + ",";
			// Keys a and b with order "b,a," give regen "b,a,", so order is not written. An order
			// of just "b" differs and is written last as an ordinary key.
			if (h.containsKey("order") && !regen.equals(h.get("order"))) keys.add("order");
			sb.append("<dict>");
			for (int i = 0; i < keys.size(); i++) {
				sb.append("<key>").append(escape(keys.get(i).toString())).append("</key>");
				xmlValue(sb, h.get(keys.get(i)));
			}
			sb.append("</dict>");
		} else if (v instanceof Object[] || v instanceof Vector) {
			Object[] a = v instanceof Vector ? ((Vector) v).toArray() : (Object[]) v;
			sb.append("<array>");
			for (int i = 0; i < a.length; i++) xmlValue(sb, a[i]);
			sb.append("</array>");
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			// Short and Byte share the integer tag, and Long gets its own long tag.
			sb.append("<integer>").append(v).append("</integer>");
		} else if (v instanceof Long) {
			sb.append("<long>").append(v).append("</long>");
		} else if (v instanceof Double || v instanceof Float) {
			sb.append("<real>").append(v).append("</real>");
		} else if (v instanceof Boolean) {
			// Booleans are written as YES/NO strings, the same form parseJSON produces and getBool
			// reads.
			sb.append("<string>").append(((Boolean) v).booleanValue() ? "YES" : "NO").append("</string>");
		} else {
			// Any other object is written as its text; null becomes an empty string.
			sb.append("<string>").append(escape(v == null ? "" : v.toString())).append("</string>");
		}
	}

	private static String escape(String s) {
		// & is replaced first, so the & of the entities added after it is not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Integer and Long stay, other numbers become Double, booleans YES/NO, nulls are skipped */
	public static Hashtable parseJSON(JSONObject o) throws Exception {
		Hashtable h = new Hashtable();
		String order = "";
		for (Iterator it = o.keys(); it.hasNext();) {
			String k = (String) it.next();
			Object v = json(o.get(k));
			// Null and JSON null values are dropped and left out of the order.
			if (v == null) continue;
			h.put(k, v);
			order += k + ",";
		}
		// {"a":1,"b":null,"c":"x"} gives a=1, c="x" and order "a,c,"; an "order" key in the JSON
		// is kept as given.
		if (h.get("order") == null) h.put("order", order);
		return h;
	}

	public static Object[] parseJSONArray(JSONArray a) throws Exception {
		Vector r = new Vector();
		for (int i = 0; i < a.length(); i++) {
			Object v = json(a.get(i));
			// Nulls are dropped, so later elements move up: [1,null,2] gives [1,2].
			if (v != null) r.add(v);
		}
		return r.toArray();
	}

	private static Object json(Object v) throws Exception {
		if (v == null || v == JSONObject.NULL) return null;
		if (v instanceof JSONObject) return parseJSON((JSONObject) v);
		if (v instanceof JSONArray) return parseJSONArray((JSONArray) v);
		// JSON booleans become the YES/NO strings the plist code uses.
		if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? "YES" : "NO";
		if (v instanceof Integer || v instanceof Long) return v;
		// Other numbers, such as 1.5, become Double.
		if (v instanceof Number) return new Double(((Number) v).doubleValue());
		// Strings and anything else become their text.
		return v.toString();
	}

	/** an asset, with any leading '/' stripped, or null */
	public static InputStream getAssetStream(String name) {
		Context c = context();
		// Leading slashes are removed before opening, so "//img/a.png" opens "img/a.png". Without
		// a context nothing can be opened.
		if (name == null || c == null) return null;
		while (name.startsWith("/")) name = name.substring(1);
		try {
			// A missing asset throws, and that is turned into null.
			return c.getAssets().open(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** text of an asset, else a file, else the database, else null */
	public static String readFile(String name) {
		if (name == null) return null;
		try {
			InputStream in = getAssetStream(name);
			// A file is tried only when no asset of that name exists; the text is decoded as
			// UTF-8.
			if (in == null && new File(name).isFile()) in = new FileInputStream(name);
			if (in != null) return new String(readBytes(in), "UTF-8");
			// The database is tried last, and only when an adapter has been set.
			return dbAdapter == null ? null : dbAdapter.getCachedXml(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** the text of a plist or csv as it is loaded, for the debug client */
	public static String stringNamed(String name) {
		try {
			String s = dbAdapter == null ? null : dbAdapter.getCachedXml(name);
			if (s != null) return s;
			// Cached text wins over the network and the assets; otherwise the mapped alias is
			// read.
			String path = resolveNewPath(name, false);
			// A remote path is downloaded on the calling thread.
			if (path.startsWith("http://") || path.startsWith("https://"))
				return new String(downloadBytes(path), "UTF-8");
			return readFile(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** the location actually loaded: the page alias from map, else the name */
	public static String resolveNewPath(String name, boolean delCache) {
		Object alias = (map == null || name == null) ? null : map.get(name);
		// When map holds "home.plist" with a URL, that URL is returned; names not in map come back
		// unchanged.
		return alias instanceof String ? (String) alias : name;
	}

	/** the URL to post parameters to */
	public static String getNewPath(String url) {
		return resolveNewPath(url, false);
	}

	/** records a local file as used, for xmlPathsDigest; true means load it */
	public static boolean markLoaded(String name) {
		// Duplicates and null are not recorded, and the result is true in every case.
		if (name != null && !usedPaths.contains(name)) usedPaths.add(name);
		return true;
	}

	/** the recorded local files */
	public static void xmlPathsDigest(Vector out) {
		// Appends to out without clearing it.
		out.addAll(usedPaths);
	}

	/** an asset copied to the cache dir, opened read-only */
	public static ParcelFileDescriptor openAssetDescriptor(String path) throws FileNotFoundException {
		InputStream in = getAssetStream(path);
		if (in == null) throw new FileNotFoundException(path);
		try {
			// "/media/a.mp3" is copied to "media_a.mp3" in the cache directory, replacing any
			// earlier copy of that name.
			File f = new File(context().getCacheDir(), path.replaceAll("^/+", "").replace('/', '_'));
			FileOutputStream out = new FileOutputStream(f);
			copyStream(in, out);
			out.close();
			in.close();
			// The descriptor reads the cached copy, not the asset itself.
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			// Any I/O failure is reported as FileNotFoundException with the path, the only
			// exception the signature declares.
			throw new FileNotFoundException(path + ":" + e);
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Copies until read reports the end of the stream; neither stream is closed here.
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		// Closes the input it was given, so callers must not use it afterwards.
		in.close();
		return out.toByteArray();
	}

	public static byte[] downloadBytes(String url) throws Exception {
		// Blocks until the whole body has been read.
		return readBytes(new URL(url).openStream());
	}

	// ---------------------------------------------------------------- drawables and views

	/** an http image, a drawable resource, an asset, a file or a database image; else null */
	public static Drawable loadDrawable(String name) {
		if (name == null) return null;
		Context c = context();
		Resources res = c == null ? null : c.getResources();
		try {
			// Lookup order is URL, drawable resource, asset, file path, then database bitmap; the
			// first hit wins.
			if (name.startsWith("http://") || name.startsWith("https://")) {
				byte[] b = downloadBytes(name);
				Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
				return bm == null ? null : new BitmapDrawable(res, bm);
			}
			// getResourceIdOf gives -1 without a context, so res is used only when a context
			// exists.
			int id = getResourceIdOf(name);
			if (id > 0) return res.getDrawable(id);
			InputStream in = getAssetStream(name);
			if (in != null) {
				// The stream is closed once the drawable has been made.
				Drawable d = Drawable.createFromStream(in, name);
				in.close();
				return d;
			}
			if (new File(name).isFile()) return Drawable.createFromPath(name);
			// Reached only when no resource, asset or file matched.
			Bitmap bm = dbAdapter == null ? null : dbAdapter.loadBitmap(name);
			return bm == null ? null : new BitmapDrawable(res, bm);
		} catch (Exception e) {
			log("loadDrawable " + name + ":" + e);
			return null;
		}
	}

	/** decoded at the sample size that still covers w x h virtual units */
	public static Drawable loadSampledDrawable(String name, int w, int h) throws Exception {
		InputStream in = null;
		// For URLs the stream comes from the network, then assets and files are tried. Anything
		// else, such as a drawable resource, falls back to loadDrawable without sampling.
		if (name.startsWith("http://") || name.startsWith("https://")) in = new URL(name).openStream();
		if (in == null) in = getAssetStream(name);
		if (in == null && new File(name).isFile()) in = new FileInputStream(name);
		if (in == null) return loadDrawable(name);
		// The bytes are buffered so the decoder can mark and reset the stream, and w and h are
		// scaled to pixels first.
		Bitmap bm = decodeSampledBitmapFromStream(new ByteArrayInputStream(readBytes(in)), scaleX(w), scaleY(h));
		return bm == null ? null : new BitmapDrawable(context().getResources(), bm);
	}

	public static Bitmap decodeSampledBitmapFromStream(InputStream in, int w, int h) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The first pass reads only the image size, and reset rewinds for the real decode.
		in.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(in, null, o);
		in.reset();
		// Doubles while the next halving still covers the target. For a 1000x800 image and a
		// 300x200 target, 500x400 still fits, so s becomes 2; 250 is below 300, so it stays 2. A w
		// or h of 0 keeps 1.
		int s = 1;
		while (w > 0 && h > 0 && o.outWidth / (s * 2) >= w && o.outHeight / (s * 2) >= h) s *= 2;
		// Only powers of two are used.
		o.inSampleSize = s;
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(in, null, o);
	}

	/** the drawable resource named by a path's base name (".9.png", ".png", ".xml" dropped), or -1 */
	public static int getResourceIdOf(String path) {
		Context c = context();
		if (path == null || c == null) return -1;
		String base = path.substring(path.lastIndexOf('/') + 1);
		// "img/button.9.png" gives "button"; a name that starts with a dot keeps its full base.
		if (base.indexOf('.') > 0) base = base.substring(0, base.indexOf('.'));
		int id = c.getResources().getIdentifier(base, "drawable", c.getPackageName());
		// getIdentifier reports 0 for a missing name, which is turned into -1 here.
		return id == 0 ? -1 : id;
	}

	/** a system interpolator or animation */
	public static int getAndroidResourceID(String name) {
		int id = Resources.getSystem().getIdentifier(name, "interpolator", "android");
		// An interpolator of that name is preferred over an animation; 0 when neither exists.
		return id != 0 ? id : Resources.getSystem().getIdentifier(name, "anim", "android");
	}

	public static LayoutInflater getInflater() {
		return LayoutInflater.from(context());
	}

	public static Typeface getFontAsset(String name) {
		Typeface t = (Typeface) fonts.get(name);
		if (t == null) {
			try {
				// Leading slashes are removed, since assets are opened relative to the asset root.
				t = Typeface.createFromAsset(context().getAssets(), name.replaceAll("^/+", ""));
				fonts.put(name, t);
			} catch (Exception e) {
				log("getFontAsset " + name + ":" + e);
			}
		}
		return t;
	}

	/** pressed covers the pressed and focused states */
	public static StateListDrawable makeStateDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable s = new StateListDrawable();
		// pressed is used for both the pressed and the focused state.
		if (pressed != null) {
			s.addState(new int[] { android.R.attr.state_pressed }, pressed);
			s.addState(new int[] { android.R.attr.state_focused }, pressed);
		}
		// The empty state set matches any state and StateListDrawable takes the first match, so it
		// must be added last.
		if (normal != null) s.addState(new int[0], normal);
		return s;
	}

	public static StateListDrawable makeStateDrawableFromNames(String up, String down) {
		return makeStateDrawable(loadDrawable(up), loadDrawable(down));
	}

	/** a label styled by XController.createLabel; backgroundimage is taken from the same dict */
	public static XTextView createLabel(Context ctx, Hashtable desc) {
		XTextView label;
		try {
			// PROTO.createLabel applies the dict's styling; any failure falls back to a plain
			// XTextView.
			label = (XTextView) new PROTO(ctx).createLabel(null, ctx, desc, null);
		} catch (Exception e) {
			log("createLabel " + e);
			label = new XTextView(ctx);
		}
		// Only a String background image is applied; other values are ignored.
		Object bg = getProp(desc, "backgroundimage");
		if (bg instanceof String) label.setBackgroundDrawable(loadDrawable((String) bg));
		return label;
	}

	/** a view that shows the text */
	public static View _createInfo(Activity act, String text) {
		TextView t = new TextView(act);
		t.setText(text);
		return t;
	}

	/**
	 * Applies each dict of settings to the object of the same name: frame and effect through the
	 * layout, then hidden, text or title, textcolor, backgroundcolor, backgroundimage and alpha.
	 */
	public static void applyViewSettings(XAbsLayout layout, Hashtable objects, Hashtable settings) {
		if (objects == null || settings == null) return;
		for (Enumeration e = settings.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object o = objects.get(key), s = settings.get(key);
			// A controller is styled through its view, and entries whose object is missing or not
			// a View are skipped.
			if (o instanceof XController) o = ((XController) o).view;
			if (!(o instanceof View) || !(s instanceof Hashtable)) continue;
			View v = (View) o;
			Hashtable d = (Hashtable) s;
			try {
				// Position comes first, then the other properties. Each entry fails on its own
				// without stopping the rest.
				if (layout != null && (d.get("frame") != null || d.get("effect") != null)) layout.moveView(v, d);
				// INVISIBLE, not GONE, so a hidden view keeps its space in the layout.
				if (d.get("hidden") != null) v.setVisibility(getBool(d, "hidden", false) ? View.INVISIBLE : View.VISIBLE);
				Object text = getProp(d, "text", "title");
				if (text != null && v instanceof TextView) ((TextView) v).setText(text.toString());
				if (d.get("textcolor") != null && v instanceof TextView) ((TextView) v).setTextColor(getColor(d, "textcolor"));
				if (d.get("backgroundcolor") != null) v.setBackgroundColor(getColor(d, "backgroundcolor"));
				if (getProp(d, "backgroundimage") instanceof String) v.setBackgroundDrawable(loadDrawable(getStr(d, "backgroundimage")));
				// setAlpha gets 1 when the value does not parse.
				if (d.get("alpha") != null) v.setAlpha(getReal(d, "alpha", 1));
			} catch (Exception ex) {
				log("applyViewSettings " + key + ":" + ex);
			}
		}
	}

	// ---------------------------------------------------------------- activities and controllers

	private static Context context() {
		// Tries the delegate, then the top of the activity stack, then the application context;
		// null before any of them is set.
		if (appDelegate != null) return appDelegate;
		if (!activityStack.isEmpty()) return (Context) activityStack.peek();
		return appContext;
	}

	/** keeps the application context and the system services that layouts read */
	private static void attach(Context c) {
		if (c == null) return;
		// The application context is kept rather than the activity, so it outlives every activity.
		if (appContext == null) appContext = c.getApplicationContext();
		if (mSensorManager == null) mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		if (mPowerManager == null) mPowerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
		if (mWindowManager == null) mWindowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		// Each service is fetched only while it is still null, so the first context fixes them.
		if (mDisplay == null && mWindowManager != null) mDisplay = mWindowManager.getDefaultDisplay();
	}

	public static void setAppDelegate(DELEGATE d) {
		appDelegate = d;
		// Passing null clears the delegate and skips the rest.
		if (d == null) return;
		attach(d);
		// UUID and both handlers are made only once, and a later delegate reuses them.
		if (UUID == null) UUID = Settings.Secure.getString(d.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Both handlers run on the main looper, so messages sent from debug server threads are
		// handled on the UI thread.
		if (activityDelegateHandler == null) activityDelegateHandler = new Handler(Looper.getMainLooper()) {
			// a remote action from the debug client (the body in "return") runs on the top controller
			public void handleMessage(Message msg) {
				try {
					Hashtable action = parsePlistString((String) ((Hashtable) msg.obj).get("return"));
					// The top activity must be the DELEGATE. A sub-activity on top makes the cast
					// fail, and the failure is only logged.
					Activity act = getTopActivity();
					((DELEGATE) act).rootNavigator.getTopController().doAction(act, action);
				} catch (Exception e) {
					log("remote action:" + e);
				}
			}
		};
		if (connectDebugServerHandler == null) connectDebugServerHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Each message names the designer's address, and device info is posted to it at
				// once.
				debugServer = (String) msg.obj;
				postDeviceInfo(debugServer);
			}
		};
	}

	public static DELEGATE getAppDel() {
		return appDelegate;
	}

	public static void pushSubActivity(DunamisActivity a) {
		attach(a);
		// The pushed activity becomes what context() and getTopActivity return.
		activityStack.push(a);
	}

	/** the delegate is forgotten when it leaves the stack */
	public static DunamisActivity popSubActivity() {
		DunamisActivity a = activityStack.isEmpty() ? null : (DunamisActivity) activityStack.pop();
		// Popping the delegate forgets it, so context() moves on to the next activity or the
		// application context.
		if (a != null && a == appDelegate) appDelegate = null;
		return a;
	}

	/** the top of the activity stack, else the delegate */
	public static Activity getTopActivity() {
		// The stack wins over the delegate here, unlike context(), which prefers the delegate.
		if (!activityStack.isEmpty()) return (Activity) activityStack.peek();
		return appDelegate;
	}

	/** the controller of a controller class name, or of a page plist */
	public static XController createController(String cls, Activity act, Hashtable extra, Hashtable params)
			throws Exception {
		attach(act);
		// The database is opened here if no delegate has opened it yet.
		if (dbAdapter == null) dbAdapter = new DBAdapter(act, "android.db", null).openDatabase();
		boolean known;
		try {
			// "XLIST" names an XController class in this package and becomes "class"; "home.plist"
			// fails to load as a class and becomes "plist".
			known = XController.class.isAssignableFrom(Class.forName("fentero.ANDROID." + cls));
		} catch (Exception e) {
			known = false;
		}
		Hashtable config = new Hashtable();
		config.put(known ? "class" : "plist", cls);
		if (extra != null) config.put("extra", extra);
		// A PROTO made on act builds the controller from this config and params.
		return new PROTO(act).makeController(act, config, params);
	}

	public static XController GetCache(String key) {
		return key == null ? null : (XController) controllerCache.get(key);
	}

	public static void AddCache(String key, XController c) {
		// Null keys and null controllers are ignored.
		if (key != null && c != null) controllerCache.put(key, c);
	}

	/** outside virtual-activity mode: closes the top two activities, never the root */
	public static void gogoBack() {
		int n = activityStack.size();
		// With 3 activities, indexes 2 and 1 finish; with 2, only index 1 finishes; with 1, that
		// single activity finishes.
		if (n > 0) ((Activity) activityStack.get(n - 1)).finish();
		if (n > 2) ((Activity) activityStack.get(n - 2)).finish();
	}

	/** closes every activity and ends the process */
	public static void exit() {
		// Posted to the main looper, so activities are finished on the UI thread whichever thread
		// calls exit.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Object[] all = activityStack.toArray();
				// Finished from the top down; the array copy keeps the loop unaffected by later
				// stack changes.
				for (int i = all.length - 1; i >= 0; i--) ((Activity) all[i]).finish();
				if (appDelegate != null) appDelegate.finish();
				// The process is killed right after the finish calls.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	// ---------------------------------------------------------------- texts, numbers, dates

	public static void log(String s) {
		logWriter.log(s, LOGWRITER.DEBUG);
		// Written both to the log writer and to logcat; null is logged as "null".
		Log.d("fentero", String.valueOf(s));
	}

	public static void logToConsole(Object o) {
		// A dict is logged as plist XML, anything else as its text.
		log(o instanceof Hashtable ? plistToXml((Hashtable) o) : String.valueOf(o));
	}

	/** replaces every occurrence; a null source gives "" */
	public static String replaceStr(String src, String from, String to) {
		if (src == null) return "";
		// An empty from returns src unchanged, since String.replace with "" would insert to
		// between every character.
		if (from == null || from.length() == 0) return src;
		return src.replace(from, to == null ? "" : to);
	}

	public static String formatNumber(int n, String pattern) {
		// The pattern "000" formats 7 as "007".
		return new DecimalFormat(pattern).format(n);
	}

	/** trimmed; null, empty or bad gives 0 */
	public static int parseInt(String s) {
		try {
			// A value with a fraction falls back to parseFloat and is truncated, so "3.7" gives 3.
			// Null makes both parses fail and gives 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return (int) parseFloat(s);
		}
	}

	public static float parseFloat(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			// Null, empty or non-numeric text gives 0.
			return 0;
		}
	}

	public static String getStringFromDate(Date d, String fmt) {
		// Uses the default locale; a null date gives "".
		return d == null ? "" : new SimpleDateFormat(fmt).format(d);
	}

	public static Date getDateFromString(String s, String fmt) {
		try {
			return new SimpleDateFormat(fmt).parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** a cell reference such as "B12" */
	public static boolean isRange(String s) {
		// Exactly one capital letter, then digits: "B12" matches, while "AB1" and "b12" do not.
		return s != null && s.matches("[A-Z][0-9]+");
	}

	public static String keepHexDigits(String s) {
		// "0x1F-2a" gives "01F2a".
		return s == null ? "" : s.replaceAll("[^0-9A-Fa-f]", "");
	}

	/** "<post_params>k=v&...X=T</post_params>", values URL-encoded */
	public static String makeParameter(Hashtable h) throws Exception {
		// A null table still gives the trailing "X=T" pair, as "<post_params>X=T</post_params>".
		return "<post_params>" + (h == null ? "" : XController.buildQueryString(h, null)) + "X=T</post_params>";
	}

	// ---------------------------------------------------------------- debug client

	/**
	 * Serves the designer on port: every connection gets a WorkerThread whose requests all go to
	 * an HttpFileHandler.
	 */
	public static void startDebugServer(int port) {
		try {
			// Port 0 lets the system pick a free port.
			final ServerSocket listener = new ServerSocket(port);
			debugListener = listener;
			// The bound port replaces serverPort, which matters when 0 was asked for.
			serverPort = listener.getLocalPort();
			UriHttpRequestHandlerMapper handlers = new UriHttpRequestHandlerMapper();
			// The "*" pattern sends every request URI to the one handler.
			handlers.register("*", new HttpFileHandler(null));
			// Adds the Date, content and connection-control headers to every response.
			final HttpService service = new HttpService(HttpProcessorBuilder.create().add(new ResponseDate())
					.add(new ResponseContent()).add(new ResponseConnControl()).build(), handlers);
			new Thread() {
				public void run() {
					while (!listener.isClosed()) {
						try {
							// Each connection gets its own 8 KiB buffer.
							DefaultBHttpServerConnection conn = new DefaultBHttpServerConnection(8 * 1024);
							conn.bind(listener.accept());
							// One thread per connection keeps the accept loop free for the next
							// client.
							new WorkerThread(service, conn).start();
						} catch (Exception e) {
							// Closing the listener makes accept throw; that case is not logged,
							// and the loop ends.
							if (!listener.isClosed()) log("debug server:" + e);
						}
					}
				}
			}.start();
			log("debug server on port " + serverPort);
		} catch (Exception e) {
			// A port already in use lands here, and debugListener then keeps its previous value.
			log("debug server:" + e);
		}
	}

	public static void stopDebugServer() {
		try {
			// Close errors are ignored, and the field is cleared either way.
			if (debugListener != null) debugListener.close();
		} catch (Exception e) {
		}
		debugListener = null;
	}

	public static Hashtable headerToHashtable(Header[] headers) {
		Hashtable h = new Hashtable();
		// A header name that repeats keeps only its last value.
		for (int i = 0; headers != null && i < headers.length; i++)
			h.put(headers[i].getName(), headers[i].getValue());
		return h;
	}

	/** sends the text of a loaded plist or csv to the debug client */
	public static void postData(String server, String data, String name) {
		// Sent under the command "plist", with the name in the "action" header.
		post(server, "plist", name, data);
	}

	public static void postDeviceInfo(String server) {
		Hashtable info = new Hashtable();
		info.put("model", Build.MODEL);
		info.put("os", "android " + Build.VERSION.RELEASE);
		// Portrait pixel sizes from deviceWidth and deviceHeight.
		info.put("width", new Integer(deviceWidth));
		info.put("height", new Integer(deviceHeight));
		if (appDelegate != null && appDelegate.projectName != null) info.put("project", appDelegate.projectName);
		post(server, "deviceinfo", null, plistToXml(info));
	}

	public static void postStateInfo(String server, PROTO con) {
		Hashtable info = new Hashtable();
		if (con != null && con.plistUrl != null) info.put("plist", con.plistUrl);
		// Only values that exist are sent; with neither, an empty dict goes out.
		if (con != null && con.getCurrentRecord() != null) info.put("variables", con.getCurrentRecord());
		post(server, "stateinfo", null, plistToXml(info));
	}

	public static void postActionInfo(String server) {
		Hashtable info = new Hashtable();
		// All recorded actions are sent each time, and the vector is not cleared.
		info.put("actions", actionInfo.toArray());
		post(server, "actioninfo", null, plistToXml(info));
	}

	/** POSTs Base64 text to http://server:debugPort/command, named by the "action" header, off the UI thread */
	private static void post(final String server, final String command, final String name, final String text) {
		// Nothing is sent without a server or a text.
		if (server == null || text == null) return;
		new Thread() {
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("http://" + server + ":" + debugPort + "/" + command)
							.openConnection();
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
					if (name != null) c.setRequestProperty("action", name);
					OutputStream out = c.getOutputStream();
					// The body is the Base64 of the UTF-8 text, on one line.
					out.write(Base64.encode(text.getBytes("UTF-8"), Base64.NO_WRAP));
					out.close();
					// Reading the response code completes the exchange before the connection is
					// dropped; the code itself is not checked.
					c.getResponseCode();
					c.disconnect();
				} catch (Exception e) {
					log("post " + command + ":" + e);
				}
			}
		}.start();
	}

	// ---------------------------------------------------------------- licence

	public static String sha1Base64(String s) {
		try {
			// A SHA-1 digest is 20 bytes, which gives 28 Base64 characters; a null input fails and
			// gives null.
			return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The unlock code this build expects: the digest of the list's name, the project name and the
	 * packaged used-file list. Null without the list.
	 */
	public static String licenseKey(String listName, String unlockCode) {
		InputStream in = getAssetStream(listName);
		if (in == null) return null;
		try {
			String files = new String(readBytes(in), "UTF-8");
			// The digest covers the list name, then the project name, then the list's text, joined
			// without separators.
			return sha1Base64(listName + (appDelegate == null ? null : appDelegate.projectName) + files);
		} catch (Exception e) {
			return null;
		}
	}

	public static String todayDate() {
		// Locale.US keeps the digits ASCII whatever the device locale.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/** today plus the trial length */
	public static String expiryDate() {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so 30 days after the 15th lands in the next
		// month.
		c.add(Calendar.DAY_OF_MONTH, trialDays);
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
	}

	/** POSTs the options as a plist and reads the reply plist */
	public static Hashtable postToUrl(String url, Hashtable options) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		Writer w = new OutputStreamWriter(c.getOutputStream(), "UTF-8");
		// The options go out as a full plist document in UTF-8.
		w.write(plistToXml(options));
		w.close();
		// getInputStream throws for an error status, so the caller gets an IOException instead of
		// a reply.
		InputStream in = c.getInputStream();
		try {
			return new XMLPROP(in).getPlist();
		} finally {
			// The stream is closed and the connection dropped even when parsing fails.
			in.close();
			c.disconnect();
		}
	}
}
