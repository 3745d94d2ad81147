package fentero.ANDROID;

import fentero.Launch;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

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
		assertEquals("Ann Lee", ((TextView) find("name")).getText().toString());
		assertEquals("from Oslo", ((TextView) find("city")).getText().toString());
		assertEquals("Hello Ann Lee", top().title);
		assertEquals("src/test/resources/pages/form.plist", top().prompt);
	}

	@Test
	public void formTakesNewDataAndValuesFromEvents() {
		start("pages.plist");
		tap(find("toForm"));
		tap(find("renew"));
		assertEquals("Zed", ((TextView) find("name")).getText().toString());
		assertEquals("from Rome", ((TextView) find("city")).getText().toString());
		tap(find("rename"));
		assertEquals("Max", ((TextView) find("name")).getText().toString());
	}

	@Test
	public void listShowsRowsAndARowTapPassesItsRecord() {
		start("pages.plist");
		tap(find("toList"));
		XLIST list = (XLIST) top();
		assertEquals(3, list.items.length);
		idle();
		ExpandableListView rows = (ExpandableListView) list.listViews[0];
		assertTrue(rows.getChildCount() > 0);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		idle();
		assertEquals("Detail", top().title);
		assertEquals("Bob", ((TextView) find("who")).getText().toString());
	}

	@Test
	public void treeShowsSectionsWithHeadersAndIndexButtonsGoToASection() {
		start("pages.plist");
		tap(find("toTree"));
		XTREE tree = (XTREE) top();
		assertEquals(2, tree.listViews.length);
		assertEquals("B", ((TextView) ((ViewGroup) tree.sectionLayouts[1]).findViewWithTag("header")).getText().toString());
		View indexB = null;
		for (View v : delegate.getWindow().getDecorView().getTouchables())
			if (v instanceof XButton && "B".equals(((XButton) v).getText().toString()))
				indexB = v;
		tap(indexB);
		render();
		assertTrue(((View) tree.listViews[0].getParent().getParent().getParent()).getScrollY() > 0);
	}

	@Test
	public void webPageShowsItsHtmlWithVariablesAndOpensPageLinks() {
		start("pages.plist");
		tap(find("toWeb"));
		XWEB web = (XWEB) top();
		String html = shadowOf(web.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Hello Ann Lee</p>"));
		shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, "file:///android_asset/xform/src/test/resources/pages/form.plist");
		idle();
		assertEquals("Hello Ann Lee", top().title);
	}

	@Test
	public void mapShowsAMarkerPerRowAndATapOnOneRunsTheRowAction() {
		start("pages.plist");
		tap(find("toMap"));
		XMAP map = (XMAP) top();
		map.gotoPlace(59.9f, 10.7f, 0.5f, 0.5f);
		MapView mapView = null;
		for (View v : delegate.getWindow().getDecorView().getTouchables())
			if (v instanceof MapView)
				mapView = (MapView) v;
		ItemizedOverlay markers = (ItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(2, markers.size());
		Point at = mapView.getProjection().toPixels(new GeoPoint(59900000, 10700000), new Point());
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
		idle();
		assertEquals("Detail", top().title);
	}
}
