/*
 * Hosts the app's Cordova web page and connects it to a Bluetooth guard service library through a
 * registered plugin object. onCreate loads the start page, init_web places a home-screen shortcut
 * once and checks for updates, and BT_Init checks Bluetooth, connects to the guard server and
 * starts it in the foreground with a notification. When the server connects, the manager delegate
 * re-requests every known device and decides whether to report it, connect it with a stored key or
 * pair it with a stored password. The inner delegates forward each device event to mBTPlugin, and
 * per-device state maps are shared between them.
 */
package com.zalderix.motorgps;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.xiaofu_yan.blux.blue_guard.BlueGuard;
import com.xiaofu_yan.blux.le.server.BluxSsServer;
import com.xiaofu_yan.blux.smart_guard.SmartGuard;
import com.xiaofu_yan.blux.smart_guard.SmartGuardManager;
import com.xiaofu_yan.blux.smart_guard.SmartGuardServerConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MotorGPS extends CordovaActivity 
{	
	/**
	 * Gates every trace message in this class; all of them are written at error level through
	 * Log.e.
	 */
	private static final boolean  bInDebug = true;
	//HashMap and HashMap states
	private final static String DISCONNECTED_ERRORKEY = "DISCONNECTED_ERRORKEY";
	/**
	 * These strings, with DISCONNECTED_ERRORKEY, are the per-identifier values kept in
	 * mHashMapConnectState, and they are compared with equals so that repeated connect or
	 * disconnect events can be dropped.
	 */
	private final static String DISCONNECTED_PERMISSION = "DISCONNECTED_PERMISSION";
	private final static String DISCONNECTED_CLOSED = "DISCONNECTED_CLOSED";
	private final static String DISCONNECTED = "DISCONNECTED";
	private final static String CONNECTED = "CONNECTED";	
    /**
     * Static, so all instances share one value, and each onCreate overwrites it with the current
     * wall-clock milliseconds before the page loads; get_time returns it.
     */
    public static long mTime = 0;	  
	/**
	 * Alarm player, created once in BT_Init and released and nulled in onDestroy; playAudio and
	 * stopAudio do nothing while it is null.
	 */
	private MediaPlayer mp = null;
	/**
	 * Set only by reg_bt_plugin, and every callback checks it for null, so events that arrive
	 * before registration update the maps but reach no page.
	 */
	public bt mBTPlugin = null;
	/**
	 * Devices by identifier, filled as the manager delivers them; each time the server connects,
	 * every stored identifier is requested again.
	 */
	public HashMap<String,SmartGuard> mHashMapSmartGuard = null;
	/**
	 * Connection keys and pairing passwords by identifier, read when a disconnected device is
	 * delivered; this class never writes them.
	 */
	public HashMap<String,String> mHashMapKey = null;
	public HashMap<String,String> mHashMapPassword = null;
	/**
	 * Last reported connection state per identifier, shared by the connect and disconnect
	 * callbacks.
	 */
	public HashMap<String,String> mHashMapConnectState = null;
 	/**
 	 * Stays null until BT_Init passes the status check, so it marks the once-only part of BT_Init
 	 * as done and tells onDestroy whether discovery can be cancelled.
 	 */
 	private BluetoothAdapter mBluetoothAdapter = null;
        
	public SmartGuardServerConnection mConnection = null;
	/**
	 * Set by ServerConnectionDelegate when the server connects; null until then.
	 */
	public SmartGuardManager mSmartGuardManager = null;
	
	/**
	 * Created lazily by BT_Init; each delegate is a single instance shared by all devices.
	 */
	private ServerConnectionDelegate mConnectionDelegate = null;
	private SmartGuardManagerDelegate mSmartGuardManagerDelegate = null;
    private SmartGuardDelegate mSmartGuardDelegate = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		mTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        super.init();
        super.loadUrl(Config.getStartUrl(), 5000);
    }
	
	//time
	public long get_time(){
		return mTime;		
	}
	//Web start, check update, etc.
	public void init_web(){
		createShortcut();
		UpdateManager um = new UpdateManager(this);
		um.checkUpdate(true);
	}
	// 首次啓動時創建桌面快捷方式
    private void createShortcut(){
        // A missing flag reads as true, so the shortcut is sent on first run; it is sent again
        // only if these private preferences are cleared.
        SharedPreferences setting = getSharedPreferences("silent.preferences", MODE_PRIVATE); 
        boolean isFirst = setting.getBoolean("FIRST_START", true); 
        if (isFirst) {   
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT"); 
            // 快捷方式的名称   
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));   
            shortcut.putExtra("duplicate", false); // 不允许重复创建   
            String packageName = getPackageName();
            ComponentName comp = new ComponentName(packageName, "." + this.getLocalClassName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));   
            // 快捷方式的图标   
            int iconId = this.getResources().getIdentifier("icon_" + getString(R.string.product),"drawable", "com.zalderix.motorgps");
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, iconId);  
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);      
            sendBroadcast(shortcut);
            SharedPreferences.Editor editor = setting.edit();
            // The flag is cleared only after the broadcast, and commit writes it synchronously.
            editor.putBoolean("FIRST_START", false);
            editor.commit();
        }
    }
	public void reg_bt_plugin(bt plugin){
		this.mBTPlugin = plugin;
	}
	//檢查藍芽級用狀態
	public String check_bt_status(){
		String strText="";
		// The page asks before initBT has fetched the adapter.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The checks run in this order so that isEnabled is never called on a null adapter, and an
		// older system is reported before a disabled adapter.
		if(adapter == null){
			strText = "\u60a8\u7684\u624b\u673a\u4e0d\u652f\u6301\u84dd\u7259\uff01";
			Toast.makeText(this, strText, Toast.LENGTH_LONG).show();
        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){
			strText = "\u60a8\u7684\u624b\u673a\u5b89\u5353\u7cfb\u7edf\u7248\u672c\u8fc7\u4f4e\uff0c\u8bf7\u5347\u7ea7\u81f3\u5b89\u53534.4\u53ca\u4ee5\u4e0a\u3002";
			Toast.makeText(this, strText, Toast.LENGTH_LONG).show();
		} else if (!adapter.isEnabled()) {
			strText = "\u60a8\u7684\u84dd\u7259\u8fd8\u672a\u542f\u52a8\uff0c\u8bf7\u5230\u7cfb\u7edf\u8bbe\u7f6e\u91cc\u9762\u6253\u5f00\u84dd\u7259\u3002";
			Toast.makeText(this, strText, Toast.LENGTH_LONG).show();
		}
		// An empty string means Bluetooth is usable; otherwise the same message that was toasted
		// is returned.
		return strText;
	}
	private void start_server(){
		//Notification
		Notification.Builder nb= new Notification.Builder(this);
		// The notification is handed to the server as its foreground notification; tapping it
		// reopens this activity through a PendingIntent with request code 0 and no flags.
		nb.setSmallIcon(R.drawable.icon);
		nb.setTicker("\u84dd\u7259\u670d\u52a1");
		nb.setContentTitle("\u84dd\u7259\u670d\u52a1");
		nb.setContentText("\u84dd\u7259\u670d\u52a1\u8fd0\u884c\u4e2d...");
		Notification notification= nb.build();
		Intent notificationIntent= new Intent();
		notificationIntent.setClass(this, MotorGPS.class);
		notification.contentIntent= PendingIntent.getActivity(this, 0, notificationIntent, 0);

		BluxSsServer.sharedInstance().setForeGroundNotification(notification);
		// The notification must be set before start so the server has it when it starts.
		BluxSsServer.sharedInstance().start(this);
		if(bInDebug){
			Log.e(TAG, "bt server has started");
		}
	}
	/**
	 * Can be called repeatedly: the server setup, the four maps and the alarm player are each
	 * guarded by their own null check, so each is created once.
	 */
	public void BT_Init(){
		if(mBluetoothAdapter == null){
			// An empty string from check_bt_status means Bluetooth is usable. Any message returns
			// before the adapter, the maps and the player are set, so a later call tries again.
			if(check_bt_status().length() >0){
				return;
			}
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			//連接SmartGuard服務
			if(mConnectionDelegate == null){
            	mConnectionDelegate = new ServerConnectionDelegate();
        	}
        	if(mSmartGuardManagerDelegate == null){
            	mSmartGuardManagerDelegate = new SmartGuardManagerDelegate();
        	}
        	if(mSmartGuardDelegate == null){
            	mSmartGuardDelegate = new SmartGuardDelegate();
        	}
        	// The delegate is attached before connect, so the connected callback finds it and can
        	// hand the manager its own delegate.
        	if(mConnection == null){
            	mConnection = new SmartGuardServerConnection();
            	mConnection.delegate = mConnectionDelegate;
            	mConnection.connect(this);
        	}
			//初始化藍芽服務
			start_server();			
			if(bInDebug){
				Log.e(TAG, "BT has been initialized");
			}
        }

		// The four maps are created together, so checking the first one stands for all of them.
		if(mHashMapSmartGuard == null){
			mHashMapSmartGuard = new HashMap<String,SmartGuard>();
			mHashMapKey = new HashMap<String,String>();
			mHashMapPassword = new HashMap<String,String>();
			mHashMapConnectState = new HashMap<String,String>();
		}
		//MediaPlayer
		if(mp == null){
			// MediaPlayer.create returns an already prepared player, so playAudio can start it
			// without preparing first.
			mp = MediaPlayer.create(this, R.raw.alarm);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				public void onCompletion(MediaPlayer mp)
				{		
				}				
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				public boolean onError(MediaPlayer mp, int what, int extra){
					// On error the player is reset, given the alarm again and prepared, so playAudio
					// can start it later. Returning true marks the error as handled, so the
					// completion listener is not called for it.
					mp.reset();
					try{
						mp.setDataSource(MotorGPS.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm));
						mp.prepare();
					} catch (IllegalStateException e){
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return true;
				}
			});		
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				public void onPrepared(MediaPlayer mp)
				{					    	   
				}
			});	
			if(bInDebug){
				Log.e(TAG, "MediaPlayer has been created");
			}
		}
	}
    /**
     * Stops only a playing alarm and prepares it again at once, so a later playAudio can start it;
     * any exception is printed and swallowed.
     */
    public void stopAudio()
	{
		try{
			if(mp!=null)
			{
				if(mp.isPlaying())
				{
					mp.stop();
					mp.prepare();
				}			
			}
		} catch (Exception e)
		{
            e.printStackTrace();
		}			
	}
	/**
	 * Starts the alarm player if one exists; a start in a wrong player state is printed, not
	 * thrown.
	 */
	public void playAudio(){
		try{
			if(mp!=null)
			{
				mp.start();				   
			}			  
		} catch(IllegalArgumentException e){
			e.printStackTrace();
		}catch (IllegalStateException e)
		{
		    e.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Maps the library state to the number sent to the page: ARMED 1, STOPPED 2, STARTED 3,
	 * RUNNING 4, and 0 for anything else, null included.
	 */
	public int convert_state(BlueGuard.State state){
		int nState = 0;
		if(state == BlueGuard.State.ARMED){
			nState = 1;
		} else if(state == BlueGuard.State.STOPPED){
			nState = 2;
		} else if(state == BlueGuard.State.STARTED){
			nState = 3;
		} else if(state == BlueGuard.State.RUNNING){
			nState = 4;
		}
		return nState;
	}
	/**
	 * Turns a null name into an empty string, so callers can test length and build messages
	 * without null checks.
	 */
	public String getName(String name){
		if(name == null){
			name = "";
		}
		return name;
	}

	/**
	 * The lifecycle overrides below only trace and call the superclass; onStart, onResume and
	 * onPause are synchronized on the activity.
	 */
	@Override
	protected synchronized void onStart(){
		if(bInDebug){
			Log.e(TAG, "+ ON Start +");
		}
		super.onStart();
	}

	@Override
	public synchronized void onResume(){
		if(bInDebug){
			Log.e(TAG, "+ ON RESUME +");
		}
		super.onResume();
	}

	@Override
	public synchronized void onPause(){
		if(bInDebug){
			Log.e(TAG, "- ON PAUSE -");
		}
		super.onPause();
	}

	@Override
	public void onStop(){
		if(bInDebug){
			Log.e(TAG, "-- ON STOP --");
		}
		super.onStop();
	}

	@Override
	public void onDestroy(){
		if(bInDebug){
			Log.e(TAG, "--- ON DESTROY ---");
		}
		// The shared server is stopped and the alarm player released with the activity.
		// Discovery is cancelled only if an adapter was ever fetched.
		BluxSsServer.sharedInstance().stop();
		if(mBluetoothAdapter != null){
			mBluetoothAdapter.cancelDiscovery();
		}
		if(mp != null){
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}

	/**
	 * Receives the server connection; on connect it keeps the manager, attaches the manager
	 * delegate, and asks again for each device already in mHashMapSmartGuard, whose answers arrive
	 * in smartGuardManagerGotSmartGuard.
	 */
	private class ServerConnectionDelegate extends SmartGuardServerConnection.Delegate {
        @Override
        public void smartGuardServerConnected(SmartGuardManager sgMan) {
            if(bInDebug){
				Log.e(TAG, "SmartGuardServer Connected");
			}
            mSmartGuardManager = sgMan;
            mSmartGuardManager.delegate = mSmartGuardManagerDelegate;
            Iterator<String> iter = mHashMapSmartGuard.keySet().iterator();
            while(iter.hasNext()){
            	SmartGuard smartGuard = mHashMapSmartGuard.get(iter.next());
            	if(bInDebug){
					Log.e(TAG,"mSmartGuardManager.getDevice:" + smartGuard.identifier());
		    	}
                mSmartGuardManager.getDevice(smartGuard.identifier());
            }
        }

        @Override
        public void smartGuardServerDisconnected() {
        	if(bInDebug){
				Log.e(TAG, "SmartGuardServer Disconnected");
			}
        }
    }

    private class SmartGuardManagerDelegate extends SmartGuardManager.Delegate {
        @Override
        public void smartGuardManagerFoundSmartGuard(String identifier, String name) {
        	// Found devices are not stored; they are only reported to the page.
        	if(bInDebug){
				Log.e(TAG,"found SmartGuard " + identifier + ", name:" + name);
		    }

			if(mBTPlugin != null){
				// The page receives "identifier,name"; for example, identifier "id1" with a null
				// name gives "id1,".
				String strFound = identifier + "," + getName(name);
				mBTPlugin.update_found(strFound);
			}
        }

        /**
         * Each delivered device gets the shared device delegate and is stored by identifier,
         * replacing any earlier object for that identifier.
         */
        @Override
        public void smartGuardManagerGotSmartGuard(SmartGuard smartGuard) {
			String name = getName(smartGuard.name());
        	if(bInDebug){
				Log.e(TAG,"got SmartGuard:" + smartGuard.identifier() + ", name:" + name);
			}
            // set the smart guard delegate
            smartGuard.delegate = mSmartGuardDelegate;
            mHashMapSmartGuard.put(smartGuard.identifier(), smartGuard);
            if(mBTPlugin != null){
				// A connected device is reported directly. Otherwise a stored key wins over a
				// password: with key "k" and password "1234" it connects with "k"; with no key and
				// password "0123" it pairs with 123; with neither, only a trace is written.
				boolean bConnected =smartGuard.connected();
				if(bConnected){
					mBTPlugin.update_connected(smartGuard.identifier(),name);
					mBTPlugin.update_state(smartGuard.identifier(), convert_state(smartGuard.state()));
					if(name.length()>0){
						mBTPlugin.update_name(smartGuard.identifier(),name);
					}
				} else {
					String strPassword = mHashMapPassword.get(smartGuard.identifier());
					String strKey = mHashMapKey.get(smartGuard.identifier());
					if(strKey == null || strKey.length() == 0){
						if(strPassword == null || strPassword.length()==0){
							if(bInDebug){
								Log.e(TAG,"got SmartGuard:" + smartGuard.identifier() + ", but without key and password");
							}
						} else {
							// The passkey is read as decimal digits, a leading zero included.
							// Non-numeric text is logged and nothing is paired.
							try{
								smartGuard.pair(Integer.parseInt(strPassword));
							} catch (NumberFormatException e){
								e.printStackTrace();
							}
						}
					} else {
						// The key is set before connect so the connection attempt uses it.
						smartGuard.setConnectionKey(strKey);
						smartGuard.connect();
					}
				}
			}
        }
    }

    /**
     * Handles events for every device and forwards them by identifier to the registered plugin as
     * numbers and strings.
     */
    private class SmartGuardDelegate extends SmartGuard.Delegate {
        @Override
        public void blueGuardConnected(BlueGuard smartGuard) {
        	if(bInDebug){
				Log.e(TAG,"SmartGuardConnected " + smartGuard.identifier());
			}
			// A device is reported only when its stored state is missing or differs from
			// CONNECTED, so repeated connect events for one identifier produce one report.
			String strConnectState = mHashMapConnectState.get(smartGuard.identifier());
			if(strConnectState == null){
				mHashMapConnectState.put(smartGuard.identifier(),CONNECTED);
			} else if(strConnectState.equals(CONNECTED)){
				return;
			} else {
				mHashMapConnectState.put(smartGuard.identifier(),CONNECTED);
			}
			if(mBTPlugin != null){
				String name = getName(smartGuard.name());
				// The toast and name update need a non-empty name, but the connected update and
				// state are sent even when the name is empty.
				if(name.length()!=0){
					mBTPlugin.sendPluginToast("\u84dd\u7259\u8bbe\u5907" + name + "\u5df2\u8fde\u63a5" );
					mBTPlugin.update_name(smartGuard.identifier(),name);
				}
				mBTPlugin.update_connected(smartGuard.identifier(),name);
				mBTPlugin.update_state(smartGuard.identifier(), convert_state(smartGuard.state()));
			}
        }

        @Override
        public void blueGuardDisconnected(BlueGuard smartGuard, BlueGuard.DisconnectReason reason) {	
			int nReason;
			String strReason = "";
			String strDisconnectState = DISCONNECTED;
    		// Each reason gives a code and a stored state: ERROR_KEY 0, ERROR_PERMISSION 1, CLOSED
    		// 2, anything else 3; only the first two add a reason text to the toast.
    		if(BlueGuard.DisconnectReason.ERROR_KEY == reason){
				strReason = "\uff1a\u914d\u5bf9\u5bc6\u7801\u6216\u8fde\u63a5\u5bc6\u7801key\u9519\u8bef\uff0c\u8bf7\u5220\u9664\u8bbe\u5907\u540e\u91cd\u65b0\u914d\u5bf9";
				nReason = 0;
				strDisconnectState = DISCONNECTED_ERRORKEY;
			} else if(BlueGuard.DisconnectReason.ERROR_PERMISSION == reason){
				strReason = "\uff1a\u84dd\u7259\u8bbe\u5907\u62d2\u7edd\u8fde\u63a5";
				nReason = 1;
				strDisconnectState = DISCONNECTED_PERMISSION;
			} else if(BlueGuard.DisconnectReason.CLOSED == reason){
				strReason = "";
				nReason =2;
				strDisconnectState = DISCONNECTED_CLOSED;
			} else {
				strReason = "";
				nReason =3;
				strDisconnectState = DISCONNECTED;
			}
        	if(bInDebug){
				Log.e(TAG,"SmartGuardDisconnected "  + smartGuard.identifier() + ", reason:" + strReason + "(" + Integer.toString(nReason) + ")");
			}
			// A repeat of the same stored state is dropped, but any change is reported: for
			// example, CLOSED then CLOSED reports once, while CLOSED then CONNECTED then CLOSED
			// reports every step.
			String strConnectState = mHashMapConnectState.get(smartGuard.identifier());
			if(strConnectState == null){
				mHashMapConnectState.put(smartGuard.identifier(),strDisconnectState);
				// first state: key or permission errors are not reported
				if(nReason < 2){
					return;
				}
			} else if(strConnectState.equals(strDisconnectState)){
				return;
			} else {
				mHashMapConnectState.put(smartGuard.identifier(),strDisconnectState);
			}
			// The disconnected update carries the numeric reason even when the name is empty and
			// no toast is shown.
			if(mBTPlugin != null){
				String name = getName(smartGuard.name());
				if(name.length()!=0){
					mBTPlugin.sendPluginToast("\u84dd\u7259\u8bbe\u5907" + name + "\u5df2\u65ad\u5f00\u8fde\u63a5" + strReason);
				}
				mBTPlugin.update_disconnected(smartGuard.identifier(),name, nReason);
			}
        }

        /**
         * The callbacks below forward one value each and do nothing before a plugin is registered.
         */
        @Override
        public void blueGuardState(BlueGuard smartGuard, BlueGuard.State state) {
			if(mBTPlugin != null){
				mBTPlugin.update_state(smartGuard.identifier(), convert_state(state));
			}
        }

        @Override
        public void blueGuardRSSI(BlueGuard smartGuard, int rssi) {
			if(mBTPlugin != null){
				mBTPlugin.update_rssi(smartGuard.identifier(), rssi);
			}
        }

        /**
         * Update the temperature and gps speed.
         *
         * @param temperatureInDegree the temperature in degree Celsius
         * @param speedInKmph         the GPS speed in km/h
         * @param mileageInKm         the total mileage in km
         */
        @Override
        public void smartGuardUpdateData(SmartGuard smartGuard, float temperatureInDegree,
                float speedInKmph, float mileageInKm) {
	    		if(mBTPlugin != null){	
		    		mBTPlugin.update_temperature_speed_miles(smartGuard.identifier(), temperatureInDegree,speedInKmph,mileageInKm);
	    		}
        }
        
        /**
         * Update the battery voltage/capacity.
         *
         * @param batteryVoltage       the voltage in volts
         * @param percentCapacity the capacity in percentage
         */
        @Override
        public void smartGuardUpdateBattery(SmartGuard smartGuard, float batteryVoltage,
                int percentCapacity) {
			if(mBTPlugin != null){
				mBTPlugin.update_battery_voltage_capacity(smartGuard.identifier(), batteryVoltage,percentCapacity);

			}
        }

        @Override
        public void blueGuardSerialNumber(BlueGuard smartGuard, String sn) {
			if(mBTPlugin != null){
				// Sends the serial number together with the firmware version that the library
				// derives from it.
				mBTPlugin.update_serial(smartGuard.identifier(), sn,BlueGuard.serialNumberToFirmwareVersion(sn));
			}
        }

        @Override
        public void blueGuardPairPasskey(BlueGuard smartGuard, String passkey) {
			if(mBTPlugin != null){
				mBTPlugin.update_password(smartGuard.identifier(), passkey);
			}
        }

        @Override
        public void blueGuardAlarm(BlueGuard smartGuard, int level) {
			if(mBTPlugin != null){
				mBTPlugin.update_alarm(smartGuard.identifier(), level);
			}
        }

        @Override
        public void blueGuardAlarmConfig(BlueGuard smartGuard, boolean deviceAlarm, boolean notifyPhone) {
			if(mBTPlugin != null){
				int nDeviceAlarm ,nNotifyPhone;
				// Both flags are sent as 0 or 1; for example, a device alarm without phone
				// notification gives 1 and 0.
				nDeviceAlarm = nNotifyPhone = 0;
				if(deviceAlarm){
					nDeviceAlarm = 1;
				} 
				if(notifyPhone){
					nNotifyPhone = 1;
				} 
				mBTPlugin.update_device_alarm_notify_phone(smartGuard.identifier(), nDeviceAlarm, nNotifyPhone);
			}
        }

        @Override
        public void blueGuardName(BlueGuard smartGuard, String name) {
			if(mBTPlugin != null){
				mBTPlugin.update_name(smartGuard.identifier(), name);
			}
        }

        @Override
        public void blueGuardShockSensitivity(BlueGuard smartGuard, int level) {
			if(mBTPlugin != null){
				mBTPlugin.update_hardsens(smartGuard.identifier(),level);
			}
        }

        /**
         * Every failed result blanks connectionKey, so the page receives an empty key on failure
         * and the library's key only on success, together with the same result message that is
         * toasted.
         */
        @Override
        public void blueGuardPairResult(BlueGuard smartGuard, BlueGuard.PairResult result, String connectionKey) {
        	String strReason;
    		if(BlueGuard.PairResult.ERROR_KEY == result){
				strReason = "\u914d\u5bf9\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5";
				connectionKey = "";
			} else if(BlueGuard.PairResult.ERROR_PERMISSION == result){
				strReason = "\u914d\u5bf9\u8bf7\u6c42\u88ab\u62d2\u7edd\uff0c\u8bf7\u6253\u5f00\u84dd\u7259\u8bbe\u5907\u7684\u914d\u5bf9\u6a21\u5f0f\u5e76\u91cd\u8bd5";
				connectionKey = "";
			} else if(BlueGuard.PairResult.ERROR == result){
				strReason = "\u914d\u5bf9\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5";
				connectionKey = "";
			} else {
				strReason = "\u914d\u5bf9\u6210\u529f";
			}
        	if(bInDebug){
				Log.e(TAG,"SmartGuardPairResult:"+strReason);
			}
            if(mBTPlugin != null){
				String name = getName(smartGuard.name());
				String strResult = "\u84dd\u7259\u8bbe\u5907" + name +"\u914d\u5bf9\u7ed3\u679c\uff1a" + strReason;
				mBTPlugin.update_key(smartGuard.identifier(), connectionKey,strResult );
				mBTPlugin.sendPluginToast(strResult);
			}
        }

    }

}
