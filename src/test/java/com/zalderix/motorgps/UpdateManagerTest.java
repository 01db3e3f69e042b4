/*
 * Exercises the actions that start UpdateManager, and get_time, on a real HTTP server. The server
 * is a python3 http.server serving stubs/update-server on port 8642 for the whole class. Actions
 * are called from a thread with no Looper, as Cordova's bridge does, and the tests then wait on
 * UpdateManager's log lines, dialogs or started activities. Each of those appears only after the
 * update thread posts to the main looper.
 */
package com.zalderix.motorgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * init_web and get_time as the page calls them, from Cordova's bridge thread, with the update
 * server stand-in (stubs/update-server, versionCode 2) served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * This process is shared by every test; the failure test kills it and starts it again.
	 */
	private static Process sServer;
	private Page page;

	@BeforeClass
	public static void serveTheStandIn() throws Exception {
		sServer = new ProcessBuilder("python3", "-m", "http.server", "8642", "--directory", "stubs/update-server")
			.redirectErrorStream(true).redirectOutput(new File("target/update-server.log")).start();
		// Polls for up to 101 connection attempts 100 ms apart, about ten seconds, and rethrows
		// the last refusal if the port never opens.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", 8642)) {
				return;
			} catch (java.io.IOException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopTheStandIn() {
		sServer.destroy();
	}

	@After
	public void leave() {
		page.controller.destroy();
	}

	/**
	 * Calls bt as the page does, from a thread that has no Looper.
	 */
	private void fromBridge(String action) throws Exception {
		// The call runs on a plain thread, so any Handler work that the plugin does must target
		// the main looper explicitly.
		Thread bridge = new Thread(() -> {
			try {
				page.plugin.execute(action, new JSONArray(), page.recorder(action));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		// join waits only for execute to return; the update check's own thread may still be
		// running, hence the waits that follow.
		bridge.join();
	}

	private void awaitChecks(int count) throws Exception {
		// A finished check logs at least one line under the UpdateManager tag, either the version
		// line or the failure.
		page.await(() -> ShadowLog.getLogsForTag("UpdateManager").size() >= count);
	}

	private List<Intent> shortcuts() {
		List<Intent> shortcuts = new ArrayList<Intent>();
		for (Intent intent : shadowOf(page.activity.getApplication()).getBroadcastIntents()) {
			// Only launcher shortcut broadcasts are counted; other broadcasts are ignored.
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				shortcuts.add(intent);
			}
		}
		return shortcuts;
	}

	@Test
	public void initWebRequestsTheShortcutOnTheFirstStartOnly() throws Exception {
		page = new Page(true);
		fromBridge("init_web");
		fromBridge("init_web");
		awaitChecks(2);
		// Two init_web calls must yield only one shortcut request.
		assertEquals(1, shortcuts().size());
		assertEquals("MotorGPS", shortcuts().get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		page = new Page(true);
		fromBridge("init_web");
		page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Tapping Update runs showDownloadDialog on the main looper, and idle makes that download
		// dialog the latest one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		page.idle();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		Intent[] installer = new Intent[1];
		// A one-element array holds the result because the lambda can only assign through an
		// effectively final reference.
		page.await(() -> (installer[0] = shadowOf(page.activity).getNextStartedActivity()) != null);

		ProgressBar progressBar = download.findViewById(R.id.update_progressBar);
		// The last progress posted is 100 once every byte of a known length has arrived, for
		// example 100*done/length with done equal to length.
		assertEquals(progressBar.getMax(), progressBar.getProgress());
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		File apk = new File(installer[0].getData().getPath());
		assertEquals("MotorGPS.apk", apk.getName());
		// The file size must match the served APK, which shows the whole body was written before
		// the installer started.
		assertEquals(new File("stubs/update-server/MotorGPS.apk").length(), apk.length());
	}

	@Test
	public void theSameVersionShowsNothing() throws Exception {
		page = new Page(true);
		// Raising the installed versionCode to the server's 2 makes serverVersion >
		// installedVersion false.
		shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName()).versionCode = 2;
		fromBridge("init_web");
		awaitChecks(1);
		page.idle();
		assertTrue(ShadowLog.getLogsForTag("UpdateManager").get(0).msg.endsWith("installed 2"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aNetworkFailureIsLoggedAndShowsNothing() throws Exception {
		// With the server gone, opening update.properties fails, so the first log line is the
		// failure message.
		sServer.destroy();
		sServer.waitFor();
		page = new Page(true);
		fromBridge("init_web");
		awaitChecks(1);
		page.idle();
		assertEquals("update check failed", ShadowLog.getLogsForTag("UpdateManager").get(0).msg);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The server is restarted for the tests that follow, since it is shared by the class.
		serveTheStandIn();
	}

	@Test
	public void getTimeAnswersWhenMotorGPSStarted() throws Exception {
		long before = System.currentTimeMillis();
		page = new Page(true);
		fromBridge("get_time");
		assertEquals(1, page.lines.size());
		// The recorded line is "get_time <millis>", and the number must fall between the moments
		// before and after the activity was built.
		long started = Long.parseLong(page.lines.get(0).substring("get_time ".length()));
		assertTrue(started >= before && started <= System.currentTimeMillis());
	}
}
