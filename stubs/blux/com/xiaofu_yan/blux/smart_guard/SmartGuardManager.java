/*
 * Stand-in for the SmartGuard device library (com.xiaofu_yan.blux), which no registry serves: the
 * manager of the simulated SmartGuards in range. Only the members that MotorGPS and bt call, plus
 * putInRange for the host (a test, the start example).
 */
package com.xiaofu_yan.blux.smart_guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmartGuardManager {

	/**
	 * Manager events, always delivered on the main looper.
	 */
	public static abstract class Delegate {
		public void smartGuardManagerFoundSmartGuard(String identifier, String name) {}
		public void smartGuardManagerGotSmartGuard(SmartGuard smartGuard) {}
	}

	private static final Map<String, SmartGuard> sInRange = new LinkedHashMap<String, SmartGuard>();

	public Delegate delegate;
	private volatile boolean mScanning;

	/**
	 * The host's part: puts a simulated SmartGuard in range and hands it over.
	 */
	public static SmartGuard putInRange(String identifier, String name, int passkey, String serialNumber) {
		SmartGuard smartGuard = new SmartGuard(identifier, name, passkey, serialNumber);
		synchronized (sInRange) {
			sInRange.put(identifier, smartGuard);
		}
		return smartGuard;
	}

	/**
	 * Hands over the SmartGuard of a device in range, the same object each time.
	 */
	public void getDevice(String identifier) {
		SmartGuard smartGuard;
		synchronized (sInRange) {
			smartGuard = sInRange.get(identifier);
		}
		if (smartGuard != null) {
			SmartGuard.post(() -> {
				if (delegate != null) {
					delegate.smartGuardManagerGotSmartGuard(smartGuard);
				}
			});
		}
	}

	public void scanSmartGuard() {
		mScanning = true;
		List<SmartGuard> found;
		synchronized (sInRange) {
			found = new ArrayList<SmartGuard>(sInRange.values());
		}
		for (SmartGuard smartGuard : found) {
			SmartGuard.post(() -> {
				if (mScanning && delegate != null) {
					delegate.smartGuardManagerFoundSmartGuard(smartGuard.identifier(), smartGuard.name());
				}
			});
		}
	}

	public void stopScan() {
		mScanning = false;
	}

	public boolean isScanning() {
		return mScanning;
	}
}
