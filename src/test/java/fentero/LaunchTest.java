package fentero;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.ANDROID.MANAGER;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Launch {

	@Test
	public void launcherShowsTheHomePageOfTheProjectInAssets() {
		start(null);
		assertEquals("home.plist", top().plistUrl);
		assertEquals("fentero", top().title);
		assertEquals("An app described by plists", ((TextView) find("welcome")).getText().toString());
		// no unlock code was given: the licence check leaves the project unlicensed
		assertFalse(MANAGER.licensed);
	}
}
