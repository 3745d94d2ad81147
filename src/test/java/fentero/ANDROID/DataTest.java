/*
 * Starts small projects built from the plist templates in DIR and checks the data paths that the
 * app reads and writes. The covered paths are the SQLite database, encrypted assets, remote
 * plists, the plist, XML and ASP.NET parsers, CSV sources, the content provider and the log.
 * generate and project write a project file under target/data whose home page and extra keys are
 * filled in by text replacement. serve runs a loopback HTTP server that records each request, so
 * the tests can assert exactly what the app posted. await repeatedly idles the main looper until
 * something the app loads in the background has arrived.
 */
package fentero.ANDROID;

import static org.junit.Assert.*;

import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.Launch;

/**
 * Plists, the app's SQLite database, CSV data, the content provider and logging, each from the
 * program's start on project plists in src/test/resources/projects/data.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest extends Launch {

	/**
	 * Relative to the working directory, so the tests expect to be run from the project root.
	 */
	static final String DIR = "src/test/resources/projects/data/";

	/**
	 * A copy of file in DIR, written to target/data/out with each pair's first string replaced by
	 * its second; its path.
	 */
	static String generate(String file, String out, String... pairs) throws Exception {
		// Each pair is replaced in turn across the whole text. A later pair therefore also sees
		// what an earlier pair inserted.
		String text = read(DIR + file);
		for (int i = 0; i < pairs.length; i += 2)
			text = text.replace(pairs[i], pairs[i + 1]);
		Path path = Paths.get("target/data/" + out);
		// Creates target/data on first use, so Files.write does not fail on a missing directory.
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes("UTF-8"));
		return path.toString();
	}

	/** a project plist whose home page is home in DIR, with the extra keys; the name for start() */
	static String project(String home, String extra) throws Exception {
		// Each home page gets its own output file, project-<home>, so tests with different homes
		// do not overwrite one another. HOME and EXTRA in the template become the home name and
		// the raw extra keys.
		return "../../../../" + generate("project.plist", "project-" + home, "HOME", home, "EXTRA", extra);
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	/**
	 * A server on this machine's loopback; it keeps each request as "path action-header body" and
	 * answers with reply(path).
	 */
	static HttpServer serve(List<String> requests, Function<String, String> reply) throws Exception {
		// Port 0 lets the system pick a free port, and url() reads the real one back. Binding to
		// loopback keeps the server off other interfaces.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// getFirst gives null when the request has no "action" header, so such requests are
			// recorded as "path null body", as the assertions expect.
			requests.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("action") + " "
					+ new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			// The reply is chosen by path, and its byte length is sent before the body, so the
			// response has a fixed length.
			byte[] body = reply.apply(ex.getRequestURI().getPath()).getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** idles until done holds, for at most about 15 s */
	static void await(BooleanSupplier done) {
		// Checks done before each idle and gives up after 40 idles without failing. Callers
		// therefore assert the same condition again afterwards.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
			idle();
	}

	/** the text of the named view, null while there is none */

	// ---------------------------------------------------------------- J27 SQLite

	@Test
	public void sqlCommandsRunOnTheDatabaseThatTheProjectSeeds() throws Exception {
		// The extra keys point the project's "database" at schema.plist, whose rows seed the
		// tables.
		start(project("dbhome.plist", "<key>database</key><string>" + DIR + "schema.plist</string>"));
		// The count reaches 3 only after onDidLoad reloads the page, so the test polls instead of
		// reading at once.
		await(() -> "3".equals(text("count")));
		// two rows from the "database" plist, one from executeSql, whose onDidLoad reloads the page
		assertEquals("3", text("count"));
		assertEquals("9", text("qty"));
		// selectlist hands its rows to the command's onDidLoad
		assertEquals("pear", text("last"));
		// localdb keeps a value in DATAHOLDER
		assertEquals("2", delegate.selectDataHolder("visits"));
	}

	@Test
	public void encryptedAssetsServePlistsOnceThePasswordIsSet() throws Exception {
		// One project file is started twice: first without a password, then with one, so only the
		// password differs between the two runs.
		String sealed = project("sealedhome.plist", "");
		start(sealed);
		assertEquals("", text("note"));
		// Closes the first run before the second start.
		finish();
		MANAGER.password = "fentero";
		try {
			start(sealed);
			assertEquals("Ann's notes", text("note"));
		} finally {
			// The password is static, so it is cleared in finally; otherwise later tests in the
			// same JVM would start with it set.
			MANAGER.password = null;
		}
	}

	// ---------------------------------------------------------------- J26 plists

	@Test
	public void pageMapNamesARemotePlistThatIsPostedWithParameters() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// The handler blocks on this latch. The reply therefore cannot arrive until the test has
		// seen the page built without it.
		CountDownLatch replied = new CountDownLatch(1);
		HttpServer server = serve(requests, path -> {
			try {
				// Waits at most 5 s. An interrupt is swallowed, and the reply goes out anyway.
				replied.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return "<plist><dict><key>answer</key><string>ripe</string></dict></plist>";
		});
		try {
			String map = generate("map.plist", "map.plist", "SERVER", url(server));
			start(project("maphome.plist", "<key>mapfile</key><string>" + map + "</string>"));
			// the page is up, and builds its components once the reply is in
			assertNull(find("answer"));
			// Releasing the latch lets the handler answer, and only then can the "answer"
			// component appear.
			replied.countDown();
			await(() -> "ripe".equals(text("answer")));
			assertEquals("ripe", text("answer"));
			// No "action" header was sent, so the recorded line reads "null" there. The body is
			// wrapped in post_params.
			assertTrue(requests.toString(), requests.get(0).startsWith("/fruit null <post_params>"));
			// The space in the value is form-encoded as "+". The body ends with X=T, which the app
			// appends after the parameters.
			assertTrue(requests.get(0), requests.get(0).contains("q=fig+tree&") && requests.get(0).endsWith("X=T</post_params>"));
			// a value with a query of its own sends its values as EUC-KR
			assertTrue(requests.get(0), requests.get(0).contains("back=list?who=%C7%D1&"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void plistValuesKeysAndTargets() throws Exception {
		// XMLPROP reads formats.plist straight from a stream, so this test needs no started app.
		Hashtable p = new XMLPROP(Files.newInputStream(Paths.get(DIR + "formats.plist"))).getPlist();
		assertEquals("fig", p.get("name"));
		// a key for another device is dropped, one for android is kept
		assertEquals("android", p.get("os"));
		// The value for "hex" comes back as Integer 31. 4294967296 is above Integer.MAX_VALUE
		// (2147483647), so "big" must come back as a Long.
		assertEquals(31, p.get("hex"));
		assertEquals(4294967296L, p.get("big"));
		assertEquals(0.5, p.get("ratio"));
		assertEquals("YES", p.get("flag"));
		Hashtable json = (Hashtable) p.get("json");
		assertEquals(1, json.get("a"));
		assertEquals("[YES, x]", Arrays.toString((Object[]) json.get("b")));
		Object[] list = (Object[]) p.get("list");
		assertEquals("[1, 2]", Arrays.toString((Object[]) list[0]));
		assertEquals(7, list[1]);
		assertEquals("v", ((Hashtable) list[2]).get("k"));
		// "order" lists the kept keys in document order, each followed by a comma. The dropped
		// device-specific key is not among them.
		assertEquals("name,os,hex,big,ratio,flag,json,list,", p.get("order"));
	}

	@Test
	public void xmlPathQueriesReadValuesAndAttributes() throws Exception {
		XMLPROP x = new XMLPROP(new ByteArrayInputStream("<list>\n <item id=\"1\">fig</item>\n <item>pear</item>\n</list>".getBytes("UTF-8")));
		// The text of every "item" under /list is joined with no separator: "fig" + "pear".
		assertEquals("figpear", x.getNodeValue("/list", "item"));
		assertEquals("[fig, pear]", java.util.Collections.list(x.getNodeValues("/list", "item")).toString());
		// text between the items and an item without the attribute give null
		x.setCurrentNode("/list");
		// There is one entry per child node of /list, whitespace text included: text, item id=1,
		// text, item, text. That gives five entries, with "1" only in the second.
		assertEquals("[null, 1, null, null, null]", java.util.Collections.list(x.getNodeAttributes("id")).toString());
		assertNull(x.getNodeAttribute("id"));
	}

	@Test
	public void saxPlistsKeepNestedArraysAndBooleansAndLoadRemoteOnes() throws Exception {
		// The nested array stays an Object[] inside an Object[], and <true/> becomes "YES".
		Hashtable p = new XMLPROP3(new ByteArrayInputStream(("<plist><dict><key>grid</key><array><array><string>a</string></array><string>b</string></array>"
				+ "<key>on</key><true/><key>name</key><string>fig</string><key>more</key><dict><key>k</key><string>v</string></dict></dict></plist>").getBytes("UTF-8"))).getPlist();
		Object[] grid = (Object[]) p.get("grid");
		assertEquals("[a]", Arrays.toString((Object[]) grid[0]));
		assertEquals("b", grid[1]);
		assertEquals("YES", p.get("on"));
		assertEquals("fig", p.get("name"));
		assertEquals("v", ((Hashtable) p.get("more")).get("k"));
		// posted values with a query of their own go as EUC-KR
		List<String> requests = new CopyOnWriteArrayList<>();
		HttpServer server = serve(requests, path -> "<plist><dict><key>answer</key><string>ripe</string></dict></plist>");
		try {
			// The Object[] holds name and value pairs, which are posted as the request body.
			assertEquals("ripe", new XMLPROP3(url(server) + "/fruit", new Object[] { "back", "list?who=한" }).getPlist().get("answer"));
			// Even with a single parameter, X=T is appended after it.
			assertEquals("/fruit null <post_params>back=list?who=%C7%D1&X=T</post_params>", requests.get(0));
		} finally {
			server.stop(0);
		}
		// an https address is fetched, not opened as a file
		CountDownLatch reached = new CountDownLatch(1);
		// A plain socket, not TLS. The test only needs to see that a connection arrives, so the
		// failed handshake that follows is ignored.
		try (java.net.ServerSocket tls = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					// Accepts one connection, closes it, and releases the latch.
					tls.accept().close();
					reached.countDown();
				} catch (Exception e) {
				}
			}).start();
			try {
				new XMLPROP3("https://127.0.0.1:" + tls.getLocalPort() + "/fruit.plist");
			} catch (Exception e) {
			}
			// A released latch shows that the https address caused a network connection within 5
			// s.
			assertTrue(reached.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void initProjectWithoutAnyStyleKeepsTheHomepageBackground() throws Exception {
		// Inserts a backgroundimage key just before the components key of card.plist.
		String home = generate("card.plist", "bghome.plist", "<key>components", "<key>backgroundimage</key><string>bg.png</string><key>components");
		// The template names its home with DIR in front of HOME. Replacing the whole string points
		// the project at the generated home under target/data.
		String plist = generate("project.plist", "project-bg.plist", "src/test/resources/projects/data/HOME", home, "EXTRA", "");
		// Starts some project first, so that delegate and MANAGER exist before initProject
		// re-reads the generated one.
		start(project("card.plist", ""));
		DBAdapter.initProject(plist, delegate);
		assertEquals("bg.png", MANAGER.gStyle.get("backgroundimage"));
	}

	@Test
	public void aspNetDatasetsBecomeNestedTables() throws Exception {
		String dataset = "<DataSet><diffgr:diffgram xmlns:diffgr=\"urn:d\"><NewDataSet>"
				+ "<Table><NAME>fig</NAME><TAG>a</TAG><TAG>b</TAG></Table><Table><NAME>pear</NAME></Table>"
				+ "</NewDataSet></diffgr:diffgram></DataSet>";
		// The diffgram wrapper is passed over, so NewDataSet sits at the top of the result.
		Hashtable set = (Hashtable) aspx(dataset).get("NewDataSet");
		Object[] tables = (Object[]) set.get("Table");
		assertEquals("fig", ((Hashtable) tables[0]).get("NAME"));
		// repeated elements are gathered, leaves as well as tables
		assertEquals("[a, b]", Arrays.toString((Object[]) ((Hashtable) tables[0]).get("TAG")));
		assertEquals("pear", ((Hashtable) tables[1]).get("NAME"));
		// a plain plist reply, and anything else as "value"
		assertEquals("y", aspx("<plist><dict><key>x</key><string>y</string></dict></plist>").get("x"));
		assertEquals("done", aspx("<string> done </string>").get("value"));
	}

	private static Hashtable aspx(String xml) throws Exception {
		return new XMLPROP(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getPlistFromAspx();
	}

	// ---------------------------------------------------------------- J30 CSV

	@Test
	public void csvSourceFillsAList() throws Exception {
		start(project("csvhome.plist", ""));
		// The list's items are filled in the background, so the test waits until the top page is
		// an XLIST with items set.
		await(() -> top() instanceof XLIST && ((XLIST) top()).items != null);
		Object[] items = ((XLIST) top()).items;
		// the range A2:B9 leaves out the header row
		assertEquals(3, items.length);
		assertEquals("apple", ((Hashtable) items[0]).get("A"));
		assertEquals("fig, dried", ((Hashtable) items[1]).get("A"));
		assertEquals("5", ((Hashtable) items[1]).get("B"));
		assertEquals("pear \"green\"", ((Hashtable) items[2]).get("A"));
	}

	@Test
	public void csvRowsRangesAndRemoteCsv() throws Exception {
		start(project("csvhome.plist", ""));
		// Four lines with 3, 3, 1 and 1 fields. Columns are named A, B, C by position, and a short
		// row gets only the keys it has.
		CVSPROP csv = new CVSPROP(new ByteArrayInputStream("a,b,c\nd,e,f\ng\nh".getBytes("UTF-8")));
		assertEquals("[{A=a, B=b, C=c}, {A=d, B=e, C=f}, {A=g}, {A=h}]", rows(csv.getPlist()));
		// a range names columns by letter and rows by number
		csv.setRange("B1:C2");
		// B1:C2 keeps columns B to C of rows 1 to 2.
		assertEquals("[{B=b, C=c}, {B=e, C=f}]", rows(csv.getPlist()));
		// a CSV posted for: its rows stay apart
		List<String> requests = new CopyOnWriteArrayList<>();
		HttpServer server = serve(requests, path -> "x,1\ny,2\n");
		try {
			Hashtable parameter = new Hashtable();
			parameter.put("q", "a");
			parameter.put("back", "list?who=한");
			// The parameters go in a Hashtable, and the reply's two lines become two rows.
			assertEquals("[{A=x, B=1}, {A=y, B=2}]", rows(new CVSPROP(url(server) + "/list.csv", parameter).getPlist()));
			// a value with a query of its own sends its values as EUC-KR
			assertEquals("/list.csv null <post_params>back=list?who=%C7%D1&q=a&X=T</post_params>", requests.get(0));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Copies each row into a TreeMap so its keys print in sorted order. The expected strings then
	 * do not depend on Hashtable order.
	 */
	private static String rows(Hashtable plist) {
		Vector rows = new Vector();
		for (Object row : (Object[]) plist.get("tabledata"))
			rows.add(new java.util.TreeMap((Hashtable) row));
		return rows.toString();
	}

	// ---------------------------------------------------------------- J32, J33

	@Test
	public void contentProviderOpensAnAsset() throws Exception {
		start(project("csvhome.plist", ""));
		// Reads home.plist through the app's content resolver, which shows the provider serves
		// assets by name.
		InputStream in = delegate.getContentResolver().openInputStream(Uri.parse("content://com.dunamis/home.plist"));
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		assertTrue(text, text.contains("An app described by plists"));
	}

	@Test
	public void logWritesThroughLogwriter() throws Exception {
		// logWriter is a private static field of MANAGER, so it is read by reflection, and
		// get(null) works because it is static.
		Field field = MANAGER.class.getDeclaredField("logWriter");
		field.setAccessible(true);
		LOGWRITER writer = (LOGWRITER) field.get(null);
		PrintWriter out = writer.getPrintWriter();
		StringWriter log = new StringWriter();
		// Autoflush is on, so each println reaches the StringWriter.
		writer.setPrintWriter(new PrintWriter(log, true));
		try {
			start(project("dbhome.plist", "<key>database</key><string>" + DIR + "schema.plist</string>"));
			Hashtable h = new Hashtable();
			h.put("k", "v");
			MANAGER.logToConsole(h);
		} finally {
			// Puts the original writer back even if the start fails, so later tests log as before.
			writer.setPrintWriter(out);
		}
		// the page's "Log" key and logToConsole's table
		assertTrue(log.toString(), log.toString().contains("[LOG]  debug: fentero: visits 2\n"));
		assertTrue(log.toString(), log.toString().contains("<dict><key>k</key><string>v</string></dict>"));
	}
}
