/*
 * Tests the page kinds an app built from pages.plist can push: form, list, tree, web and map
 * pages. Each test starts the app, taps a button found by id to push a page, then inspects top,
 * its views, or Robolectric shadows of the web view, the location service and the activity. List
 * rows are changed through sendEvent with command tables built by event and row, and read back
 * with names. Map tests supply a GPS fix and touch events to the map view, then look at its
 * overlays.
 */
package fentero.ANDROID;

import fentero.Launch;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.Hashtable;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PagesTest extends Launch {

	@Test
	public void formShowsItsProviderRecordWithTitleAndPrompt() {
		start("pages.plist");
		tap(find("toForm"));
		assertTrue(top() instanceof XFORM);
		assertEquals("Ann Lee", text("name"));
		assertEquals("from Oslo", text("city"));
		assertEquals("loaded Ann Lee", text("status"));
		assertEquals("Hello Ann Lee", top().title);
		// prompt holds the path of the plist the page was opened from.
		assertEquals("src/test/resources/pages/form.plist", top().prompt);
		// localVariables names a plist file
		assertEquals("Oslo", top().lData.get("city"));
	}

	@Test
	public void formTakesNewDataAndValuesFromEvents() {
		start("pages.plist");
		tap(find("toForm"));
		// renew loads a new record into the same form, while rename sets a single value from the
		// event.
		tap(find("renew"));
		assertEquals("Zed", text("name"));
		assertEquals("from Rome", text("city"));
		tap(find("rename"));
		assertEquals("Max", text("name"));
	}

	@Test
	public void listShowsRowsAndARowTapPassesItsRecord() {
		start("pages.plist");
		tap(find("toList"));
		XLIST list = (XLIST) top();
		// The list starts with three rows, and the header button adds a fourth.
		assertEquals(3, list.items.length);
		assertEquals("Oslo", list.lData.get("city"));
		tap(((XBarButtonItem) list.headerRight).getChildAt(0));
		assertEquals(4, list.items.length);
		idle();
		// Rows exist only after idle has drawn them; clicking the second row opens the detail page
		// with that row's record.
		ExpandableListView rows = (ExpandableListView) list.listViews[0];
		assertTrue(rows.getChildCount() > 0);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		idle();
		assertEquals("Detail", top().title);
		assertEquals("Bob", text("who"));
	}

	private static Hashtable event(String command, Object... keysAndValues) {
		Hashtable e = new Hashtable();
		e.put("command", command);
		// Keys and values alternate after the command, so an odd number of them has no value for
		// the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			e.put(keysAndValues[i], keysAndValues[i + 1]);
		return e;
	}

	private static Hashtable row(String name) {
		Hashtable r = new Hashtable();
		r.put("name", name);
		return r;
	}

	private static String names(XLIST list) {
		String s = "";
		for (Object r : list.items)
			s += ((Hashtable) r).get("name") + (((Hashtable) r).get("age") != null ? "/" + ((Hashtable) r).get("age") : "") + " ";
		return s.trim();
	}

	@Test
	public void listCommandsAddUpdateDeleteAndPageRows() {
		start("pages.plist");
		tap(find("toList"));
		XLIST list = (XLIST) top();
		Hashtable extra = new Hashtable();
		extra.put("parameter", row("Dan"));
		// addNewRecord appends the parameter table of extra as a new row.
		list.sendEvent(event("addNewRecord", "extra", extra));
		assertEquals("Ann Bob Cid Dan", names(list));
		Hashtable age = new Hashtable();
		age.put("age", "30");
		// updateRows adds the record's keys to each row matching the conditions, here the row
		// named Bob, and keeps its name.
		list.sendEvent(event("updateRows", "conditions", "@name=Bob", "record", age));
		assertEquals("Ann Bob/30 Cid Dan", names(list));
		// deleteRows takes either a zero-based rowNum or conditions.
		list.sendEvent(event("deleteRows", "rowNum", 0));
		assertEquals("Bob/30 Cid Dan", names(list));
		list.sendEvent(event("deleteRows", "conditions", "@name=Cid"));
		assertEquals("Bob/30 Dan", names(list));
		((Hashtable) list.items[1]).put("rowSelected", "YES");
		list.sendEvent(event("deleteSelected"));
		assertEquals("Bob/30", names(list));
		Hashtable more = new Hashtable();
		more.put("tabledata", new Object[] { row("Eve"), row("Fay") });
		Hashtable provider = new Hashtable();
		provider.put("newData", more);
		// Bob/30 is the only row left and so the last one, which means the new page of Eve and Fay
		// replaces it.
		list.sendEvent(event("addNewData", "dataProvider", provider));
		idle();
		// a page of rows takes the place of the last row, the "more" row that asked for it
		assertEquals("Eve Fay", names(list));
	}

	@Test
	public void treeShowsSectionsWithHeadersAndIndexButtonsGoToASection() {
		start("pages.plist");
		tap(find("toTree"));
		XTREE tree = (XTREE) top();
		// Two sections give two list views; the index buttons are found among the touchable views
		// by their label.
		assertEquals(2, tree.listViews.length);
		assertEquals("Oslo", tree.lData.get("city"));
		assertNotNull(((View) tree.headerLeft).getParent());
		// Each section's header label is tagged header, and the section at index 1 is titled B.
		assertEquals("B", ((TextView) ((ViewGroup) tree.sectionLayouts[1]).findViewWithTag("header")).getText().toString());
		View indexB = null;
		for (View v : delegate.getWindow().getDecorView().getTouchables())
			if (v instanceof XButton && "B".equals(((XButton) v).getText().toString()))
				indexB = v;
		tap(indexB);
		// render lays out the views so the scroll can be measured; the view three parents above
		// the first list is the one scrolled to reach section B.
		render();
		assertTrue(((View) tree.listViews[0].getParent().getParent().getParent()).getScrollY() > 0);
	}

	@Test
	public void webPageShowsItsHtmlWithVariablesAndOpensPageLinks() {
		start("pages.plist");
		tap(find("toWeb"));
		XWEB web = (XWEB) top();
		// The HTML is loaded with loadDataWithBaseURL, with the page's variables already replaced.
		String html = shadowOf(web.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Hello Ann Lee</p>"));
		// the base URL is the page's address too
		assertEquals("file:///android_asset/src/test/resources/pages/", shadowOf(web.webView).getLastLoadDataWithBaseURL().historyUrl);
		// A link under xform/ in the asset URL opens that plist as a form page.
		shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, "file:///android_asset/xform/src/test/resources/pages/form.plist");
		idle();
		assertEquals("Hello Ann Lee", top().title);
	}

	@Test
	public void webLinksReachOtherAppsAndActionsAndScriptsReachThePage() throws Exception {
		start("pages.plist");
		tap(find("toWeb"));
		XWEB web = (XWEB) top();
		android.webkit.WebViewClient client = shadowOf(web.webView).getWebViewClient();
		// a number opens the dialer, which asks before it calls
		client.shouldOverrideUrlLoading(web.webView, "tel:5551234");
		assertEquals(Intent.ACTION_DIAL, shadowOf(delegate).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web.webView, "mailto:ann@example.org");
		// mailto starts a SENDTO activity, and openurl: passes the rest of the link to a VIEW
		// activity.
		assertEquals(Intent.ACTION_SENDTO, shadowOf(delegate).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web.webView, "openurl:http://example.org/news");
		Intent browse = shadowOf(delegate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.org/news", browse.getDataString());
		// A link under action/ runs the app action of that name with the query as its parameter,
		// here an alert saying hello Bo.
		client.shouldOverrideUrlLoading(web.webView, "file:///android_asset/action/greet?who=Bo");
		idle();
		assertEquals("hello Bo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// DM is the name the bridge is registered under; processAction takes an action written as
		// a plist dict in XML.
		Object bridge = shadowOf(web.webView).getJavascriptInterface("DM");
		java.lang.reflect.Method processAction = bridge.getClass().getMethod("processAction", String.class);
		processAction.invoke(bridge, "<dict><key>type</key><string>alert</string><key>msg</key><string>from js</string></dict>");
		idle();
		assertEquals("from js", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// a page from outside the app, reached by a link, is shown but runs no app action
		client.shouldOverrideUrlLoading(web.webView, "http://example.org/page.html");
		// Once an outside page is loaded, an action link is loaded as an ordinary URL and runs
		// nothing.
		client.shouldOverrideUrlLoading(web.webView, "http://example.org/action/greet?who=Cy");
		idle();
		assertEquals("http://example.org/action/greet?who=Cy", shadowOf(web.webView).getLastLoadedUrl());
		processAction.invoke(bridge, "<dict><key>type</key><string>alert</string><key>msg</key><string>from outside</string></dict>");
		idle();
		// The bridge call from the outside page shows no alert, so the latest one is still from
		// js.
		assertEquals("from js", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// reading an input ends even when the page gives no value
		Thread read = new Thread(() -> web.webView.getInputText("name"));
		// A daemon thread cannot keep the JVM running if the read never returns, and join waits at
		// most five seconds.
		read.setDaemon(true);
		read.start();
		read.join(5000);
		assertFalse(read.isAlive());
		web.sendEvent(event("javascript", "script", "show('a b')"));
		// The script is sent as an encoded javascript: URL, so it is decoded before the
		// comparison.
		assertEquals("javascript:show('a b')", android.net.Uri.decode(shadowOf(web.webView).getLastLoadedUrl()));
		// a view made with headers sends them with each link it follows
		Hashtable header = new Hashtable(), extra = new Hashtable(), map = new Hashtable();
		header.put("X-Token", "t1");
		extra.put("Header", header);
		map.put("extra", extra);
		// The Header entry of the extra table gives the headers this view sends.
		XWebView signed = new XWebView(delegate, web, map);
		shadowOf(signed).getWebViewClient().shouldOverrideUrlLoading(signed, "http://example.org/next.html");
		assertEquals("http://example.org/next.html", shadowOf(signed).getLastLoadedUrl());
		assertEquals("t1", shadowOf(signed).getLastAdditionalHttpHeaders().get("X-Token"));
	}

	@Test
	public void mapShowsAMarkerPerRowAndATapOnOneRunsTheRowAction() {
		start("pages.plist");
		tap(find("toMap"));
		XMAP map = (XMAP) top();
		// Centring the map on 59.9, 10.7 puts a marker at that point on screen.
		map.gotoPlace(59.9f, 10.7f, 0.5f, 0.5f);
		MapView mapView = null;
		for (View v : delegate.getWindow().getDecorView().getTouchables())
			if (v instanceof MapView)
				mapView = (MapView) v;
		ItemizedOverlay markers = (ItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(2, markers.size());
		// GeoPoint takes millionths of a degree, so 59.9 becomes 59900000.
		Point at = mapView.getProjection().toPixels(new GeoPoint(59900000, 10700000), new Point());
		long t = SystemClock.uptimeMillis();
		// A down and an up 40 ms later at the same point make a tap on the marker, which runs the
		// row's action and opens the detail page.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
		idle();
		assertEquals("Detail", top().title);
	}

	@Test
	public void mapMarksMyPlaceGoesToAPlaceAndALongPressMovesMyPlace() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.91);
		fix.setLongitude(10.75);
		// The last known GPS fix is what _gotoMyPlace marks as here.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		start("pages.plist");
		tap(find("toMap"));
		XMAP map = (XMAP) top();
		map.getTargetObject("self._gotoMyPlace", null);
		idle();
		MapView mapView = (MapView) ((ViewGroup) map.view).getChildAt(0);
		XMAP.LocationItemizedOverlay here = (XMAP.LocationItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals("here", here.createItem(0).getTitle());
		// 59.91 degrees is 59910000 in millionths.
		assertEquals(59910000, here.createItem(0).getPoint().getLatitudeE6());
		map.getTargetObject("self._gotoPlace(60,11,1,1)", null);
		Point centre = mapView.getProjection().toPixels(new GeoPoint(60000000, 11000000), new Point());
		// After _gotoPlace(60,11,1,1), that point lies at the map's horizontal centre, within 2
		// pixels.
		assertEquals(mapView.getWidth() / 2, centre.x, 2);
		// The point under pixel 40,60 is taken before the press, to be compared later with where
		// my place has moved.
		GeoPoint pressed = mapView.getProjection().fromPixels(40, 60);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
		// The real sleep and the move event after it hold the press past the long-press time, and
		// idleFor then runs the delayed work on the main looper.
		Thread.sleep(1400);
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_MOVE, 40, 60, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
		// The overlay is fetched again because the long press replaces it.
		here = (XMAP.LocationItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(pressed.getLatitudeE6(), here.createItem(0).getPoint().getLatitudeE6(), 2);
	}

	private void back() {
		// Sends a back key down to the activity and runs the queued work, as the system back
		// button would.
		delegate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void mapWithoutRowsSetsUpAndItsReleaseStopsUpdatesAndLeavesTheSharedMap() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		start("pages.plist");
		tap(find("toSpot"));
		XMAP map = (XMAP) top();
		assertEquals("Oslo", map.lData.get("city"));
		MapView mapView = (MapView) ((ViewGroup) map.view).getChildAt(0);
		// an empty marker overlay and the long-press detector
		assertEquals(2, mapView.getOverlays().size());
		// One location listener is registered while the page is shown.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		// the page's layout has no controller to run its touch action, so a tap on it passes
		long t = SystemClock.uptimeMillis();
		((XAbsLayout) map.view).onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		assertTrue(((XAbsLayout) map.view).onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 20, 0)));
		// a closed page is released at the next close, and leaves the shared map to the page opened after it
		back();
		tap(find("toSpot"));
		XMAP again = (XMAP) top();
		tap(((XBarButtonItem) again.headerRight).getChildAt(0));
		back();
		// After the second page's header action and a second back, one listener remains, not two,
		// and the reopened page still holds the same map view as the first.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		assertSame(mapView, ((ViewGroup) again.view).getChildAt(0));
	}
}
