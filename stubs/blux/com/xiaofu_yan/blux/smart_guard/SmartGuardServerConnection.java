/*
 * Stand-in for the SmartGuard device library (com.xiaofu_yan.blux), which no registry serves: a
 * connection to the stand-in BluxSsServer. Only the members that MotorGPS calls.
 */
package com.xiaofu_yan.blux.smart_guard;

import android.content.Context;

import com.xiaofu_yan.blux.le.server.BluxSsServer;

public class SmartGuardServerConnection {

	/**
	 * Server events, always delivered on the main looper.
	 */
	public static abstract class Delegate {
		public void smartGuardServerConnected(SmartGuardManager smartGuardManager) {}
		public void smartGuardServerDisconnected() {}
	}

	public Delegate delegate;

	/**
	 * From now on, each start of the server hands this connection a new SmartGuardManager, and
	 * each stop reports the disconnect.
	 */
	public void connect(Context context) {
		BluxSsServer.sharedInstance().addConnection(this);
	}
}
