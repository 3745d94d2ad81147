/*
 * Runs a project in debug mode, which makes the app start its own debug and publish server. A
 * loopback HTTP server stands in for the designer, and the device posts to it. call sends commands
 * to the app's server at MANAGER.serverPort. posted waits for the device's post for a command and
 * decodes its base64 body. MANAGER's debug state is static, so stopDebugging clears it after each
 * test.
 */
package fentero.ANDROID;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.Launch;

/**
 * The debug and publish server, started by a project in debug mode on a port of this machine,
 * and a designer on loopback that takes what the device posts.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugServerTest extends Launch {

	/**
	 * Requests the designer received, kept as "path action body"; a thread-safe list because the
	 * server's handler threads add to it.
	 */
	private final List<String> designed = new CopyOnWriteArrayList<>();
	private HttpServer designer;

	private void startDebugging() throws Exception {
		// The designer answers every request with an empty body.
		designer = DataTest.serve(designed, path -> "");
		// serverport 0 leaves the app's server port open to choice. debugport tells the device
		// where to post, here the designer's port.
		start(DataTest.project("debughome.plist", "<key>debug</key><integer>10000</integer><key>serverport</key><integer>0</integer>"
				+ "<key>debugport</key><integer>" + designer.getAddress().getPort() + "</integer>"));
	}

	@After
	public void stopDebugging() {
		if (designer != null)
			designer.stop(0);
		// Clears the static debug state so the next test starts with no server and no leftover
		// action or plist info.
		MANAGER.debug = 0;
		MANAGER.debugServer = null;
		MANAGER.actionInfo.clear();
		MANAGER.plistInfo.clear();
	}

	/** the server's answer to a GET (body null) or to a POST of the body, named by action */
	private static String call(String command, String action, byte[] body) throws Exception {
		// Goes to MANAGER.serverPort, so the app's server must have stored its port there before
		// any call.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MANAGER.serverPort + "/" + command).openConnection();
		if (action != null)
			c.setRequestProperty("action", action);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		// Reading the input stream is what sends the request. It throws on an error status,
		// failing the test.
		String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
		c.disconnect();
		return reply;
	}

	private static byte[] base64(String text) throws Exception {
		// Bodies sent to the server are base64 of the UTF-8 text.
		return Base64.getEncoder().encode(text.getBytes("UTF-8"));
	}

	/** what the device posted to the designer as command */
	private String posted(String command) throws Exception {
		// A recorded line is "/command action body". The search for a space starts at
		// command.length()+2, just past "/command ", so it finds the space after the action.
		// Everything after that space is the base64 body, decoded here.
		DataTest.await(() -> designed.stream().anyMatch(r -> r.startsWith("/" + command + " ")));
		for (String r : designed)
			if (r.startsWith("/" + command + " "))
				return new String(Base64.getDecoder().decode(r.substring(r.indexOf(' ', command.length() + 2) + 1)), "UTF-8");
		return null;
	}


	@Test
	public void serverAnswersTheDesignerOnLoopback() throws Exception {
		startDebugging();
		// A plain GET of the root reports the connection state.
		assertTrue(call("", null, null).contains("<key>_state_</key><string>CONNECTED</string>"));
		// a designer at this address connects; the device tells it what it is
		call("checkclient", "127.0.0.1", new byte[0]);
		assertTrue(posted("deviceinfo"), posted("deviceinfo").contains("<key>model</key>"));
		// any other command is an action for the top page
		call("action", null, base64("<plist><dict><key>type</key><string>event</string><key>command</key><string>setValues</string>"
				+ "<key>values</key><dict><key>self.note</key><string>remote</string></dict></dict></plist>"));
		DataTest.await(() -> text("note").equals("remote"));
		assertEquals("remote", text("note"));
		call("requestStateInfo", null, new byte[0]);
		assertTrue(posted("stateinfo"), posted("stateinfo").contains("debughome.plist"));
		assertTrue(posted("actioninfo"), posted("actioninfo").contains("setValues"));
		// "0" in the action header asks for the first recorded action's info.
		assertTrue(call("requestActionInfo", "0", new byte[0]).contains("<key>self.note</key><string>remote</string>"));
		// a plist the designer asks for, written out from the table the device reads
		Hashtable card = MANAGER.parsePlistString(call("requestPlist", DataTest.DIR + "card.plist", new byte[0]));
		Hashtable word = (Hashtable) ((Hashtable) card.get("components")).get("word");
		assertEquals("type,pos,bind,", word.get("order"));
		assertEquals("0,0,200,30", word.get("pos"));
		// and the device sends the designer each plist that it loads
		assertTrue(posted("plist"), posted("plist").contains("<key>word</key>"));
	}

	@Test
	public void publishedPlistsTextsAndImagesAreKeptAndUsed() throws Exception {
		startDebugging();
		call("publish", "board.plist", base64(DataTest.read(DataTest.DIR + "board.plist")));
		call("action", null, base64("<plist><dict><key>type</key><string>activity</string><key>plist</key><string>board.plist</string></dict></plist>"));
		// The activity action loads the published board.plist, so the test waits until it is the
		// top page.
		DataTest.await(() -> "board.plist".equals(top().plistUrl));
		assertEquals("Ann's board", text("title"));
		// the designer gets the published text back, as the device loaded it
		assertTrue(call("requestPlist", "board.plist", new byte[0]).contains("Ann's board"));
		call("upload", "note.txt", base64("it's here"));
		assertEquals("it's here", delegate.selectDataHolder("note.txt"));
		// an image sent again replaces the first
		call("imageup", "logo.png", png(4));
		call("imageup", "logo.png", png(8));
		// Sending 4 and then 8 and reading back width 8 shows the second upload replaced the
		// first.
		assertEquals(8, ((BitmapDrawable) MANAGER.loadDrawable("logo.png")).getBitmap().getWidth());
	}

	private static byte[] png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank square bitmap, size by size, compressed to PNG bytes.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void stopClosesTheApp() throws Exception {
		startDebugging();
		call("stop", null, new byte[0]);
		idle();
		// The "stop" command finishes the activity once queued work has run.
		assertTrue(delegate.isFinishing());
	}

	@Test
	public void withoutDebugModeNothingListens() throws Exception {
		int port;
		// Borrows a free port and closes it again, so nothing listens there unless the app opens
		// it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		start(DataTest.project("debughome.plist", "<key>serverport</key><integer>" + port + "</integer>"));
		// Points call() at that port.
		MANAGER.serverPort = port;
		try {
			// A ConnectException shows no server took the port. Any answer reaches fail.
			call("", null, null);
			fail("a server answered");
		} catch (ConnectException e) {
		}
	}
}
