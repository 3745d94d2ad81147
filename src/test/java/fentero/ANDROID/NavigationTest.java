package fentero.ANDROID;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.Launch;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends Launch {

	private XNavigationController nav() {
		return delegate.rootNavigator;
	}

	@Test
	public void pushShowsTitleAndBackTitleAndTheBackKeyReturns() {
		start("pages.plist");
		tap(find("toForm"));
		assertEquals("Hello Ann Lee", nav().getTitle());
		assertEquals("Home", nav().backButton.getText().toString());
		assertEquals(View.VISIBLE, nav().backButton.getVisibility());
		delegate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("Home", top().title);
		assertEquals("Home", nav().getTitle());
	}

	@Test
	public void modalPageIsDismissedAndHandsItsValuesBack() {
		start("pages.plist");
		tap(find("toModal"));
		assertEquals("Hello Ann Lee", top().title);
		tap(find("close"));
		assertEquals("Home", top().title);
		assertEquals("picked Ann Lee", ((TextView) find("picked")).getText().toString());
	}

	@Test
	public void headerItemPushesAPageWithHiddenBarThatPopsToRoot() {
		start("pages.plist");
		tap(find("toForm"));
		tap(((XBarButtonItem) top().headerRight).getChildAt(0));
		assertEquals("Deeper", top().title);
		assertEquals(View.GONE, nav().navigationBar.getVisibility());
		tap(find("root"));
		assertEquals("Home", top().title);
		assertEquals(View.VISIBLE, nav().navigationBar.getVisibility());
	}

	@Test
	public void landscapeMovesComponentsToTheLandscapeLayoutAndBack() {
		start("pages.plist");
		tap(find("toForm"));
		View name = find("name");
		Configuration landscape = new Configuration(delegate.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		delegate.onConfigurationChanged(landscape);
		idle();
		assertEquals(MANAGER.scaleX(200), ((android.widget.RelativeLayout.LayoutParams) name.getLayoutParams()).leftMargin);
		Configuration portrait = new Configuration(landscape);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		delegate.onConfigurationChanged(portrait);
		idle();
		assertEquals(MANAGER.scaleX(10), ((android.widget.RelativeLayout.LayoutParams) name.getLayoutParams()).leftMargin);
	}
}
