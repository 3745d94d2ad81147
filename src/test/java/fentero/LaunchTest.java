/*
 * Tests the launcher's first start, its trial expiry and its licence request, each by running the
 * app and checking what it shows, stores or sends. They use the inherited start, finish, idle,
 * top, text and delegate members. The expiry test edits the app's own SQLite database between two
 * starts. The licence test puts a local socket in place of the network through a JVM-wide
 * ProxySelector, reads the request and answers it by hand.
 */
package fentero;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.ANDROID.MANAGER;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Launch {

	@Test
	public void launcherShowsTheHomePageOfTheProjectInAssets() {
		// Null names no plist, so the home.plist and title checked below come from the project in
		// assets.
		start(null);
		// The first start shows no dialog at all, so a trial that has not run out must stay
		// silent.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("home.plist", top().plistUrl);
		assertEquals("fentero", top().title);
		assertEquals("An app described by plists", text("welcome"));
		// no unlock code was given: the licence check leaves the project unlicensed
		assertFalse(MANAGER.licensed);
	}

	@Test
	public void anExpiredTrialIsToldAtTheNextStart() {
		start(null);
		// The first start creates android.db and its SYSTEMIFO row. The update must come after it,
		// because OPEN_READWRITE without the create flag fails on a missing file.
		finish();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("android.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Backdating INSTALLDT in row 1 makes the trial look long expired. The handle is closed
		// again before the second start reads it.
		db.execSQL("UPDATE SYSTEMIFO SET INSTALLDT=? WHERE ROW=1", new Object[] { "20000101" });
		db.close();
		start(null);
		// After the second start, the latest dialog is the expiry notice, and it must still be on
		// screen.
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(expired);
		assertTrue(expired.isShowing());
		assertFalse(MANAGER.licensed);
	}

	@Test
	public void aStartWithoutACodeAsksTheLicenceServerAndARefusalEndsTheLauncher() throws Exception {
		// Port 0 takes any free port; the backlog is 1 and the socket listens on loopback only.
		// This one socket stands in for both the proxy and the licence server.
		ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		// Kept so the finally block can restore it, since the default selector is shared by the
		// whole JVM and would otherwise redirect later tests.
		ProxySelector before = ProxySelector.getDefault();
		// the licence server's host is reached through a proxy on this machine that refuses
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Every URI goes through the local socket as an HTTP proxy, so the request arrives
				// here whatever host the app names.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()));
			}
			public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) {
			}
		});
		try {
			start(null);
			// accept gives up with a SocketTimeoutException if no request comes within ten
			// seconds, which fails the test instead of hanging it.
			server.setSoTimeout(10000);
			String request;
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				StringBuilder sb = new StringBuilder();
				// Reads one byte at a time until the body's closing tag, so both the request line
				// and headers and the plist body end up in request.
				while (!sb.toString().contains("</plist>"))
					sb.append((char) in.read());
				request = sb.toString();
				OutputStream out = s.getOutputStream();
				String reply = "<plist><dict></dict></plist>";
				// The reply is ASCII, so its length in chars equals its length in bytes for
				// Content-Length. An empty dict is the refusal.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + reply.length() + "\r\n\r\n" + reply).getBytes());
				out.flush();
				// Holds the socket open a moment so the app can read the whole reply before the
				// try block closes it.
				Thread.sleep(300);
			}
			assertTrue(request.contains("MANAGEDATA2"));
			assertTrue(request.contains("<key>UNLOCKCODE</key><string></string>"));
			// Runs the main looper so the app handles the reply, which ends the activity.
			idle();
			assertTrue(delegate.isFinishing());
		} finally {
			ProxySelector.setDefault(before);
			server.close();
		}
	}
}
