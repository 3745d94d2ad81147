/*
 * Each test builds a project around one page, lets the page make its adapters on start, then waits
 * or idles and reads view texts by tag. Remote adapters talk to a local HttpServer whose recorded
 * request lines are checked; device adapters are fed by Robolectric shadows for location, scanner
 * results, microphone and media player. The audio tests wait for the recording and playback to
 * end, then check the WAV header, the meters and the players' states, deleting the recorded files
 * afterwards.
 */
package fentero.ANDROID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import fentero.Launch;

/**
 * The data and device adapters and plug-ins, made and driven by pages from the program's start.
 * Robolectric's shadows stand in for the scanner app, the location provider and the media
 * classes; a server on loopback stands in for the remote data.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest extends Launch {

	/** the text of the named view, "" while there is none */

	// ---------------------------------------------------------------- J28 remote data adapters

	private List<String> remote(String page) throws Exception {
		// Server threads append while the test reads, so a copy-on-write list is used.
		List<String> requests = new CopyOnWriteArrayList<>();
		// /plist is answered with a plist; any other path gets a dataset whose one table row has
		// NAME fig.
		HttpServer server = DataTest.serve(requests, path -> path.equals("/plist")
				? "<plist><dict><key>answer</key><string>ripe</string></dict></plist>"
				: "<DataSet><diffgr:diffgram xmlns:diffgr=\"urn:d\"><NewDataSet><Table><NAME>fig</NAME></Table></NewDataSet></diffgr:diffgram></DataSet>");
		try {
			start(DataTest.project(page, "<key>server</key><string>" + DataTest.url(server) + "</string>"));
			// The reply arrives off the main thread, so the test waits until the reply field has
			// text.
			DataTest.await(() -> text("reply").length() > 0);
		} finally {
			// Stopped in finally so the server does not outlive a failed start.
			server.stop(0);
		}
		return requests;
	}

	@Test
	public void plistAdapterPostsItsParametersAndHandsThePlistReplyToThePage() throws Exception {
		List<String> requests = remote("plistadapter.plist");
		assertEquals("ripe", text("reply"));
		// A recorded request is path, a null field, then the body; the posted form has the space
		// in the name encoded as + and ends with X=T.
		assertTrue(requests.get(0), requests.get(0).matches("/plist null <post_params>.*name=fig\\+tree&.*X=T</post_params>"));
	}

	@Test
	public void aspxAdapterPostsAFormAndHandsTheDatasetToThePage() throws Exception {
		List<String> requests = remote("aspxadapter.plist");
		assertEquals("fig", text("reply"));
		// only plain values go into the form: not the plist's "order", not one with '@'
		assertEquals("[/aspx null name=fig+tree&]", requests.toString());
	}

	// ---------------------------------------------------------------- J29 device adapters, plug-ins

	private void device() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.25);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The fix is in place before start, so the adapters the page makes read it at once.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		start(DataTest.project("devicehome.plist", ""));
	}

	@Test
	public void systemInfoAnswersToday() throws Exception {
		device();
		assertEquals("" + Calendar.getInstance().get(Calendar.YEAR), text("today"));
	}

	@Test
	public void qrCodeAdapterStartsTheScannerAndPutsItsResultInTheField() throws Exception {
		device();
		// The page's QR adapter starts the scanner for a result while loading, so this is the
		// first started request.
		ShadowActivity.IntentForResult scan = shadowOf(delegate).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
		shadowOf(delegate).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		idle();
		assertEquals("4006381333931", text("code"));
		// The scanned code goes into the code field and also into an alert.
		assertEquals("Barcode Scanned 4006381333931", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void locationAdapterReportsTheFixInMicroDegrees() throws Exception {
		device();
		DataTest.await(() -> text("lon").length() > 0);
		// when it is made by the page, on currentLocation, and when a script makes it
		assertEquals("3.75E7", text("lat"));
		// Microdegrees: 127.25 × 10^6 = 1.2725E8 and 37.5 × 10^6 = 3.75E7, in Double.toString
		// form.
		assertEquals("1.2725E8", text("lon"));
		assertEquals("1.2725E8", text("far"));
		// a new fix: the button's onDidLoad reads it once currentLocation has run
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLongitude(2.35);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
		tap(find("locate"));
		// 2.35 × 10^6 stays below 10^7, so Double.toString writes it plainly as 2350000.0.
		assertEquals("2350000.0", text("lon"));
	}

	@Test
	public void locationAdaptersStopTheirUpdatesWhenFreed() throws Exception {
		device();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// the page's and the script's
		assertEquals(2, shadowOf(locations).getLocationUpdateListeners().size());
		// _remove on both adapters stops their updates, leaving no listeners.
		top().replaceVariables(null, "{@self.gps._remove}{@local._loadAdapter(XLocationAdapter)._remove}", true);
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
	}

	@Test
	public void pageViewAdapterShowsItsPagesAndGoesToOne() throws Exception {
		device();
		XViewPager pager = (XViewPager) ((XAdapter) top().objects.get("pages")).getView();
		assertSame(pager, find("pages"));
		assertEquals(2, pager.getAdapter().getCount());
		// The pager holds two pages and shows the second, index 1.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void flipViewAdapterShowsItsPanelsAndGoesToOne() throws Exception {
		device();
		ViewFlipper flipper = (ViewFlipper) find("flip");
		assertEquals(2, flipper.getChildCount());
		assertEquals(1, flipper.getDisplayedChild());
		assertSame(find("back"), top().objects.get("back"));
	}

	@Test
	public void pluginIsMadeByThePageAndTakesCommands() throws Exception {
		device();
		// made with its dict, placed, then given the page's command
		assertTrue(find("plug") instanceof TextView);
		assertEquals("stamped", text("plug"));
	}

	@Test
	public void dataAdapterTakesPlistText() throws Exception {
		device();
		((XAdapter) top().objects.get("store")).setData("<plist><dict><key>answer</key><string>kept</string></dict></plist>");
		idle();
		assertEquals("kept", text("stored"));
	}

	/** a plug-in that shows the "text" of its dict and of each command */
	public static class Stamp extends XPlugin {
		private TextView view;

		/**
		 * The TextView made here is what initWithDict and applyCommand write to and what getView
		 * returns.
		 */
		public Stamp(Context context) {
			super(context);
			view = new TextView(context);
		}

		public Object initWithDict(Hashtable node, PROTO client) {
			view.setText(MANAGER.getStr(node, "text"));
			// Returns itself, so the page places this plug-in's view.
			return this;
		}

		public void applyCommand(Hashtable node, PROTO client) {
			view.setText(MANAGER.getStr(node, "text"));
		}

		public View getView() {
			return view;
		}
	}

	private void audio(String page) throws Exception {
		// the microphone gives a constant sound at about its real rate
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				// 882 bytes are 441 16-bit samples, 10 ms at 44.1 kHz, matching the 10 ms sleep
				// above.
				int n = Math.min(size, 882);
				Arrays.fill(data, offset, offset + n, (byte) 9);
				return n;
			}
		});
		// Every media source reports a duration of 600 ms and no preparation delay, so playback
		// ends soon.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
		start(DataTest.project(page, ""));
	}

	@Test
	public void recorderAdapterRecordsAWavePlaysItAndReportsItsMeter() throws Exception {
		audio("audiohome.plist");
		DataTest.await(() -> text("state").equals("ended"));
		File wav = new File(text("file"));
		try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
			byte[] head = new byte[44];
			in.readFully(head);
			assertEquals("RIFF", new String(head, 0, 4));
			assertEquals("WAVE", new String(head, 8, 4));
			// the data size in the header is what was written after it
			int data = (head[40] & 0xff) | (head[41] & 0xff) << 8 | (head[42] & 0xff) << 16 | (head[43] & 0xff) << 24;
			assertTrue(data > 0);
			// The file is just the header plus data, as ExtAudioRecorder truncates it before
			// writing.
			assertEquals(44 + data, in.length());
		} finally {
			wav.delete();
		}
		assertEquals("voicePlayer:100", text("meter"));
		assertEquals("ended", text("state"));
	}

	@Test
	public void recorderAdapter2RecordsAndPlaysWithItsMeter() throws Exception {
		audio("audiohome.plist");
		DataTest.await(() -> text("file2").length() > 0 && text("state").equals("ended"));
		// The second recorder is the compressed one, writing a 3GP file.
		assertTrue(text("file2"), text("file2").endsWith(".3gp"));
		new File(text("file2")).delete();
		new File(text("file")).delete();
		assertTrue(text("meter2"), text("meter2").matches("-?\\d+"));
	}

	@Test
	public void recorderAdapter2RecordsAgainOnceItsPlaybackHasEnded() throws Exception {
		audio("audiohome.plist");
		DataTest.await(() -> text("file2").length() > 0 && text("state").equals("ended"));
		idle(); // the meters see the end of both playbacks
		XAdapter rec2 = (XAdapter) top().objects.get("rec2");
		// record returns a new path, so the new recording does not overwrite the first one.
		String again = (String) rec2.getData(new Object[] { "record" });
		rec2.getData(new Object[] { "stop" });
		assertNotEquals(text("file2"), again);
		new File(again).delete();
		new File(text("file2")).delete();
		new File(text("file")).delete();
	}

	@Test
	public void recorderAdaptersRefuseASecondPlayAndReleaseThePlayerWhenFreed() throws Exception {
		audio("audiohome.plist");
		DataTest.await(() -> text("file2").length() > 0 && text("state").equals("ended"));
		idle(); // the meters see the end of both playbacks
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Registered after the earlier playbacks, so only players made by the play calls below are
		// counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// each plays its recording again, once: the second play is refused while the first plays
		for (String name : new String[] { "rec", "rec2" })
			for (int i = 0; i < 2; i++)
				((XAdapter) top().objects.get(name)).getData(new Object[] { "play" });
		// One player per recorder: each second play was refused.
		assertEquals(2, players.size());
		// Removing both adapters releases their players, which then reach END.
		top().replaceVariables(null, "{@self.rec._remove}{@self.rec2._remove}", true);
		for (ShadowMediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		new File(text("file2")).delete();
		new File(text("file")).delete();
	}

	@Test
	public void recorderAdapterPlaysItsPlaylistThroughToTheEndWithoutAMeterAction() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Registered before start so that every player of the playlist is counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// a volume set before the playlist starts does not stop the page's script
		audio("playlisthome.plist");
		DataTest.await(() -> text("state").equals("ended"));
		assertEquals("ended", text("state"));
		assertEquals(2, players.size());
		// the first item's player is released when the second starts
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}
}
