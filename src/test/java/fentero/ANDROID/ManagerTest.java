/*
 * Tests the static helpers of MANAGER without opening a page: colours, typed getters over plist
 * tables, class-name matching, screen scaling and a round trip of a plist through XML. Tables come
 * from the plist helper, which parses XML with XMLPROP as the app does. Only the scaling test
 * changes MANAGER state, and it restores the device size afterwards.
 */
package fentero.ANDROID;

import static org.junit.Assert.*;

import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

	private static Hashtable plist(String xml) throws Exception {
		// Wraps the fragment in a plist element, so callers pass only the dict, and encodes it as
		// UTF-8 for XMLPROP.
		return new XMLPROP(new ByteArrayInputStream(("<plist>" + xml + "</plist>").getBytes("UTF-8"))).getPlist();
	}

	@Test
	public void coloursAreRgbaPartsFromZeroToOneAndMinusOneIsUnset() throws Exception {
		// Parts run from 0 to 1 in red, green, blue, alpha order, so 1,0,0,1 is opaque red.
		assertEquals(Color.argb(255, 255, 0, 0), MANAGER.getColor("1,0,0,1"));
		assertEquals(Color.argb(0, 255, 255, 255), MANAGER.getColor("1,1,1,0"));
		// Three parts give an opaque colour, and each 0.2 becomes 0.2 * 255 = 51.
		assertEquals(Color.argb(255, 51, 51, 51), MANAGER.getColor("0.2,0.2,0.2"));
		assertEquals(-1, MANAGER.getColor((String) null));
		// A null string and text that is not numbers both give -1.
		assertEquals(-1, MANAGER.getColor("red"));
		Hashtable style = plist("<dict><key>textcolor</key><string>0,0,1,1</string></dict>");
		assertEquals(Color.BLUE, MANAGER.getColor(style, "textcolor"));
		// A missing key also gives -1, unless a default is passed, as on the next line.
		assertEquals(-1, MANAGER.getColor(style, "backgroundcolor"));
		assertEquals(Color.GREEN, MANAGER.getColor(style, "backgroundcolor", Color.GREEN));
	}

	@Test
	public void gettersGiveTheDefaultForMissingKeysAndNullTables() throws Exception {
		Hashtable h = plist("<dict><key>n</key><integer>7</integer><key>r</key><real>2.5</real><key>b</key><string>YES</string>"
				+ "<key>s</key><string>12</string><key>a</key><array><integer>1</integer><string>2</string></array></dict>");
		assertEquals(7, MANAGER.getInt(h, "n", 0));
		// getInt parses a numeric string as well as an integer.
		assertEquals(12, MANAGER.getInt(h, "s", 0));
		assertEquals(3, MANAGER.getInt(h, "missing", 3));
		assertEquals(3, MANAGER.getInt(null, "n", 3));
		assertEquals(2.5f, MANAGER.getReal(h, "r", 0), 0);
		assertEquals(1.5f, MANAGER.getReal(null, "r", 1.5), 0);
		assertTrue(MANAGER.getBool(h, "b", false));
		assertTrue(MANAGER.getBool(h, "missing", true));
		assertNull(MANAGER.getProp(null, "n"));
		assertNull(MANAGER.getStr(h, "missing"));
		assertArrayEquals(new int[] { 1, 2 }, MANAGER.getIntArray(h, "a"));
		// A string in braces with spaces, as pos is often written, parses as well as an array
		// does.
		assertArrayEquals(new int[] { 10, 20, 30, 40 }, MANAGER.getIntArray(plist("<dict><key>pos</key><string>{10, 20, 30, 40}</string></dict>"), "pos"));
		assertNull(MANAGER.getIntArray(h, "missing"));
		// x,y,width,height fills origin first and then size.
		CGRect r = MANAGER.getCGRect(plist("<dict><key>pos</key><string>1,2,3,4</string></dict>"), "pos");
		assertEquals(2f, r.origin.y, 0);
		assertEquals(3f, r.size.width, 0);
		assertNull(MANAGER.getCGRect(h, "missing"));
	}

	@Test
	public void isKindOfClassWalksTheClassesAndMatchesArraysByName() {
		// Arrays are matched on their class name: for an XTREE array it contains XTREE, and for an
		// Object array it contains Ljava; a String is not an array, so Ljava does not match it.
		assertTrue(MANAGER.isKindOfClass(new XTREE[0], "XTREE"));
		assertTrue(MANAGER.isKindOfClass(new Object[0], "Ljava"));
		assertFalse(MANAGER.isKindOfClass("text", "Ljava"));
		assertTrue(MANAGER.isKindOfClass(new Hashtable(), "Hashtable"));
		assertFalse(MANAGER.isKindOfClass(null, "Hashtable"));
		// Other objects match the simple name of their class or of a superclass, so a Button is a
		// TextView and a View, but a TextView is not a Button.
		assertTrue(MANAGER.isKindOfClass(new android.widget.Button(org.robolectric.RuntimeEnvironment.getApplication()), "TextView"));
		assertTrue(MANAGER.isKindOfClass(new android.widget.Button(org.robolectric.RuntimeEnvironment.getApplication()), "View"));
		assertFalse(MANAGER.isKindOfClass(new android.widget.TextView(org.robolectric.RuntimeEnvironment.getApplication()), "Button"));
		// no substring match: XFlipViewAdapter is not a View
		assertFalse(MANAGER.isKindOfClass(new fentero.EXTENDED.XFlipViewAdapter(), "View"));
	}

	@Test
	public void scalingMapsTheVirtualScreenToPixelsAndKeepsMatchAndWrap() {
		// The device size is static, so it is saved here and restored in finally, which keeps
		// other tests unaffected.
		int w = MANAGER.deviceWidth, h = MANAGER.deviceHeight;
		try {
			MANAGER.deviceWidth = 640;
			MANAGER.deviceHeight = 1440;
			// With 640 by 1440 pixels, 100 virtual units become 200 across and 300 down, so the
			// virtual screen is 320 by 480.
			assertEquals(200, MANAGER.scaleX(100));
			assertEquals(300, MANAGER.scaleY(100));
			// -1 and -2, the layout values for match parent and wrap content, pass through without
			// scaling.
			assertEquals(-1, MANAGER.scaleX(-1));
			assertEquals(-2, MANAGER.scaleY(-2));
			// Unscaling reverses the map, so 100 pixels across are 50 units.
			assertEquals(50f, MANAGER.unscaleX(100), 0.01);
			assertEquals(-1f, MANAGER.unscaleY(-1), 0);
			assertEquals(50f, MANAGER.PSX(100), 0.01);
		} finally {
			MANAGER.deviceWidth = w;
			MANAGER.deviceHeight = h;
		}
	}

	@Test
	public void plistToXmlIsReadBackAsTheSameTable() throws Exception {
		Hashtable h = plist("<dict><key>name</key><string>a &lt;b&gt; &amp; c</string><key>n</key><integer>3</integer><key>l</key><long>9000000000</long>"
				+ "<key>r</key><real>1.5</real><key>list</key><array><dict><key>k</key><string>v</string></dict><string>x</string></array></dict>");
		// Writes the table as XML and parses it back, so escaping and value types must survive
		// both directions.
		Hashtable back = MANAGER.parsePlistString(MANAGER.plistToXml(h));
		assertEquals(h.get("name"), back.get("name"));
		// Value types are kept: 3 stays an Integer, 9000000000, past the int range, stays a Long,
		// and 1.5 stays a Double.
		assertEquals(3, back.get("n"));
		assertEquals(9000000000L, back.get("l"));
		assertEquals(1.5, back.get("r"));
		Object[] list = (Object[]) back.get("list");
		assertEquals("v", ((Hashtable) list[0]).get("k"));
		assertEquals("x", list[1]);
		assertEquals(h.get("order"), back.get("order"));
	}
}
