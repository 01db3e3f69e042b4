/*
 * Stand-in for the SmartGuard device library (com.xiaofu_yan.blux), which no registry serves: the
 * Bluetooth server that the connections reach. It shows its foreground notification while it runs.
 * Only the members that MotorGPS calls, plus addConnection for SmartGuardServerConnection.
 */
package com.xiaofu_yan.blux.le.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaofu_yan.blux.smart_guard.SmartGuardManager;
import com.xiaofu_yan.blux.smart_guard.SmartGuardServerConnection;

import java.util.ArrayList;
import java.util.List;

public class BluxSsServer {

	private static final int NOTIFICATION_ID = 1;
	private static BluxSsServer sInstance;

	private final List<SmartGuardServerConnection> mConnections = new ArrayList<SmartGuardServerConnection>();
	private Notification mNotification;
	// Set while the server runs.
	private Context mContext;

	public static synchronized BluxSsServer sharedInstance() {
		if (sInstance == null) {
			sInstance = new BluxSsServer();
		}
		return sInstance;
	}

	public synchronized void setForeGroundNotification(Notification notification) {
		mNotification = notification;
	}

	public synchronized void start(Context context) {
		boolean wasRunning = mContext != null;
		mContext = context;
		if (mNotification != null) {
			notificationManager().notify(NOTIFICATION_ID, mNotification);
		}
		if (!wasRunning) {
			for (SmartGuardServerConnection connection : mConnections) {
				tellConnected(connection);
			}
		}
	}

	public synchronized void stop() {
		if (mContext == null) {
			return;
		}
		notificationManager().cancel(NOTIFICATION_ID);
		mContext = null;
		for (SmartGuardServerConnection connection : mConnections) {
			post(() -> {
				if (connection.delegate != null) {
					connection.delegate.smartGuardServerDisconnected();
				}
			});
		}
	}

	public synchronized void addConnection(SmartGuardServerConnection connection) {
		mConnections.add(connection);
		if (mContext != null) {
			tellConnected(connection);
		}
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private void tellConnected(SmartGuardServerConnection connection) {
		post(() -> {
			if (connection.delegate != null) {
				connection.delegate.smartGuardServerConnected(new SmartGuardManager());
			}
		});
	}
}
