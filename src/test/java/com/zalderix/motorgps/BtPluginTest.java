/*
 * Drives the bt Cordova plugin through Page exactly as the web page would, against the simulated
 * SmartGuard library. Each test starts a MotorGPS activity, registers the event callbacks and then
 * checks the "event uuid,..." lines that the plugin sends back. The expected values are computed
 * from the stub device's arithmetic. Page.exec idles the main looper after each action, so events
 * that the device posts arrive before the next assertion.
 */
package com.zalderix.motorgps;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.MediaPlayer;

import com.xiaofu_yan.blux.le.server.BluxSsServer;
import com.xiaofu_yan.blux.smart_guard.SmartGuard;
import com.xiaofu_yan.blux.smart_guard.SmartGuardManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Each bt action as the page's cordova.exec reaches it, on a simulated SmartGuard.
 */
@RunWith(RobolectricTestRunner.class)
public class BtPluginTest {

	/**
	 * This is the text that a successful pairing's key line ends with; it is compared as it
	 * stands.
	 */
	private static final String PAIRED = "\u914d\u5bf9\u6210\u529f";

	private Page page;

	/**
	 * Some tests destroy the activity themselves, and destroying it a second time would fail,
	 * hence the check.
	 */
	@After
	public void leave() {
		if (!page.activity.isDestroyed()) {
			page.controller.destroy();
		}
	}

	/**
	 * initBT is called only after every event has been registered, so no line that it triggers is
	 * lost.
	 */
	private void start(boolean bluetoothOn) throws Exception {
		page = new Page(bluetoothOn);
		page.registerEvents();
		page.exec("initBT");
	}

	/**
	 * Starts with Bluetooth on and connects a new device by its passkey.
	 */
	private SmartGuard connected() throws Exception {
		start(true);
		// Each device gets a fresh identifier, SG-1, SG-2 and so on, so lines from devices of
		// earlier tests never match sent(..., uuid).
		SmartGuard guard = Page.deviceInRange("Vespa");
		page.exec("connect", guard.identifier(), Page.PASSKEY, "");
		return guard;
	}

	private NotificationManager notifications() {
		return (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void checkBTStatusPopsUpOnlyWhileBluetoothIsOff() throws Exception {
		// Both pages here call only register_event_popup, so popup is the only line that can be
		// recorded.
		page = new Page(false);
		page.exec("register_event_popup");
		page.exec("checkBTStatus");
		assertEquals(1, page.lines.size());
		assertTrue(page.lines.get(0).startsWith("popup \u60a8\u7684\u84dd\u7259\u8fd8\u672a\u542f\u52a8"));
		// The first page is destroyed here because @After only sees the page held last.
		page.controller.destroy();

		page = new Page(true);
		page.exec("register_event_popup");
		page.exec("checkBTStatus");
		// With Bluetooth on, checkBTStatus must send nothing at all.
		assertEquals(Collections.emptyList(), page.lines);
	}

	@Test
	public void initBTWithBluetoothOffOnlyToasts() throws Exception {
		start(false);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// With Bluetooth off, initBT creates no manager, no device map, no server notification and
		// no MediaPlayer.
		assertNull(page.activity.mSmartGuardManager);
		assertNull(page.activity.mHashMapSmartGuard);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertNull(page.player);

		// Switching the shadow adapter on and calling initBT again shows that the earlier call
		// left nothing that blocks a later start.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		page.exec("initBT");
		assertNotNull(page.activity.mSmartGuardManager);
	}

	@Test
	public void initBTConnectsTheServerAndShowsItsNotification() throws Exception {
		start(true);
		assertNotNull(page.activity.mSmartGuardManager);
		// The notification is the foreground one that the BluxSsServer stub posts on start.
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		assertNotNull(page.player);
	}

	@Test
	public void btSearchReportsDevicesInRangeThenStops() throws Exception {
		start(true);
		SmartGuard guard = Page.deviceInRange("Vespa");
		page.exec("btSearch", "1");
		// The scan results arrive through posts to the main looper, so await keeps idling it
		// rather than asserting once.
		page.await(() -> page.lines.contains("found " + guard.identifier() + ",Vespa"));
		page.exec("btSearch", "0");
		page.await(() -> !page.activity.mSmartGuardManager.isScanning());
	}

	@Test
	public void connectPairsThenConnectsWithTheKey() throws Exception {
		SmartGuard guard = connected();
		String uuid = guard.identifier();
		// A key line reads "uuid,key,message", so split(",")[1] is the connection key that a later
		// connect can pass in.
		List<String> keys = page.sent("key", uuid);
		assertEquals(1, keys.size());
		String key = keys.get(0).split(",")[1];
		assertTrue(keys.get(0).endsWith(PAIRED));
		assertEquals(asList(uuid + ",Vespa"), page.sent("connected", uuid));
		assertEquals(asList(uuid + ",2"), page.sent("state", uuid));
		assertEquals(asList(uuid + ",Vespa"), page.sent("name", uuid));

		// An empty passkey and key must still connect, using the key the plugin kept from pairing;
		// this adds a second connected line and a second state line.
		page.exec("connect", uuid, "", "");
		assertEquals(asList(uuid + ",Vespa", uuid + ",Vespa"), page.sent("connected", uuid));
		assertEquals(2, page.sent("state", uuid).size());

		// After a close, the key taken from the key line must connect by itself, which makes the
		// third connected line.
		page.exec("cancelConnect", uuid);
		page.exec("connect", uuid, "", key);
		assertEquals(3, page.sent("connected", uuid).size());
		assertTrue(guard.connected());
	}

	@Test
	public void connectWithAWrongPasskeyOrKeyFails() throws Exception {
		start(true);
		SmartGuard guard = Page.deviceInRange("Vespa");
		String uuid = guard.identifier();
		// The devices are made with passkey 123456, so this pairing fails and its key line has an
		// empty key field, "uuid,,...".
		page.exec("connect", uuid, "654321", "");
		assertEquals(1, page.sent("key", uuid).size());
		assertTrue(page.sent("key", uuid).get(0).startsWith(uuid + ",,"));

		// The stub connects only with the exact key of its last pairing, and this device has never
		// paired.
		page.exec("connect", uuid, "", "not-the-key");
		assertFalse(guard.connected());
		assertEquals(Collections.emptyList(), page.sent("connected", uuid));
	}

	@Test
	public void passkeysAreReadAsDecimalDigits() throws Exception {
		start(true);
		// The passkey 12345 written as "012345" must still be read as 12345 in base 10.
		SmartGuard cached = SmartGuardManager.putInRange("SG-zero-cached", "Vespa", 12345, "SG0102000042");
		page.exec("connect", cached.identifier(), "", "");
		page.exec("connect", cached.identifier(), "012345", "");
		assertTrue(cached.connected());

		SmartGuard got = SmartGuardManager.putInRange("SG-zero-got", "Vespa", 12345, "SG0102000042");
		// The same passkey sent on the first attempt, with no earlier empty connect, must also
		// pair.
		page.exec("connect", got.identifier(), "012345", "");
		assertTrue(got.connected());

		SmartGuard typo = Page.deviceInRange("Vespa");
		// A passkey that is not all digits must not pair.
		page.exec("connect", typo.identifier(), "12345a", "");
		assertFalse(typo.connected());
	}

	@Test
	public void disconnectsAreReportedOncePerChange() throws Exception {
		SmartGuard guard = connected();
		String uuid = guard.identifier();
		// The stub reports CLOSED on each cancelConnect, yet only one disconnected line may
		// appear. Its last field, 2, is CLOSED's position in DisconnectReason, and the later 3 is
		// LINK_LOST's.
		page.exec("cancelConnect", uuid);
		page.exec("cancelConnect", uuid);
		assertEquals(asList(uuid + ",Vespa,2"), page.sent("disconnected", uuid));

		page.exec("connect", uuid, Page.PASSKEY, "");
		// loseLink posts its event, and idle delivers it before the check.
		guard.loseLink();
		page.idle();
		assertEquals(asList(uuid + ",Vespa,2", uuid + ",Vespa,3"), page.sent("disconnected", uuid));
	}

	@Test
	public void cancelPairEndsAPairingNotYetAnswered() throws Exception {
		start(true);
		SmartGuard guard = Page.deviceInRange("Vespa");
		String uuid = guard.identifier();
		page.exec("connect", uuid, "", "");
		// plugin.execute is called directly rather than through exec, because exec would idle the
		// looper and let the stub answer the pairing. Left queued, the answer is dropped when
		// cancelPair clears the pairing flag.
		page.plugin.execute("connect", new JSONArray(asList(uuid, Page.PASSKEY, "")), page.recorder("connect"));
		page.exec("cancelPair", uuid);
		assertEquals(asList(uuid + ",,\u84dd\u7259\u8bbe\u5907Vespa\u914d\u5bf9\u7ed3\u679c\uff1a\u914d\u5bf9\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5"),
			page.sent("key", uuid));
		// The only key line is the ERROR one from cancelPair, with an empty key and its message.
		assertFalse(guard.connected());
	}

	@Test
	public void setStateTakesOneToFourOnly() throws Exception {
		SmartGuard guard = connected();
		String uuid = guard.identifier();
		// Only 1 to 4 are sent on. The expected list is the ",2" from connecting followed by 1, 3,
		// 4 and 2, while 5 and 0 send nothing.
		for (String state : new String[] { "1", "3", "4", "2", "5", "0" }) {
			page.exec("setState", uuid, state);
		}
		assertEquals(asList(uuid + ",2", uuid + ",1", uuid + ",3", uuid + ",4", uuid + ",2"), page.sent("state", uuid));
	}

	@Test
	public void playSoundAndOpenTrunkReachTheDevice() throws Exception {
		SmartGuard guard = connected();
		// "1" must reach the device as Sound.FIND, which the stub logs under its SmartGuard tag.
		page.exec("playSound", guard.identifier(), "1");
		page.exec("openTrunk", guard.identifier());
		String log = ShadowLog.getLogsForTag("SmartGuard").toString();
		assertTrue(log.contains(guard.identifier() + " plays sound FIND"));
		assertTrue(log.contains(guard.identifier() + " opens the trunk"));
	}

	@Test
	public void serialNumberAndPasskeyAreReported() throws Exception {
		SmartGuard guard = connected();
		String uuid = guard.identifier();
		page.exec("getSerialNumber", uuid);
		page.exec("getPairPasskey", uuid);
		// The serial is followed by the firmware that BlueGuard.serialNumberToFirmwareVersion
		// derives: "SG0102..." gives 01 and 02, which is 1.2.
		assertEquals(asList(uuid + ",SG0102000042,1.2"), page.sent("serial", uuid));
		assertEquals(asList(uuid + "," + Page.PASSKEY), page.sent("password", uuid));
	}

	@Test
	public void alarmConfigAndShockSensitivityAreKept() throws Exception {
		SmartGuard guard = connected();
		String uuid = guard.identifier();
		page.exec("getAlarmConfig", uuid);
		// The stub defaults are true and true, shown as "1,1"; each set then echoes the new pair.
		page.exec("setAlarmConfigDeviceAlarmNotifyPhone", uuid, "1", "0");
		// A value of 2 for the second flag comes back as 1.
		page.exec("setAlarmConfigDeviceAlarmNotifyPhone", uuid, "0", "2");
		page.exec("getShockSensitivity", uuid);
		page.exec("setShockSensitivity", uuid, "5");
		page.exec("getShockSensitivity", uuid);
		assertEquals(asList(uuid + ",1,1", uuid + ",1,0", uuid + ",0,1"), page.sent("devicealarm_notifyphone", uuid));
		// The default shock level is 3; the set echoes 5, and the following get reads 5 again.
		assertEquals(asList(uuid + ",3", uuid + ",5", uuid + ",5"), page.sent("hardsens", uuid));
	}

	@Test
	public void fenceKeepsTheClampedRange() throws Exception {
		SmartGuard guard = connected();
		String uuid = guard.identifier();
		// The stub's range is (rssi+100)*100/60. For -30 that is 7000/60 = 116, which getFence
		// reports, while setFence of 999 stores and reports 100.
		guard.sendRssi(-30);
		page.idle();
		page.exec("getFence", uuid);
		page.exec("setFence", uuid, "999");
		assertEquals(asList(uuid + ",116", uuid + ",100"), page.sent("fence", uuid));
		assertEquals(100, guard.autoArmRangePercent());

		// Now the range is (-110+100)*100/60 = -16 (Java truncates toward zero), and 999 then
		// stores 0. Directly, -5 becomes -1, 150 becomes 100, and 40 stays 40.
		guard.sendRssi(-110);
		page.idle();
		page.exec("setFence", uuid, "999");
		assertEquals(0, guard.autoArmRangePercent());
		page.exec("setFence", uuid, "-5");
		assertEquals(-1, guard.autoArmRangePercent());
		page.exec("setFence", uuid, "150");
		assertEquals(100, guard.autoArmRangePercent());
		page.exec("setFence", uuid, "40");
		assertEquals(40, guard.autoArmRangePercent());
	}

	@Test
	public void nameWheelBatteryAndMilesAreSet() throws Exception {
		SmartGuard guard = connected();
		String uuid = guard.identifier();
		// An empty name sends nothing, so the only name lines are "Vespa" from connecting and
		// "Lambretta".
		page.exec("setName", uuid, "");
		page.exec("setName", uuid, "Lambretta");
		assertEquals(asList(uuid + ",Vespa", uuid + ",Lambretta"), page.sent("name", uuid));

		page.exec("setWheel", uuid, "1");
		page.exec("setWheel", uuid, "2");
		assertEquals(SmartGuard.WheelDiameter.DIAMETER16, guard.wheelDiameter());

		// The stub's charge is round(volts*100/nominal). A 9 V reading giving 75 means a 12 V
		// nominal type, the first BatteryType, so "0" took effect and "7" left it unchanged.
		page.exec("setBattery", uuid, "0");
		page.exec("setBattery", uuid, "7");
		page.exec("setMiles", uuid, "1234.5");
		guard.sendBatteryVoltage(9f);
		guard.sendData(25f, 40f);
		page.idle();
		// The mileage field shows the 1234.5 set by setMiles, captured when sendData runs.
		assertEquals(asList(uuid + ",9.0,75"), page.sent("battery_voltage_capacity", uuid));
		assertEquals(asList(uuid + ",25.0,40.0,1234.5"), page.sent("temperature_speed_miles", uuid));
	}

	@Test
	public void eventsTheDeviceSendsReachThePage() throws Exception {
		SmartGuard guard = connected();
		String uuid = guard.identifier();
		guard.sendRssi(-55);
		guard.sendData(21.5f, 0f);
		guard.sendBatteryVoltage(48f);
		guard.sendAlarm(2);
		page.idle();
		assertEquals(asList(uuid + ",-55"), page.sent("rssi", uuid));
		// Mileage is 0.0 because nothing set it, and 48 V against the default 48 V type gives
		// 100%.
		assertEquals(asList(uuid + ",21.5,0.0,0.0"), page.sent("temperature_speed_miles", uuid));
		assertEquals(asList(uuid + ",48.0,100"), page.sent("battery_voltage_capacity", uuid));
		assertEquals(asList(uuid + ",2"), page.sent("alarm", uuid));
	}

	@Test
	public void phoneAlarmPlaysThenStops() throws Exception {
		start(true);
		page.exec("phoneAlarm", "1");
		assertTrue(page.player.isPlaying());
		page.exec("phoneAlarm", "0");
		assertFalse(page.player.isPlaying());

		// EMULATE makes the shadow player enforce MediaPlayer's state rules, so after the error it
		// cannot simply be started again. page.player follows any newly created MediaPlayer, so
		// the check holds whether the plugin resets the player or recreates it.
		shadowOf(page.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		shadowOf(page.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		page.exec("phoneAlarm", "1");
		assertTrue(page.player.isPlaying());
	}

	@Test
	public void leavingTheAppStopsTheServer() throws Exception {
		start(true);
		NotificationManager notifications = notifications();
		// Running through pause, stop and destroy must stop the server, which in the stub cancels
		// its notification.
		page.controller.pause().stop().destroy();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void serverReconnectRequestsCachedDevicesAgain() throws Exception {
		SmartGuard guard = connected();
		// The stub's start re-announces each connection when it was not running, which gives the
		// plugin a new manager; its reconnection to the cached device then shows up as a second
		// connected line.
		BluxSsServer.sharedInstance().stop();
		BluxSsServer.sharedInstance().start(page.activity);
		page.idle();
		assertEquals(2, page.sent("connected", guard.identifier()).size());
	}
}
