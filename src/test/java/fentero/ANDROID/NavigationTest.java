/*
 * Tests the root navigation controller of a started app: pushing pages, the back key, modal pages,
 * a header item that hides the bar, orientation changes and the activity indicator during a remote
 * load. Each test starts pages.plist and taps buttons found by id, and nav reaches the controller
 * through delegate. The remote-load test serves a page from a local HTTP server whose reply waits
 * on a latch, so the loading state can be checked before the data arrives.
 */
package fentero.ANDROID;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.Launch;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends Launch {

	private boolean indicatorShown() {
		// The indicator counts as shown while an XButton is among the direct children of the
		// navigator's root view.
		android.view.ViewGroup root = (android.view.ViewGroup) nav().view;
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof XButton)
				return true;
		return false;
	}

	private XNavigationController nav() {
		return delegate.rootNavigator;
	}

	@Test
	public void pushShowsTitleAndBackTitleAndTheBackKeyReturns() {
		start("pages.plist");
		tap(find("toForm"));
		assertEquals("Hello Ann Lee", nav().getTitle());
		// The back button shows the title of the page it returns to.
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
		// Closing the modal hands its record to the page beneath, whose picked label then shows
		// it.
		assertEquals("picked Ann Lee", text("picked"));
	}

	@Test
	public void headerItemPushesAPageWithHiddenBarThatPopsToRoot() {
		start("pages.plist");
		tap(find("toForm"));
		tap(((XBarButtonItem) top().headerRight).getChildAt(0));
		assertEquals("Deeper", top().title);
		// The pushed page hides the navigation bar, and going back to the root shows it again.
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
		// In landscape the name field takes its landscape x of 200 virtual units, and in portrait
		// it returns to x 10; both values are compared after scaling.
		assertEquals(MANAGER.scaleX(200), ((android.widget.RelativeLayout.LayoutParams) name.getLayoutParams()).leftMargin);
		Configuration portrait = new Configuration(landscape);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		delegate.onConfigurationChanged(portrait);
		idle();
		assertEquals(MANAGER.scaleX(10), ((android.widget.RelativeLayout.LayoutParams) name.getLayoutParams()).leftMargin);
	}

	@Test
	public void theActivityIndicatorShowsWhileARemotePageLoads() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is then read back into the page's
		// dataProvider url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				// The reply waits until the test counts the latch down, so the page stays loading
				// while the indicator is checked.
				release.await();
			} catch (InterruptedException e) {
			}
			byte[] body = "<plist><dict><key>name</key><string>Remote</string></dict></plist>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			File page = new File("target/remote.plist");
			Files.write(page.toPath(), ("<plist><dict><key>dataProvider</key><dict><key>url</key><string>http://127.0.0.1:"
					+ server.getAddress().getPort() + "/person.plist</string></dict><key>components</key><dict><key>name</key><dict>"
					+ "<key>type</key><string>label</string><key>pos</key><string>10,10,200,30</string><key>bind</key><string>name</string>"
					+ "</dict></dict></dict></plist>").getBytes("UTF-8"));
			start("pages.plist");
			Hashtable push = new Hashtable();
			push.put("type", "activity");
			push.put("plist", page.getPath());
			top().doAction(delegate, push);
			idle();
			assertTrue(indicatorShown());
			release.countDown();
			// The sleep gives the loader thread time to receive the reply, and idle then runs what
			// it posted to the main thread.
			Thread.sleep(300);
			idle();
			assertFalse(indicatorShown());
			assertEquals("Remote", text("name"));
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop(0);
		}
	}
}
