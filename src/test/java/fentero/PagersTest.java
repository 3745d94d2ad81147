/*
 * Tests the pagers of pagers.plist: a view flipper, view pagers of panels, of records and with no
 * pages, an infinite pager and a cover flow. Each test starts that page, acts through touch
 * events, fake drags, sendEvent with a gotoPage table, showNext or clicks, and then calls idle()
 * so queued handlers and animations run. Results are read from the current index, from the label
 * tagged echo (which the page's actions write to) and from MANAGER.gData.
 */
package fentero;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.XCoverFlow;
import fentero.ANDROID.XInfiniteViewPager;
import fentero.ANDROID.XViewFlipper;
import fentero.ANDROID.XViewPager;

@RunWith(RobolectricTestRunner.class)
public class PagersTest extends Launch {

	private String echo() {
		// Reads the view named echo, where onSelected and the actions in pagers.plist leave their
		// text.
		return text("echo");
	}

	private static Hashtable gotoPage(String page) {
		// Builds the raw Hashtable event that sendEvent takes. The page index is passed as a
		// string, as a plist value would be.
		Hashtable e = new Hashtable();
		e.put("command", "gotoPage");
		e.put("value", page);
		return e;
	}

	/** the text of the first label on a page */
	private static String shown(View page) {
		// Assumes the page is a ViewGroup whose first child is a TextView; any other page throws
		// ClassCastException.
		return ((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString();
	}

	@Test
	public void flipperSwipesAndGoesToPagesRunningTheirOnSelected() throws Exception {
		start("pagers.plist");
		XViewFlipper flip = (XViewFlipper) find("flip");
		assertEquals(2, flip.getChildCount());
		assertEquals("Flip 1", shown(flip.getCurrentView()));
		long now = SystemClock.uptimeMillis();
		// A press at x=250 and a release at x=50 within 50 ms makes a leftward swipe, which moves
		// the flipper to the next page.
		flip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 20, 0));
		flip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 20, 0));
		idle();
		assertEquals(1, flip.getCurrentIndex());
		// The text "flip 2" shows that the second page's onSelected ran after the swipe.
		assertEquals("flip 2", echo());
		// the last page has no next one
		flip.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, 250, 20, 0));
		flip.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 50, 20, 0));
		idle();
		assertEquals(1, flip.getCurrentIndex());
		// gotoPage changes the index at once, before any idle().
		flip.sendEvent(gotoPage("0"));
		assertEquals(0, flip.getCurrentIndex());
		// its onSelected runs once, though the swipe's out animation ends after it
		idle();
		assertEquals("1", MANAGER.gData.get("flips"));
	}

	@Test
	public void pagerOfPanelsRunsItsOnSelectedWithThePageNumber() throws Exception {
		start("pagers.plist");
		XViewPager pager = (XViewPager) find("pager");
		// The plist gives this pager two panels.
		assertEquals(2, pager.getCount());
		pager.sendEvent(gotoPage("1"));
		idle();
		assertEquals(1, pager.getCurrentItem());
		// The onSelected text ends in 1, the zero-based number of the page shown.
		assertEquals("page 1", echo());
		// the next page is counted from the one shown; there is none after the last
		pager.showNext();
		idle();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void pagerFromALayoutOrWithoutPagesLaysOutWithNoPages() {
		// Built straight from an empty attribute set, as inflation from a layout would build it.
		// The view must then measure at 300x70 with no page data at all.
		XViewPager inflated = new XViewPager(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		inflated.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(70, View.MeasureSpec.EXACTLY));
		assertEquals(0, inflated.getCount());
		// so does a page's pager with neither views nor viewDatas
		start("pagers.plist");
		assertEquals(0, ((XViewPager) find("empty")).getCount());
	}

	@Test
	public void pagerOfRecordsBuildsEachPageFromItsTemplate() throws Exception {
		start("pagers.plist");
		XViewPager cards = (XViewPager) find("cards");
		// The first page is built from the first record, so its view tagged who shows "Ann".
		assertEquals("Ann", ((TextView) cards.findViewWithTag("who")).getText().toString());
		cards.sendEvent(gotoPage("1"));
		idle();
		// The second record's page runs its template action with that record's name.
		assertEquals("card Bob", echo());
	}

	/** the label of the page in view after a swipe to the right */
	private String swipeRight(XInfiniteViewPager loop) {
		// Dragging right by 60% of the width passes the halfway point, so the pager settles on the
		// position before the current one.
		loop.beginFakeDrag();
		loop.fakeDragBy(loop.getWidth() * 0.6f);
		loop.endFakeDrag();
		// The new scroll position and child lefts are only settled after this layout pass.
		render();
		// The page in view is the child whose left edge equals the scroll offset. An empty string
		// means no child lined up.
		for (int i = 0; i < loop.getChildCount(); i++)
			if (loop.getChildAt(i).getLeft() == loop.getScrollX())
				return ((TextView) loop.getChildAt(i).findViewWithTag("t")).getText().toString();
		return "";
	}

	@Test
	public void infinitePagerGoesToPagesWithRoomToScrollBothWays() throws Exception {
		start("pagers.plist");
		XInfiniteViewPager loop = (XInfiniteViewPager) find("loop");
		assertEquals(3, loop.getCount());
		// The pager starts at position 300 with only 3 pages, leaving room to swipe both ways. 300
		// % 3 = 0 shows the first page.
		assertEquals(300, loop.getCurrentItem());
		// swiped right past the wrap, each position shows its page
		assertEquals("Loop 3", swipeRight(loop));
		assertEquals("Loop 2", swipeRight(loop));
		loop.sendEvent(gotoPage("2"));
		idle();
		// gotoPage 2 lands on position 302, whose remainder by 3 is 2.
		assertEquals(302, loop.getCurrentItem());
		// there is no next page after the last one shown
		loop.showNext();
		idle();
		assertEquals(302, loop.getCurrentItem());
	}

	@Test
	public void coverFlowRunsAnImagesActionOrTheGalleryActionWithTheImage() throws Exception {
		start("pagers.plist");
		XCoverFlow cover = (XCoverFlow) find("cover");
		assertEquals(3, cover.getCount());
		// the zoom has its own key, apart from the rotation
		assertEquals(-90, cover.getMaxZoom());
		// A click on the first image runs that image's own action, which writes "red".
		cover.performItemClick(cover.getChildAt(0), 0, 0);
		idle();
		assertEquals("red", echo());
		// Selecting the third image runs the gallery's action with that image, which writes
		// "selected brush".
		cover.setSelection(2);
		idle();
		assertEquals("selected brush", echo());
	}
}
