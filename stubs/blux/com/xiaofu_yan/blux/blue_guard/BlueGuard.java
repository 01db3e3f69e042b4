/*
 * Stand-in for the SmartGuard device library (com.xiaofu_yan.blux), which no registry serves: only
 * the members that MotorGPS and bt call, written from those callers. The project's README names it.
 */
package com.xiaofu_yan.blux.blue_guard;

/**
 * A guard device as the delegates see it. SmartGuard is the simulated device.
 */
public abstract class BlueGuard {

	public enum State { ARMED, STOPPED, STARTED, RUNNING }

	public enum DisconnectReason { ERROR_KEY, ERROR_PERMISSION, CLOSED, LINK_LOST }

	public enum PairResult { SUCCESS, ERROR_KEY, ERROR_PERMISSION, ERROR }

	public enum Sound { FIND }

	/**
	 * Device events, always delivered on the main looper.
	 */
	public static abstract class Delegate {
		public void blueGuardConnected(BlueGuard blueGuard) {}
		public void blueGuardDisconnected(BlueGuard blueGuard, DisconnectReason reason) {}
		public void blueGuardState(BlueGuard blueGuard, State state) {}
		public void blueGuardRSSI(BlueGuard blueGuard, int rssi) {}
		public void blueGuardSerialNumber(BlueGuard blueGuard, String serialNumber) {}
		public void blueGuardPairPasskey(BlueGuard blueGuard, String passkey) {}
		public void blueGuardAlarm(BlueGuard blueGuard, int level) {}
		public void blueGuardAlarmConfig(BlueGuard blueGuard, boolean deviceAlarm, boolean notifyPhone) {}
		public void blueGuardName(BlueGuard blueGuard, String name) {}
		public void blueGuardShockSensitivity(BlueGuard blueGuard, int level) {}
		public void blueGuardPairResult(BlueGuard blueGuard, PairResult result, String connectionKey) {}
	}

	protected final String mIdentifier;
	protected String mName;
	protected State mState = State.STOPPED;

	protected BlueGuard(String identifier, String name) {
		mIdentifier = identifier;
		mName = name;
	}

	public String identifier() {
		return mIdentifier;
	}

	public String name() {
		return mName;
	}

	public State state() {
		return mState;
	}

	/**
	 * The simulated devices carry their firmware version in the serial number's third to sixth
	 * characters: "SG0102..." is firmware 1.2. Any other serial number gives "".
	 */
	public static String serialNumberToFirmwareVersion(String serialNumber) {
		try {
			return Integer.parseInt(serialNumber.substring(2, 4)) + "." + Integer.parseInt(serialNumber.substring(4, 6));
		} catch (RuntimeException e) {
			return "";
		}
	}
}
