package com.zalderix.motorgps;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.xiaofu_yan.blux.smart_guard.SmartGuard;
import com.xiaofu_yan.blux.smart_guard.SmartGuardManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part and the page's: starts MotorGPS under Robolectric and calls the bt plugin as the
 * page's cordova.exec does, keeping each line that an event sends back as "event line".
 */
class Page {

	static final String[] EVENTS = { "connected", "disconnected", "rssi", "temperature_speed_miles",
		"battery_voltage_capacity", "serial", "password", "alarm", "state", "name", "devicealarm_notifyphone",
		"hardsens", "fence", "found", "enter_fence", "leave_fence", "popup", "key" };
	static final String PASSKEY = "123456";
	private static int sDevices;

	final ActivityController<MotorGPS> controller;
	final MotorGPS activity;
	final CordovaWebView webView;
	final bt plugin;
	final List<String> lines = new ArrayList<String>();
	MediaPlayer player;
	boolean print;

	/**
	 * Starts MotorGPS with Bluetooth on or off and the alarm sound known to MediaPlayer.
	 */
	Page(boolean bluetoothOn) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		controller = Robolectric.buildActivity(MotorGPS.class).setup();
		activity = controller.get();
		webView = find(activity.getWindow().getDecorView());
		plugin = (bt) webView.pluginManager.getPlugin("bt");
	}

	private static CordovaWebView find(View view) {
		if (view instanceof CordovaWebView) {
			return (CordovaWebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CordovaWebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * What the page's script does at deviceready.
	 */
	void deviceReady() throws Exception {
		registerEvents();
		exec("init_web");
		exec("get_time");
		exec("checkBTStatus");
		exec("initBT");
	}

	void registerEvents() throws Exception {
		for (String event : EVENTS) {
			exec("register_event_" + event);
		}
	}

	void exec(String action, String... args) throws Exception {
		plugin.execute(action, new JSONArray(Arrays.asList(args)), recorder(action.replace("register_event_", "")));
		idle();
	}

	CallbackContext recorder(String event) {
		return new CallbackContext(event, webView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				String line = event + " " + result.getStrMessage();
				lines.add(line);
				if (print) {
					System.out.println(line);
				}
			}
		};
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds: work on other threads posts to it.
	 */
	void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
		}
	}

	/**
	 * The lines that one event sent for one device.
	 */
	List<String> sent(String event, String uuid) {
		List<String> found = new ArrayList<String>();
		for (String line : lines) {
			if (line.startsWith(event + " " + uuid + ",")) {
				found.add(line.substring(event.length() + 1));
			}
		}
		return found;
	}

	/**
	 * Puts a new simulated SmartGuard in range, with its own identifier.
	 */
	static SmartGuard deviceInRange(String name) {
		return SmartGuardManager.putInRange("SG-" + (++sDevices), name, Integer.parseInt(PASSKEY), "SG0102000042");
	}
}
