/*
 * Stand-in for the SmartGuard device library (com.xiaofu_yan.blux), which no registry serves: a
 * simulated SmartGuard whose every answer is computed from what it was told. Only the members that
 * MotorGPS and bt call, plus the few that let the host (a test, the start example) make the device
 * send what a real one sends by itself.
 */
package com.xiaofu_yan.blux.smart_guard;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaofu_yan.blux.blue_guard.BlueGuard;

import java.util.UUID;
import java.util.function.Consumer;

public class SmartGuard extends BlueGuard {

	public enum WheelDiameter { DIAMETER10, DIAMETER16 }

	public enum BatteryType {
		BATTERY12V(12), BATTERY36V(36), BATTERY48V(48), BATTERY60V(60), BATTERY64V(64), BATTERY72V(72), BATTERY80V(80);

		final float mNominalVoltage;

		BatteryType(float nominalVoltage) {
			mNominalVoltage = nominalVoltage;
		}
	}

	public static abstract class Delegate extends BlueGuard.Delegate {
		public void smartGuardUpdateData(SmartGuard smartGuard, float temperatureInDegree, float speedInKmph, float mileageInKm) {}
		public void smartGuardUpdateBattery(SmartGuard smartGuard, float batteryVoltage, int percentCapacity) {}
	}

	private static final String TAG = "SmartGuard";

	public Delegate delegate;

	private final int mPasskey;
	private final String mSerialNumber;
	private String mPairedKey;
	private String mConnectionKey;
	private boolean mConnected;
	private boolean mPairing;
	private boolean mDeviceAlarm = true;
	private boolean mNotifyPhone = true;
	private int mShockSensitivity = 3;
	private int mRssi = -70;
	private int mAutoArmRangePercent = -1;
	private float mMileage;
	private WheelDiameter mWheelDiameter = WheelDiameter.DIAMETER10;
	private BatteryType mBatteryType = BatteryType.BATTERY48V;

	SmartGuard(String identifier, String name, int passkey, String serialNumber) {
		super(identifier, name);
		mPasskey = passkey;
		mSerialNumber = serialNumber;
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private void report(Consumer<Delegate> event) {
		if (delegate != null) {
			event.accept(delegate);
		}
	}

	private void tell(Consumer<Delegate> event) {
		post(() -> report(event));
	}

	private void tellWhenConnected(Consumer<Delegate> event) {
		if (mConnected) {
			tell(event);
		}
	}

	public boolean connected() {
		return mConnected;
	}

	/**
	 * The right passkey gives a new connection key and connects; a wrong one gives ERROR_KEY. The
	 * answer comes later, unless cancelPair ends the pairing first.
	 */
	public void pair(int passkey) {
		mPairing = true;
		post(() -> {
			if (!mPairing) {
				return;
			}
			mPairing = false;
			if (passkey != mPasskey) {
				report(d -> d.blueGuardPairResult(this, PairResult.ERROR_KEY, null));
				return;
			}
			mPairedKey = UUID.randomUUID().toString();
			mConnected = true;
			report(d -> d.blueGuardPairResult(this, PairResult.SUCCESS, mPairedKey));
			report(d -> d.blueGuardConnected(this));
		});
	}

	public void cancelPair() {
		if (mPairing) {
			mPairing = false;
			tell(d -> d.blueGuardPairResult(this, PairResult.ERROR, null));
		}
	}

	public void setConnectionKey(String connectionKey) {
		mConnectionKey = connectionKey;
	}

	/**
	 * Only the key of the last pairing connects.
	 */
	public void connect() {
		if (mPairedKey != null && mPairedKey.equals(mConnectionKey)) {
			mConnected = true;
			tell(d -> d.blueGuardConnected(this));
		} else {
			tell(d -> d.blueGuardDisconnected(this, DisconnectReason.ERROR_KEY));
		}
	}

	public void cancelConnect() {
		mConnected = false;
		tell(d -> d.blueGuardDisconnected(this, DisconnectReason.CLOSED));
	}

	public void setState(State state) {
		if (mConnected) {
			mState = state;
			tell(d -> d.blueGuardState(this, state));
		}
	}

	public void setName(String name) {
		if (mConnected) {
			mName = name;
			tell(d -> d.blueGuardName(this, name));
		}
	}

	public void getSerialNumber() {
		tellWhenConnected(d -> d.blueGuardSerialNumber(this, mSerialNumber));
	}

	public void getPairPasskey() {
		tellWhenConnected(d -> d.blueGuardPairPasskey(this, Integer.toString(mPasskey)));
	}

	public void getAlarmConfig() {
		tellWhenConnected(d -> d.blueGuardAlarmConfig(this, mDeviceAlarm, mNotifyPhone));
	}

	public void setAlarmConfig(boolean deviceAlarm, boolean notifyPhone) {
		if (mConnected) {
			mDeviceAlarm = deviceAlarm;
			mNotifyPhone = notifyPhone;
			getAlarmConfig();
		}
	}

	public void getShockSensitivity() {
		tellWhenConnected(d -> d.blueGuardShockSensitivity(this, mShockSensitivity));
	}

	public void setShockSensitivity(int level) {
		if (mConnected) {
			mShockSensitivity = level;
			getShockSensitivity();
		}
	}

	public void setMileage(float mileageInKm) {
		if (mConnected) {
			mMileage = mileageInKm;
		}
	}

	public void setWheelDiameter(WheelDiameter wheelDiameter) {
		if (mConnected) {
			mWheelDiameter = wheelDiameter;
		}
	}

	public void setBatteryType(BatteryType batteryType) {
		if (mConnected) {
			mBatteryType = batteryType;
		}
	}

	/**
	 * Follows the signal strength: -100 dBm is 0, -40 dBm is 100, and a stronger or weaker signal
	 * goes beyond them.
	 */
	public int currentRangePercent() {
		return (mRssi + 100) * 100 / 60;
	}

	public void setAutoArmRangePercent(int percent) {
		if (mConnected) {
			mAutoArmRangePercent = percent;
		}
	}

	public void playSound(Sound sound) {
		if (mConnected) {
			Log.i(TAG, mIdentifier + " plays sound " + sound);
		}
	}

	public void openTrunk() {
		if (mConnected) {
			Log.i(TAG, mIdentifier + " opens the trunk");
		}
	}

	// The host's part: what a device sends by itself, and what it keeps without reporting.

	public void sendRssi(int rssi) {
		if (mConnected) {
			mRssi = rssi;
			tell(d -> d.blueGuardRSSI(this, rssi));
		}
	}

	public void sendData(float temperatureInDegree, float speedInKmph) {
		float mileage = mMileage;
		tellWhenConnected(d -> d.smartGuardUpdateData(this, temperatureInDegree, speedInKmph, mileage));
	}

	public void sendBatteryVoltage(float batteryVoltage) {
		int percent = Math.max(0, Math.min(100, Math.round(batteryVoltage * 100 / mBatteryType.mNominalVoltage)));
		tellWhenConnected(d -> d.smartGuardUpdateBattery(this, batteryVoltage, percent));
	}

	public void sendAlarm(int level) {
		tellWhenConnected(d -> d.blueGuardAlarm(this, level));
	}

	public void loseLink() {
		if (mConnected) {
			mConnected = false;
			tell(d -> d.blueGuardDisconnected(this, DisconnectReason.LINK_LOST));
		}
	}

	public int autoArmRangePercent() {
		return mAutoArmRangePercent;
	}

	public WheelDiameter wheelDiameter() {
		return mWheelDiameter;
	}
}
