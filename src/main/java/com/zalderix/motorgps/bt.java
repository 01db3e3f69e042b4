/*
 * Bridges JavaScript calls from a Cordova web view to SmartGuard devices held by the MotorGPS
 * activity, and pushes device events back. Each register_event_* action stores its CallbackContext
 * in a static field. The update_* methods later send comma-joined strings through that callback
 * and keep it open, so one JavaScript handler receives many events. Command actions parse string
 * arguments and look up a guard through getSmartGuard, which reads the activity's map keyed by
 * uuid. On a miss it asks the manager for the device and returns null, so that command does
 * nothing. Every execute call also registers this plugin with the activity if none is registered
 * yet.
 */
package com.zalderix.motorgps;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.xiaofu_yan.blux.blue_guard.BlueGuard;
import com.xiaofu_yan.blux.smart_guard.SmartGuard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova creates this plugin, and the activity keeps it after reg_bt_plugin so that SmartGuard
 * callbacks can reach the update_* methods.
 */
public class bt extends CordovaPlugin {

	private static final String TAG = "SmartGuard";
	/**
	 * When true, connect, btSearch and phoneAlarm write their trace lines at error level.
	 */
	private static final boolean bInDebug = true;
	/**
	 * Fixed identifier that the runnable reports as found; it is only sent to JavaScript and is
	 * never looked up in the guard map.
	 */
	private static final String mUUID = "AAAAAAAA-BBBB-CCCC-DDDD-EEEEFFFFGGG1";
	/**
	 * Delay before the runnable's first run and between its later runs, in milliseconds.
	 */
	private static final int mHandleMilliseconds = 10000;
	/**
	 * Static, so only the first startRunnable call on any instance creates the handler and starts
	 * the loop.
	 */
	private static Handler mHandler = null;


	   /**
	    * One slot per event kind, and each register action overwrites its slot, so only the latest
	    * JavaScript registration receives events. They are static, so they outlive a single plugin
	    * instance.
	    */
	   private static CallbackContext mCallback_update_event_connected = null;
	   private static CallbackContext mCallback_update_event_disconnected = null;
	   private static CallbackContext mCallback_update_event_rssi = null;
	   private static CallbackContext mCallback_update_event_temperature_speed_miles = null;
	   private static CallbackContext mCallback_update_event_battery_voltage_capacity = null;
	   private static CallbackContext mCallback_update_event_serial = null;
	   private static CallbackContext mCallback_update_event_password = null;
	   private static CallbackContext mCallback_update_event_alarm = null;
	   private static CallbackContext mCallback_update_event_state = null;
	   private static CallbackContext mCallback_update_event_name = null;
	   private static CallbackContext mCallback_update_event_devicealarm_notifyphone = null;
	   private static CallbackContext mCallback_update_event_hardsens = null;
	   private static CallbackContext mCallback_update_event_fence = null;
	   private static CallbackContext mCallback_update_event_found = null;
	   private static CallbackContext mCallback_update_event_enter_fence = null;
	   private static CallbackContext mCallback_update_event_leave_fence = null;
	   private static CallbackContext mCallback_update_event_popup = null;
	   private static CallbackContext mCallback_update_event_key = null;


	   /**
	    * Sends mUUID joined with ":BT008" to the found callback, then reschedules itself. It
	    * repeats every mHandleMilliseconds for as long as the handler lives.
	    */
	   Runnable runnable = new Runnable() {

	        @Override
	        public void run() {
				update_found(mUUID + ":" + "BT008");
	            // Posting itself again on the same handler turns a one-shot post into a repeating
	            // timer with a fixed delay.
	            mHandler.postDelayed(this, mHandleMilliseconds);

	        }
	    };
	   
	   /**
	    * Dispatches on the action string and returns true for every action, including unknown
	    * ones, unless parsing throws first. Register actions only store the callback; command
	    * actions never reply through callbackContext, and their results arrive later on the
	    * registered event callbacks.
	    */
	   @Override  
	   public boolean  execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		   if (action.equals("register_event_connected")) {  
			   mCallback_update_event_connected = callbackContext;
		   } else if (action.equals("register_event_disconnected")) {
			   mCallback_update_event_disconnected = callbackContext;
		   } else if (action.equals("register_event_rssi")) {
			   mCallback_update_event_rssi = callbackContext;		   
		   } else if (action.equals("register_event_temperature_speed_miles")) {
			   mCallback_update_event_temperature_speed_miles = callbackContext;	
		   } else if (action.equals("register_event_battery_voltage_capacity")) {
			   mCallback_update_event_battery_voltage_capacity = callbackContext;
		   } else if (action.equals("register_event_serial")) {
			   mCallback_update_event_serial = callbackContext;
		   } else if (action.equals("register_event_password")) {
			   mCallback_update_event_password = callbackContext;
		   } else if (action.equals("register_event_alarm")) {
			   mCallback_update_event_alarm = callbackContext;
		   } else if (action.equals("register_event_state")) {
			   mCallback_update_event_state = callbackContext;
		   } else if (action.equals("register_event_name")) {
			   mCallback_update_event_name = callbackContext;
		   } else if (action.equals("register_event_devicealarm_notifyphone")) {
			   mCallback_update_event_devicealarm_notifyphone = callbackContext;
		   } else if (action.equals("register_event_hardsens")) {
			   mCallback_update_event_hardsens = callbackContext;
		   } else if (action.equals("register_event_fence")) {
			   mCallback_update_event_fence = callbackContext;
		   } else if (action.equals("register_event_found")) {
			   mCallback_update_event_found = callbackContext;
		   } else if (action.equals("register_event_enter_fence")) {
			   mCallback_update_event_enter_fence = callbackContext;
		   } else if (action.equals("register_event_leave_fence")) {
			   mCallback_update_event_leave_fence = callbackContext;
		   } else if (action.equals("register_event_popup")) {
			   mCallback_update_event_popup = callbackContext;
		   } else if (action.equals("register_event_key")) {
			   mCallback_update_event_key = callbackContext;
		   } else if (action.equals("connect")) {
			   // JSONArray.getString throws JSONException when an index is missing, so connect
			   // needs all three arguments, even if some are empty strings.
			   String uuid = args.getString(0);
			   String password = args.getString(1);
			   String key = args.getString(2);
			   connect(uuid, password, key);
		   } else if (action.equals("cancelConnect")) {
			   String uuid = args.getString(0);
			   cancelConnect(uuid);
		   } else if (action.equals("playSound")) {
			   String uuid = args.getString(0);
			   String id = args.getString(1);
			   // Numbers arrive as strings, and Integer.parseInt throws NumberFormatException on
			   // text such as "1.5" or "", which leaves execute without reaching registration.
			   playSound(uuid, Integer.parseInt(id));
		   } else if (action.equals("openTrunk")) {
			   String uuid = args.getString(0);
			   openTrunk(uuid);
		   } else if (action.equals("getSerialNumber")) {
			   String uuid = args.getString(0);
			   getSerialNumber(uuid);
		   } else if (action.equals("getPairPasskey")) {
			   String uuid = args.getString(0);
			   getPairPasskey(uuid);
		   } else if (action.equals("getAlarmConfig")) {
			   String uuid = args.getString(0);
			   getAlarmConfig(uuid);
		   } else if (action.equals("setAlarmConfigDeviceAlarmNotifyPhone")) {
			   String uuid = args.getString(0);
			   String deviceAlarm = args.getString(1);
			   String notifyPhone = args.getString(2);
			   setAlarmConfigDeviceAlarmNotifyPhone(uuid, Integer.parseInt(deviceAlarm), Integer.parseInt(notifyPhone));
		   } else if (action.equals("getShockSensitivity")) {
			   String uuid = args.getString(0);
			   getShockSensitivity(uuid);
		   } else if (action.equals("setShockSensitivity")) {
			   String uuid = args.getString(0);
			   String level = args.getString(1);
			   setShockSensitivity(uuid, Integer.parseInt(level));
		   } else if (action.equals("getFence")) {
			   String uuid = args.getString(0);
			   getFence(uuid);
		   } else if (action.equals("setFence")) {
			   String uuid = args.getString(0);
			   String fence = args.getString(1);
			   setFence(uuid, Integer.parseInt(fence));
		   } else if (action.equals("setState")) {
			   String uuid = args.getString(0);
			   String state = args.getString(1);
			   setState(uuid, Integer.parseInt(state));
		   } else if (action.equals("setName")) {
			   String uuid = args.getString(0);
			   String name = args.getString(1);
			   setName(uuid, name);
		   } else if (action.equals("setWheel")) {
			   String uuid = args.getString(0);
			   String wheel = args.getString(1);
			   setWheel(uuid, Integer.parseInt(wheel));
		   } else if (action.equals("setBattery")) {
			   String uuid = args.getString(0);
			   String battery = args.getString(1);
			   setBattery(uuid, Integer.parseInt(battery));
		   } else if (action.equals("setMiles")) {
			   String uuid = args.getString(0);
			   String miles = args.getString(1);
			   // Mileage is parsed as a float, so "1234.5" is passed as 1234.5.
			   setMiles(uuid, Float.parseFloat(miles));
		   } else if (action.equals("btSearch")) {
			   String start = args.getString(0);
			   // Any non-zero value, including a negative one, starts a scan; only 0 stops
			   // scanning without restarting.
			   btSearch(Integer.parseInt(start));
		   } else if (action.equals("phoneAlarm")) {
				   String start = args.getString(0);
				   phoneAlarm(Integer.parseInt(start));
    	   } else if (action.equals("checkBTStatus")) {
    		   checkBTStatus();
    	   } else if (action.equals("initBT")) {
    		   initBT();
    	   } else if (action.equals("init_web")) {
    		   ((MotorGPS)cordova.getActivity()).init_web();
    	   } else if (action.equals("get_time")) {
    		   // This is the only action that answers its own callback, and it sends a one-shot
    		   // success string without keepCallback.
    		   callbackContext.success(Long.toString(((MotorGPS)cordova.getActivity()).get_time()));
    	   } else if (action.equals("keep_plugin_alive")) {
    		   keep_plugin_alive();
    	   } else if (action.equals("cancelPair")) {
				   String uuid = args.getString(0);
				   cancelPair(uuid);
         } else {
			   // An unknown action is only logged; true is still returned, so JavaScript gets no
			   // error callback.
			   Log.e(TAG, "Invalid action: " + action);			   
		   }
			
	       // Running this after the dispatch means even the first call, whatever its action, hands
	       // this instance to the activity.
	       MotorGPS gps = (MotorGPS)cordova.getActivity();
	       if(gps.mBTPlugin == null)
	       {
	    	   gps.reg_bt_plugin(this);
	       }
		   return true;  
	   }


	/**
	 * setKeepCallback(true) keeps the JavaScript callback registered after this result, which lets
	 * one register call receive repeated events. The matching register action must have run first,
	 * or callback is null.
	 */
	void sendPluginResult(CallbackContext callback, String strResult)
	{
		PluginResult pluginResult=new PluginResult(PluginResult.Status.OK, strResult);
		pluginResult.setKeepCallback(true);
		callback.sendPluginResult(pluginResult);
	}

	void sendPluginToast(String strText)
	{
		 // An empty string shows no toast.
		 if(strText.length() > 0)
		 {
			 Toast.makeText(this.cordova.getActivity(), strText, Toast.LENGTH_SHORT ).show(); 
		 }
	}

	/**
	 * For example, id "A1" and name "Bike" produce "A1,Bike".
	 */
	void update_connected(String strUUID, String strName)
	{
		   String strResult = strUUID + "," + strName;
		   sendPluginResult(mCallback_update_event_connected, strResult);
	}

	/**
	 * Reason is appended in decimal, so "A1", "Bike", 3 becomes "A1,Bike,3".
	 */
	void update_disconnected(String strUUID, String strName, int nReason)
	{		
	   String strResult = strUUID + "," + strName+ "," + Integer.toString(nReason);	   
	   sendPluginResult(mCallback_update_event_disconnected, strResult);
	}
	
	
	void update_alarm(String strUUID, int level)
	{
	   String strResult = strUUID + "," + Integer.toString(level);
	   sendPluginResult(mCallback_update_event_alarm, strResult);
	}
	
	void update_state(String strUUID, int state)
	{
	   String strResult = strUUID + "," + Integer.toString(state);
	   sendPluginResult(mCallback_update_event_state, strResult);
	}

	
	void update_temperature_speed_miles(String strUUID, float temperature, float speed, float miles)
	{
		   // Float.toString gives forms like "25.5" and "0.0", so 25.5, 0 and 12 become
		   // "A1,25.5,0.0,12.0".
		   String strResult = strUUID + "," + Float.toString(temperature) + "," + Float.toString(speed) + "," + Float.toString(miles);
		   sendPluginResult(mCallback_update_event_temperature_speed_miles, strResult);
	}

	void update_battery_voltage_capacity(String strUUID, float fVoltage, int nCapacity)
	{
		   // For example, 48.2 V and 80 become "A1,48.2,80".
		   String strResult = strUUID + "," + Float.toString(fVoltage) + "," + Integer.toString(nCapacity);
		   sendPluginResult(mCallback_update_event_battery_voltage_capacity, strResult);
	}

	void update_rssi(String strUUID, int rssi)
	{
		   String strResult = strUUID + "," + Integer.toString(rssi);
		   sendPluginResult(mCallback_update_event_rssi, strResult);
	}

	void update_device_alarm_notify_phone(String strUUID, int deviceAlarm, int notifyPhone)
	{
		   // Both flags are sent as the integers received, for example "A1,1,0".
		   String strResult = strUUID + "," + Integer.toString(deviceAlarm) + "," + Integer.toString(notifyPhone);
		   sendPluginResult(mCallback_update_event_devicealarm_notifyphone, strResult);
	}

	void update_serial(String strUUID, String serial, String version)
	{
		   String strResult = strUUID + "," + serial + "," + version;
		   sendPluginResult(mCallback_update_event_serial, strResult);
	}

	void update_password(String strUUID, String password)
	{
		   String strResult = strUUID + "," + password;
		   sendPluginResult(mCallback_update_event_password, strResult);
	}
	
	void update_name(String strUUID, String name)
	{
		   String strResult = strUUID + "," + name;
		   sendPluginResult(mCallback_update_event_name, strResult);
	}


	void update_hardsens(String strUUID, int hardsens)
	{
		   String strResult = strUUID + "," + Integer.toString(hardsens);
		   sendPluginResult(mCallback_update_event_hardsens, strResult);
	}

	void update_fence(String strUUID, int fence)
	{
		   String strResult = strUUID + "," + Integer.toString(fence);
		   sendPluginResult(mCallback_update_event_fence, strResult);
	}

	
	/**
	 * The string is sent unchanged, with no uuid prefix; the runnable passes the fixed id joined
	 * with ":BT008".
	 */
	void update_found(String strFound)
	{  
		   sendPluginResult(mCallback_update_event_found, strFound);
	}

	
	/**
	 * Enter and leave events carry only the uuid, without a comma-joined payload.
	 */
	void update_enter_fence(String strUUID)
	{  
		   sendPluginResult(mCallback_update_event_enter_fence, strUUID);
	}

	void update_leave_fence(String strUUID)
	{  
		   sendPluginResult(mCallback_update_event_leave_fence, strUUID);
	}


	void update_popup(String strPopup)
	{
		   sendPluginResult(mCallback_update_event_popup, strPopup);
	}

	/**
	 * For example, "A1", "k", "ok" produce "A1,k,ok".
	 */
	void update_key(String strUUID,  String strKey, String strReason)
	{
		   String strResult = strUUID + "," + strKey + "," + strReason;
		   sendPluginResult(mCallback_update_event_key, strResult);
	}

	// Returns the cached guard for uuid; otherwise requests the device and returns null
	SmartGuard getSmartGuard(String uuid)
	{
		// Null is the result for every failure path, so callers only need to test for null.
		SmartGuard currentGuard = null;
		
		// An empty uuid returns at once and never reaches the manager.
		if(uuid.length() == 0)
	    {
		     return currentGuard;
	    }	   
	       
	       MotorGPS gps = (MotorGPS)cordova.getActivity();
	       
	       // The map may not exist before the activity has set up Bluetooth; returning here also
	       // skips the device request.
	       if(gps.mHashMapSmartGuard == null)
	       {
		        return currentGuard;  
	       }       

	       // On a miss the manager is asked for the device and null is returned, so the current
	       // command is dropped. A later call finds the guard if the map holds it by then.
	       if(!gps.mHashMapSmartGuard.containsKey(uuid))
	       {
	              gps.mSmartGuardManager.getDevice(uuid);
	              return currentGuard;
	       }       
	              currentGuard = gps.mHashMapSmartGuard.get(uuid);
	       
	          // An entry whose identifier differs from its key is evicted and requested again, so
	          // a stale mapping is never used.
	          if(!currentGuard.identifier().equals(uuid))
	          {
	            gps.mHashMapSmartGuard.remove(uuid);
 	            gps.mSmartGuardManager.getDevice(uuid);
 	            currentGuard = null;
	          }
	       
		 return currentGuard;
	}	

	/**
	 * Key and password are stored before the lookup, so they are kept even when the guard is not
	 * cached yet and this call does nothing else. Empty strings leave any earlier entry in place.
	 */
	void connect(String uuid, String password, String key)
	{
		MotorGPS gps = (MotorGPS)cordova.getActivity();

	    if(key.length() > 0)
	       gps.mHashMapKey.put(uuid, key);
	    if(password.length() > 0)
	       gps.mHashMapPassword.put(uuid, password);

		SmartGuard sGuard = getSmartGuard(uuid);
	    if(sGuard != null)
	    {
	      // Order of cases: already connected only re-reports connected and state; otherwise a key
	      // takes priority over a password; with neither, only a log line is written.
	      if (sGuard.connected())
	      {
	    	  update_connected(sGuard.identifier(), gps.getName(sGuard.name()));
	    	  update_state(sGuard.identifier(), gps.convert_state(sGuard.state()));
	      }
	      else if(key.length() > 0)
	      {
	    	  // The key must be set before connect() so the connection attempt uses it.
	    	  sGuard.setConnectionKey(key);
	    	  sGuard.connect();
	    	  if(bInDebug){
				  Log.e(TAG, "SmartGuard connect " + uuid + " with key");
	    	  }
	      }
	      else if(password.length() > 0)
	      {
	    	  // The passkey is read as decimal digits, so "010" pairs with 10.
	    	  sGuard.pair(Integer.parseInt(password));
	    	  if(bInDebug){
	    		  Log.e(TAG, "SmartGuard pair " + uuid + " with password");
	    	  }
	     }
	     else
	     {
	    	 if(bInDebug){
				  Log.e(TAG, "SmartGuard connect " + uuid + " without password and key");
	    	 }
	     }
	   }
	}

	
	void cancelConnect(String uuid)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
		{
			if(sGuard.identifier().equals(uuid))
				sGuard.cancelConnect();
		}
	}
	
	void playSound(String uuid, int level)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
			sGuard.playSound(BlueGuard.Sound.FIND);
	}

	
	void openTrunk(String uuid)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
			sGuard.openTrunk();
	}

	void getSerialNumber(String uuid)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
			sGuard.getSerialNumber();
	}

	void getPairPasskey(String uuid)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
			sGuard.getPairPasskey();
	}

	void getAlarmConfig(String uuid)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
			sGuard.getAlarmConfig();
	}

	/**
	 * Any non-zero value counts as enabled, so 2 and 0 become true and false.
	 */
	void setAlarmConfigDeviceAlarmNotifyPhone(String uuid, int deviceAlarm, int notifyPhone)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard == null)
			return;
		boolean bDevAlarm = true;
		boolean bNotifyPhone = true;
		if(deviceAlarm == 0)
		{
			bDevAlarm = false;
		}
		if(notifyPhone == 0)
		{
			bNotifyPhone = false;
		}
		sGuard.setAlarmConfig(bDevAlarm, bNotifyPhone);
	}

	void getShockSensitivity(String uuid)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
			sGuard.getShockSensitivity();
	}
	
	void setShockSensitivity(String uuid, int nLevel)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
			sGuard.setShockSensitivity(nLevel);
	}
	
	/**
	 * The range is not returned; it is sent through the fence event callback, unclamped, unlike
	 * the 999 path in setFence.
	 */
	void getFence(String uuid)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
		{
			int nFence = sGuard.currentRangePercent();
			update_fence(uuid, nFence);
		}
	}

	// 999: use the current range as fence
	// negative: no fence
	void setFence(String uuid, int nAutoFence)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard == null)
			return;
			
		// Code 999 takes the current range and clamps it to 0..100, so 120 becomes 100 and -5
		// becomes 0. The result is applied and also reported back.
		if(999 == nAutoFence)
		{
			int nFence = sGuard.currentRangePercent();
			if(nFence < 0)
				nFence = 0;
			if(nFence > 100)
				nFence = 100;
			sGuard.setAutoArmRangePercent(nFence);
			update_fence(uuid, nFence);
		}
		else if (nAutoFence < 0)
		{
			// Every negative input is normalised to -1 before being passed on.
			sGuard.setAutoArmRangePercent(-1);
		}
		else
		{
		  // Only the upper end is clamped here, so 150 becomes 100, while 0 to 100 pass through
		  // unchanged.
		  if(nAutoFence > 100)
			nAutoFence = 100;
		  sGuard.setAutoArmRangePercent(nAutoFence);
		}
		
	}

	/**
	 * Codes 1 to 4 map to ARMED, STOPPED, STARTED and RUNNING in that order. Other codes, 0
	 * included, are only logged.
	 */
	void setState(String uuid, int nState)
	{
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard == null)
			return;
		
	   switch(nState)
	   {
	      case 1:
	    	  sGuard.setState(BlueGuard.State.ARMED);
	          break;
	      case 2:
	    	  sGuard.setState(BlueGuard.State.STOPPED);
	          break;  
	      case 3:
	    	  sGuard.setState(BlueGuard.State.STARTED);
	          break;          
	      case 4:
	    	  sGuard.setState(BlueGuard.State.RUNNING);
	    	  break;
	      default:
	    	  Log.e(TAG, "setState Error: " + uuid + ", state: " + Integer.toString(nState));
	          break;
	   }
	}

    void setName(String uuid, String name)
    {
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard == null)
			return;
		
		// An empty name is ignored rather than sent to the device.
		if(name.length() ==0)
			return;
		
		sGuard.setName(name);
    }

    void setWheel(String uuid, int nWheel)
    {
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard == null)
			return;
		
	   // Code 0 selects DIAMETER10 and 1 selects DIAMETER16; anything else is logged and no change
	   // is made.
	   switch(nWheel)
	   {
	      case 0:
              sGuard.setWheelDiameter(SmartGuard.WheelDiameter.DIAMETER10);
	          break;
	      case 1:
              sGuard.setWheelDiameter(SmartGuard.WheelDiameter.DIAMETER16);
	          break;	          
	      default:
	    	  Log.e(TAG, "setWheel Error: " + uuid + ", nWheel: " + Integer.toString(nWheel));	    	  
	          break;
	   }
    }

    void setBattery(String uuid, int battery)
    {
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard == null)
			return;
		
	   // Codes 0 to 6 select 12V, 36V, 48V, 60V, 64V, 72V and 80V in that order, so 3 selects 60V.
	   // Other codes are logged only.
	   switch(battery)
	   {
	      case 0:
	    	  sGuard.setBatteryType(SmartGuard.BatteryType.BATTERY12V);
	          break;	          
	      case 1:
	    	  sGuard.setBatteryType(SmartGuard.BatteryType.BATTERY36V);
	          break;         
	      case 2:
	    	  sGuard.setBatteryType(SmartGuard.BatteryType.BATTERY48V);
	          break;
	      case 3:
	    	  sGuard.setBatteryType(SmartGuard.BatteryType.BATTERY60V);	    	  
	          break;         
	      case 4:
	    	  sGuard.setBatteryType(SmartGuard.BatteryType.BATTERY64V);
	          break;
	      case 5:
	    	  sGuard.setBatteryType(SmartGuard.BatteryType.BATTERY72V);
	          break;         
	      case 6:
	    	  sGuard.setBatteryType(SmartGuard.BatteryType.BATTERY80V);
	          break;	    	  
	      default:
	    	  Log.e(TAG, "setBattery Error: " + uuid + ", battery: " + Integer.toString(battery));	    	  
	          break;
	   }
    }

    void setMiles(String uuid, float fMiles)
    {
		SmartGuard sGuard = getSmartGuard(uuid);
		if(sGuard != null)
		   sGuard.setMileage(fMiles);
    }

    /**
     * The scan is driven on a Cordova pool thread, not the calling thread. Any running scan is
     * stopped first, so a start request restarts scanning rather than overlapping it. Without a
     * manager nothing happens.
     */
    void btSearch(int nStart)
    {
    	 MotorGPS gps = (MotorGPS)cordova.getActivity();
    	 if (gps.mSmartGuardManager != null) {
    	      
    	     this.cordova.getThreadPool().execute(new Runnable() {
    	        public void run() {
   	              if(gps.mSmartGuardManager.isScanning()) {
 	                     gps.mSmartGuardManager.stopScan();
 	              }
 	              if(nStart != 0)  {
 		                 gps.mSmartGuardManager.scanSmartGuard();
 		                 if(bInDebug){
 		                	 Log.e(TAG, "start Scan");
 		                 }
 		          }
 	              else
 	              {
 	                 if(bInDebug){
 	                	 Log.e(TAG, "stop Scan");
 	                 }
 		          }
    	        }
    	      });
    	    
     	}
    }
    
 void phoneAlarm(int nStart)
 {
	 MotorGPS gps = (MotorGPS)cordova.getActivity();
	 
     // Only positive values play; 0 and negative values stop the audio.
     if(nStart > 0)
     {
    	 gps.playAudio(); 
    	 if(bInDebug){
    		 Log.e(TAG, "play audio");
    	 }
     }
     else
     {
    	 gps.stopAudio(); 
    	 if(bInDebug){
    		 Log.e(TAG, "stop audio");
    	 }
     }
 }

 void checkBTStatus()
 {
    	 MotorGPS gps = (MotorGPS)cordova.getActivity();
    	 String strText = gps.check_bt_status();
    	 // An empty status string sends no popup event; a non-empty one goes to the popup
    	 // callback.
    	 if(strText.length() > 0)
    	 {
   		       update_popup(strText);
    	 }
 }
     
 void initBT()
 {
    	 MotorGPS gps = (MotorGPS)cordova.getActivity();
    	 gps.BT_Init();
 }     

 /**
  * The empty body is enough: execute registers the plugin with the activity after every action,
  * this one included.
  */
 void keep_plugin_alive()
 {
 }
 
 void cancelPair(String uuid)
 {
	 SmartGuard sGuard = getSmartGuard(uuid);
	 if(sGuard != null)
	    sGuard.cancelPair();
 }
 /**
  * new Handler() binds to the calling thread's Looper, so this must be called on a thread that has
  * one. The first found event fires after mHandleMilliseconds, and later calls do nothing once
  * mHandler is set.
  */
 void startRunnable(){
 	 if (mHandler == null){
 	mHandler = new Handler();
  	 mHandler.postDelayed(runnable, mHandleMilliseconds);
   	 	 Log.e(TAG, "process has been created");
 	 }
 }
}
