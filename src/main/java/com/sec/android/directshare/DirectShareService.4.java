package com.sec.android.directshare;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import com.sec.android.directshare.ui.NotiManager;
import com.sec.android.directshare.ui.SenderActivity;
import com.sec.android.directshare.utils.SessionInfo;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DirectShareService extends Service implements WifiP2pManager.ChannelListener,
		WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener {
	
	/**
	 * Static, so the value is shared by every instance of the service.
	 */
	private static int mNfcState = 0;
	
	private int mInitWifiP2pState;						// wi-fi P2P state before connection was established
	private int mInitWifiP2pConnection;					// wi-fi P2P connection before connection was established
	private WifiP2pDevice mThisDevice = null;			// this device info
	
	// group-owner info
	private WifiP2pDevice mOwnerDevice = null;			// group-owner device info
	private ArrayList<WifiP2pDevice> mClientList;
	private boolean mIsGroupOwner = false;
	
	private String mDeviceName = null;
	private RequestListenerThread mHttpServerThread;

	private final String SUB_PATH;
	
	private String mCurrentMac;
	
	private int mState;									// state of processing
	/**
	 * Guards reads and changes of mState through lock() and unlock().
	 */
	private Semaphore mStateLock;

	private int mAction;
	
	long mMaxFileSize;									// max size of files to download
	private String updateUploadFileName;
	private int updateUploadTotalCount;
	private boolean mWifiDisplayCheck;
	private boolean mWifiDirectConnect;
	private String mSnbFolderName;
	/** file info stored for a sender */
	private SessionInfo mSessionInfoForSender;
	private Handler mHandler;
	
	   /**
	    * Returns 11 unchanged when the reflective call fails.
	    */
	   private int getWifiApState() {
	        int state = 11;
	        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        
	        // WifiManager.getWifiApState()
	        try {
	            Method method = mWifiManager.getClass().getMethod("getWifiApState");
	            state = (Integer) method.invoke(mWifiManager);
	        } catch (Exception e) {
	            Log.w("[SBeam]", "DirectShareService: getWifiApState: errmsg=[" + e.getMessage() + "]");
	        }
	        
	        return state;
	    }

	   private void setWifiApEnabled() {
		   Log.d("[SBeam]", "DirectShareService:  setWifiApEnabled ");
	       WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	       
	       // turn the Wi-Fi hotspot off
	       try {
	           // A null configuration with false switches the hotspot off. Failures are logged and
	           // ignored.
	           mWifiManager.setWifiApEnabled(null, false);
	       	}
	       catch (Exception e) {
	           Log.w("[SBeam]", "DirectShareService: setWifiApEnabled: errmsg=[" + e.getMessage() + "]");
	       		}
	   		}

	public void onPeersAvailable(WifiP2pDeviceList peers) {
		Log.d("[SBeam]", "----> onPeersAvailable [" + peers.getDeviceList().size() + "][" + mState + "][" + mAction + "]");
		
		final Collection<WifiP2pDevice> devList = peers.getDeviceList();
	    final Iterator<WifiP2pDevice> iter = devList.iterator();
	    WifiP2pDevice dev;
	    
	    while (iter.hasNext()) {
    		dev = iter.next();
	    	
    		if(mAction == 2 && dev.deviceAddress.equals(mCurrentMac)) {
    			Log.d("[SBeam]", "----> da=[" + getMac(dev.deviceAddress) + "]");
    			Log.d("[SBeam]", "      deviceName=[" + dev.deviceName + "]");
    			Log.d("[SBeam]", "      status=[" + getDeviceStatus(dev.status)+ "]");
    			Log.d("[SBeam]", "      isGroupOwner=[" + dev.isGroupOwner() + "]");
    			Log.d("[SBeam]", "      isGroupClient=[" + dev.isGroupClient() + "]");
    			Log.d("[SBeam]", "      GOdeviceName=[" + dev.GOdeviceName + "]");

    			// Save the peer's name.
    			setDeviceName(dev.deviceName);
	    	}
	    	
		    // Lock and unlock run once per peer, inside the loop. Each case releases the lock
		    // before connecting, rediscovering or stopping.
		    lock(mStateLock);
	    	switch(mState) {			
	    	case 101:
	    		unlock(mStateLock);
	    		
	    		// Connect only to a peer that is not in a group yet.
	    		if(mAction == 2 &&
	    		dev.deviceAddress.equals(mCurrentMac) && !dev.isGroupOwner() && 
	    		dev.isGroupClient() == null && dev.GOdeviceName == null) {
	    					
	    			mWifiDirectConnect = true;
	    			
	    			if(wifiDirect_connect(mCurrentMac))
	    				setState(104);
	    			else
	    				wifiDirect_discoverPeers();
	    		}
	    		break;
	    		
	    	case 102:
	    		unlock(mStateLock);
	    		
	    	   	if (dev.status == WifiP2pDevice.INVITED) {
	    				
	    	   		Log.d("[SBeam]", "----> da=[" + getMac(dev.deviceAddress) + "]" + 
	    	   												", deviceName=[" + dev.deviceName + "]" + 
	    	   												", status=[" + getDeviceStatus(dev.status)+ "]");
	    	   	}
	    		break;
	    		
	    	case 104:
	    		unlock(mStateLock);
	    		
	    	   	if(mAction == 2 && dev.deviceAddress.equals(mCurrentMac)) {
	    			Log.d("[SBeam]", "----> da=[" + getMac(dev.deviceAddress) + "]" + 
												", deviceName=[" + dev.deviceName + "]" + 
												", status=[" + getDeviceStatus(dev.status)+ "]");
	    		}
	    	   	
	    	   	// A FAILED status for the chosen peer while connecting cancels the attempt,
	    	   	// reports error 203 and stops the service.
	    	   	if(dev.deviceAddress.equals(mCurrentMac) && dev.status == WifiP2pDevice.FAILED) {
	    	   		wifiDirectCancelByCondition();
	    	   		notifyDownloadError(203);
	    	   		stopService();
	    	   	}
	    		break;
	    		
	    	default:
	    		unlock(mStateLock);
	    		break;
	    	}
		}
	}

	public void onConnectionInfoAvailable(WifiP2pInfo arg0) {
	}

	public void onGroupInfoAvailable(WifiP2pGroup arg0) {
		Log.d("[SBeam]", "DirectShareService: ----> onGroupInfoAvailable");
		
		if(arg0 == null) {
			Log.w("[SBeam]", "onGroupInfoAvailable: arg0 is null");
			return;
		}
		
		// When this device owns the group, it reports itself as owner from mThisDevice rather than
		// arg0.getOwner().
		if(mIsGroupOwner) 
			mOwnerDevice = mThisDevice;
		else 
			mOwnerDevice = arg0.getOwner();
			
		if(mOwnerDevice == null) {
			Log.w("[SBeam]", "onGroupInfoAvailable: mOwnerDevice is null");
			return;
		}
		
		Log.d("[SBeam]", "Owner:");
		Log.d("[SBeam]", "    da=[" + getMac(mOwnerDevice.deviceAddress) + "]");
		Log.d("[SBeam]", "    deviceName=[" + mOwnerDevice.deviceName + "]");
		Log.d("[SBeam]", "    primaryDeviceType=[" + mOwnerDevice.primaryDeviceType + "]");
		Log.d("[SBeam]", "    secondaryDeviceType=[" + mOwnerDevice.secondaryDeviceType + "]");
		Log.d("[SBeam]", "    status=[" + getDeviceStatus(mOwnerDevice.status) + "]");
		
		if( arg0.getClientList() != null) {
			Log.d("[SBeam]", "Client:");
			final Iterator<WifiP2pDevice> iter = arg0.getClientList().iterator();
		    WifiP2pDevice dev;
		    
		    while (iter.hasNext()) {
	    		dev = iter.next();
	    		Log.d("[SBeam]", "    da=[" + getMac(dev.deviceAddress) + "]");
	    		Log.d("[SBeam]", "    deviceName=[" + dev.deviceName + "]");
	    		Log.d("[SBeam]", "    primaryDeviceType=[" + dev.primaryDeviceType + "]");
	    		Log.d("[SBeam]", "    secondaryDeviceType=[" + dev.secondaryDeviceType + "]");
	    		Log.d("[SBeam]", "    status=[" + getDeviceStatus(dev.status) + "]");
	    		// Clients are appended on every callback and this method does not clear the list,
	    		// so a repeated callback can add the same device again. isClientList() reads this
	    		// list.
	    		mClientList.add(dev);
		    	}
		}
		
		// The lock is held only while mState is read and the next state is set. Each branch
		// releases it before doAction() or wifiDirect_removeGroup().
		lock(mStateLock);
		switch(mState) {
    	case 106:
    		// In the group-owner case the peer must appear among our clients. In the client case
    		// the peer must be the owner. Otherwise the group is removed (state 107), unless
    		// mWifiDisplayCheck is set, in which case the group is kept (state 114).
    		if(mAction == 2) {
    			if(mIsGroupOwner) {
    				if(isClientList(mCurrentMac)) {
    					// mNfcState 2 selects state 108, and any other value selects 112. Both
    					// continue with doAction(509, 0).
    					if(mNfcState == 2) {
    						setState(108);
    						unlock(mStateLock);
    						doAction(509, 0);
    					} else {
    						setState(112);
    						unlock(mStateLock);
    						doAction(509, 0);
    					}
    					
    					setDeviceName(getClientDeviceName(mCurrentMac));
	    			} else{
	    				if(mWifiDisplayCheck){
	    					setState(114);
	    					unlock(mStateLock);
	    				} else {
	    					setState(107);
							unlock(mStateLock);
	    					wifiDirect_removeGroup();
	    				}
    				} 
    			} else {
    				// As a client, the peer is accepted only if it is the group owner. Being
    				// another client of the same group still leads to removing the group.
    				if(mOwnerDevice.deviceAddress.equals(mCurrentMac)) {

						if(mNfcState == 2) {
							setState(109);
							unlock(mStateLock);
							 doAction(509, 0);
						} else {
							setState(112);
							unlock(mStateLock);
							 doAction(509, 0);
						}

	    				setDeviceName(mOwnerDevice.deviceName);
	    			} else {
	    				if(isClientList(mCurrentMac)) {
	    					setState(107);
	    					unlock(mStateLock);
	    					wifiDirect_removeGroup();
	    				} else {
	    					setState(107);
	    					unlock(mStateLock);
	    					wifiDirect_removeGroup();
	    				}
	    			}	    				
    			}
    		} else if(mAction == 3) {
    			// For action 3 only the group owner advances. A client stays in state 106.
    			if(mIsGroupOwner) {		 
    				setState(108);
					unlock(mStateLock);
					 doAction(509, 0);
    			} else
    				unlock(mStateLock);
    		} else
    			unlock(mStateLock);
    		break;
    		
    	default:
			unlock(mStateLock);
    		break;
    	}
	}

	public void onChannelDisconnected() {
		Log.d("[SBeam]", "DirectShareService: ----> onChannelDisconnected");
	}
		
	private boolean StartWebServer(String ipAddress) {
		try {
			// The server is started only once. The method returns false when a server already
			// exists or startup throws. The daemon flag keeps the listener thread from holding the
			// process alive.
			if(mHttpServerThread == null) {
				fileScan();
				mHttpServerThread = new RequestListenerThread(this, ipAddress, 15000, "/",null);
				mHttpServerThread.setDaemon(true);
				mHttpServerThread.start();
	
	 			return true;
			}
   		} catch (Exception e) {
   			Log.e("[SBeam]", "DirectShareService: StartWebServer: errmsg=[" + e.getMessage() + "]" );	
   		}
		return false;
	}
	
	private boolean StopWebServer() {
		
		if(mHttpServerThread != null) {
			fileScan();
			mHttpServerThread.stopThread();
		}
			
		// The sender session is cleared even when no server was running, and the method always
		// reports success.
		mHttpServerThread = null;
		mSessionInfoForSender = null;
		return true;
	}


	private void setWifiState(int wifi_p2p_state_int, int wifi_p2p_connection_int)
	{
		String wifiInitState = getSharedPreferences(getApplicationContext(), "WifiInitState");
		String wifiConnection = getSharedPreferences(getApplicationContext(), "WifiConnection");
		
		// Values already stored take precedence over the arguments, so the first recorded state is
		// kept until the keys are removed. Both keys must be non-empty, and they must parse as
		// integers.
		if(!wifiInitState.equals("") && !wifiConnection.equals(""))	{ 
			mInitWifiP2pState = Integer.parseInt(wifiInitState);
			mInitWifiP2pConnection = Integer.parseInt(wifiConnection);
		} else {
			setSharedPreferences(getApplicationContext(), "WifiInitState", Integer.toString(wifi_p2p_state_int));
			setSharedPreferences(getApplicationContext(), "WifiConnection", Integer.toString(wifi_p2p_connection_int));
			
			mInitWifiP2pState = wifi_p2p_state_int;
			mInitWifiP2pConnection = wifi_p2p_connection_int;
			
			Log.d("[SBeam]", "DirectShareService: Set Shared Preferences");
		
			if (wifi_p2p_state_int == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				if(wifi_p2p_connection_int == 0) {
					Log.d("[SBeam]", "    WiFi State=[WIFI_P2P_STATE_ENABLED]");
					Log.d("[SBeam]", "    WiFi Connectione=[DISCONNECTED]");
				} else { // Wi-Fi Direct is connected
					Log.d("[SBeam]", "    WiFi State=[WIFI_P2P_STATE_ENABLED]");
					Log.d("[SBeam]", "    WiFi Connectione=[CONNECTED]");
				}
			} else { // WIFI_P2P_STATE_DISABLED 
				if(wifi_p2p_connection_int == 0) {
					Log.d("[SBeam]", "    WiFi State=[WIFI_P2P_STATE_DISABLED]");
					Log.d("[SBeam]", "    WiFi Connectione=[DISCONNECTED]");
				} else {
					Log.d("[SBeam]", "    WiFi State=[WIFI_P2P_STATE_DISABLED]");
					Log.d("[SBeam]", "    WiFi Connectione=[CONNECTED]");
				}
			}
		}
	}
	
	public static void setSharedPreferences(Context mContext, String name , String value){
		SharedPreferences settings = mContext.getSharedPreferences("s_beam_setting", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		// commit() writes synchronously, so a read right after sees the value.
		editor.commit();
	}
	
	public static String getSharedPreferences(Context mContext, String name){
		SharedPreferences settings = mContext.getSharedPreferences("s_beam_setting", 0);
		// Returns "" for a missing key, and callers treat "" as unset.
		return settings.getString(name, "");
	}
	
	public static void removeSharedPreferences(Context mContext, String name){
		Log.w("[SBeam]", "DirectShareService: remove shared preferences, name=[" + name + "]");
		
		SharedPreferences settings = mContext.getSharedPreferences("s_beam_setting", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(name);
		editor.commit();
	}
	
	
	/**
	 * This is not a mutual-exclusion lock. It takes every free permit, or waits up to 200 ms for
	 * one when none are free. On timeout it only logs and returns, so the caller goes on without
	 * holding anything.
	 */
	private void lock(Semaphore lock) {
		try {
			int permits = lock.availablePermits();

			if( permits == 0) {
				if( !lock.tryAcquire(1, 200, TimeUnit.MILLISECONDS ) )
					Log.w("[SBeam]", "DirectShareService: ----------> lock: tryAcquire() return false, permits=[" + permits + "]");
			} else if( permits > 0 ) {
				if( !lock.tryAcquire(permits, 200, TimeUnit.MILLISECONDS) )
					Log.w("[SBeam]", "DirectShareService: ----------> lock: tryAcquire() return false, permits=[" + permits + "]");
			}	
	           
		} catch (InterruptedException e) {
			Log.e("[SBeam]", "DirectShareService: lock: "+e);
		}
	}
	
	/**
	 * Releases one permit only when none are free; otherwise it only logs. Every path after lock()
	 * must call this exactly once, which is why each switch branch unlocks on its own.
	 */
	private void unlock(Semaphore lock) {
		int permits = lock.availablePermits();

		if( permits == 0) {
            lock.release();
        } else {
        	Log.w("[SBeam]", "DirectShareService: ----------> unlock: invalid permits=[" + permits + "]");
        }
	}

	
	private void setDeviceName(String deviceName) {
		// Only the first non-empty name is kept. Later names are ignored, and null or empty input
		// is only logged.
		if(deviceName != null && !deviceName.isEmpty()) {
			if(mDeviceName == null || mDeviceName.isEmpty()) {
				mDeviceName = deviceName;
				Log.w("[SBeam]", "setDeviceName = [" + mDeviceName + "]");
			}
		} else {
			Log.w("[SBeam]", "setDeviceName : invalid string");
		}
	}
	
	private void sendMsgSendingToFail() {
		Log.d("[SBeam]", "DirectShareService: sendMsgSendingToFail");
		
		lock(mStateLock);
		// Only action 1 reacts. State 112 posts message 100 to the handler, and state 103 stops
		// the service. Any other state does nothing.
		if(mAction == 1) {
		    if(mState == 112) {
		    	unlock(mStateLock);
				mHandler.sendEmptyMessage(100);
		    } else if(mState == 103) {
		    	unlock(mStateLock);
		    	stopService();
		    } else
		    	unlock(mStateLock);
		} else
			unlock(mStateLock);
	}
		
	private String getSnbFolderName() {
		String ret_name = SUB_PATH;

		// An empty mSnbFolderName means "not resolved yet". The field must not be null. Because
		// isSupportMenuTreeForK() returns true, the first branch is always taken and SUB_PATH is
		// used.
		if(mSnbFolderName.equals("")) {
				if(isSupportMenuTreeForK()) {
					Log.d("[SBeam]", "DirectShareService: getSnbFolderName : K ");			
					ret_name= SUB_PATH;		
					mSnbFolderName = ret_name;
				}else{
					try {
						getPackageManager().getApplicationInfo("com.samsung.android.snote", 0);
						// This branch does not store the name, so the lookup repeats on the next
						// call.
						ret_name = "SnoteData";	
					} catch(PackageManager.NameNotFoundException e) {
						Log.d("[SBeam]", "DirectShareService: getSnbFolderName : there is no provider " + e);
						try {
							getPackageManager().getApplicationInfo("com.sec.android.provider.snote", 0);
				
							Cursor cur = null;
							try {	
								cur = getContentResolver().query(Uri.parse("content://com.infraware.provider.SNoteProvider/appInfo"), new String[]{"AppName"}, null, null, null); 
								if(cur != null && cur.moveToNext()) { 
										ret_name = cur.getString(0);
										Log.d("[SBeam]", "DirectShareService: getSnbFolderName : " + ret_name);		 
				
										// "TextMemo" maps to "TMemo", "SMemo" and "TMemo" are
										// kept, and any other name becomes "S Note". If the query
										// returns no row, SUB_PATH is kept.
										if("TextMemo".equals(ret_name)) {
											ret_name = "TMemo";
										} else if("SMemo".equals(ret_name)
												 || "TMemo".equals(ret_name))
										{
											// the name is used as it is
										} else {
											ret_name = "S Note";	
										}
								}
							} catch(Exception e1) {
								Log.d("[SBeam]", "DirectShareService: getSnbFolderName : query " + e1);		
							} finally {
								if (cur != null) cur.close();
							}
							
							mSnbFolderName = ret_name;		
						} catch(PackageManager.NameNotFoundException e1) {
							Log.d("[SBeam]", "DirectShareService: getSnbFolderName : there is no provider " + e1);				
							ret_name= SUB_PATH;		
							mSnbFolderName = ret_name;
						}
					}				
				}
		} else {
			Log.d("[SBeam]", "DirectShareService: getSnbFolderName : saved name " + mSnbFolderName);	
			ret_name = mSnbFolderName;
		}

		return ret_name;
	}	

	/**
	 * Prefers this device's P2P name, then the system "device_name" setting, then the global P2P
	 * device name. The result can still be null.
	 */
	private String getDeviceName() {
		String deviceName = null;
		if (mThisDevice != null) {
			deviceName = mThisDevice.deviceName;
		} else {
			deviceName = Settings.System.getString(getContentResolver(), "device_name");
			if (TextUtils.isEmpty(deviceName)) {
	        	deviceName = Settings.Global.getString(getContentResolver(), "wifi_p2p_device_name");
	    	}
	    	Log.e("[SBeam]", "DirectShareService: getDeviceName: "+ deviceName);
		}
		
		return deviceName;
	}
	/*
	 * return : true if the K menu tree is used
	 */
	public static boolean isSupportMenuTreeForK()
	{
		return true;
	}
	
	/**
	 * An sval of 0 never counts as busy. States 100 to 109, 112 to 117 and 119 count as in
	 * progress. When busy and dval differs from sval, a dval of 1 broadcasts a stop and a dval of
	 * 2 reports error 204.
	 */
	private boolean isProgress(int sval, int dval) {
		boolean ret_val = false;

		Log.e("[SBeam]", "DirectShareService: isProgress: [" + sval + "]=>[" + dval + "] state[" + mState + "]");
		
		if( sval != 0 ) {
			lock(mStateLock);
			switch(mState) {
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 119:
				if( sval != dval ) {
					if(dval == 1)
						notifyStopService();
					else if(dval == 2)
						notifyDownloadError(204);
				}
				unlock(mStateLock);
				ret_val = true;
				break;
			default:
				unlock(mStateLock);
				break;
			}
		}
		
		return ret_val;
	}
	
	private void auditLog(boolean outcome, String message) {
		try {
			Uri uriContentUri = Uri.parse("content://com.sec.knox.provider/AuditLog");
			ContentValues cvLogValues = new ContentValues();
			cvLogValues.put("severity", 5);
			cvLogValues.put("group", 5);
			cvLogValues.put("outcome", outcome);
			// The "uid" column receives the process id from myPid().
			cvLogValues.put("uid", android.os.Process.myPid());
			cvLogValues.put("component", "DirectShareService");
			cvLogValues.put("message", message);
			
			getApplicationContext().getContentResolver().insert(uriContentUri, cvLogValues);
		} catch(Exception e) {
			Log.e("[SBeam]", "DirectShareService: auditLog: errmsg=[" + e.getMessage() + "]");
		}
	}

	private void removeSticky(String action) {
		Intent intent = new Intent(action);
		
		intent.setPackage("com.sec.android.directshare");
		removeStickyBroadcast(intent);		
	}
	
	private void startSenderActivity() {
		
		UpLoadStartNotification("","" , 1); // show the upload notification
		
		Intent sendIntent = new Intent(this, SenderActivity.class);
		// Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP reuses an
		// existing SenderActivity.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setPackage("com.sec.android.directshare");
		startActivity(sendIntent);
	}
	
	private void startUpload(String filename , String deviceName , int count) {
		
		updateUploadTotalCount = count;
		updateUploadFileName = filename;
	
		UpLoadstateNotification(filename,deviceName,count); // send uploading notification
		
		Intent intent = new Intent("com.sec.android.directshare.UPLOAD_START_ACTION");
		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("filename", filename);
		intent.putExtra("device_name", deviceName);
		intent.putExtra("count",count);
		// The broadcast is sticky so receivers registered later still get the upload start.
		// removeSticky() clears it.
		sendStickyBroadcast(intent);
		Log.d("[SBeam]", "DirectShareService: startUpload: sendStickyBroadcast");
	}
	
	
	private void updateUploadPrgress(int progress) {
		Intent intent = new Intent("com.sec.android.directshare.UPLOAD_STATE_ACTION");
		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("progress", progress);
		sendBroadcast(intent);
	}
	
	private void uploaded() {
		NotiManager notimgr = new NotiManager( getApplicationContext() );
		notimgr.addUploaded( mDeviceName );

		Intent intent = new Intent("com.sec.android.directshare.UPLOAD_COMPLETED_ACTION");
		intent.setPackage("com.sec.android.directshare");
		sendBroadcast(intent);
	}

	
	private void updateUploadFileInfo( String entry , int progress , int filecount, int totalcount)
	{
			Intent intent = new Intent("com.sec.android.directshare.UPLOAD_FILEINFO_ACTION");
			intent.setPackage("com.sec.android.directshare");
			intent.putExtra("filename", entry );
			intent.putExtra("progress", progress  );
			intent.putExtra("count",filecount);
			intent.putExtra("totalCount",totalcount);
			sendBroadcast(intent);
	}

	private void updateUploadFileCount( String entry , int filecount, int totalcount  )
	{
		Intent intent = new Intent("com.sec.android.directshare.UPLOAD_COMPLETED_ONEFILE_ACTION");
		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("filepath", entry );
		intent.putExtra("count", filecount );
		intent.putExtra("totalCount", totalcount  );
		sendBroadcast(intent);
	}
	
	
	private void notifyStopService() {
		Intent intent = new Intent("com.sec.android.directshare.STOP_SERVICE_ACTION");
		intent.setPackage("com.sec.android.directshare");
		sendStickyBroadcast(intent);
	}
	
	
	private void startDownload( long file_size , long max_file_size,  String entryName, String deviceName) {
		Intent intent = new Intent("com.sec.android.directshare.DOWNLOAD_START_ACTION" );

		intent.setPackage("com.sec.android.directshare");
		// "filesize" is sent as a String while "totalsize" is a long, so receivers must read each
		// with the matching type.
		intent.putExtra("filesize", "" + file_size);
		intent.putExtra("filename", entryName);
		intent.putExtra("totalsize", max_file_size);
		intent.putExtra("device_name", deviceName);
		sendStickyBroadcast(intent);
	}
	
	private void updateDownloadProgress(long filesize, String deviceName, int nTmp, int totalCnt) {

		// The value is multiplied by 100 before dividing so integer division keeps the percentage.
		// For example, 250 of 1000 bytes gives 25. A zero mMaxFileSize makes the long division
		// throw ArithmeticException.
		int progress = (int) ((100*filesize)/mMaxFileSize);
		
		Intent intent = new Intent("com.sec.android.directshare.DOWNLOAD_STATE_ACTION");
		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("device_name", deviceName);
		intent.putExtra("progress", progress);
		intent.putExtra("count", nTmp);
		intent.putExtra("totalCount", totalCnt);
		sendBroadcast(intent);
	}
	
	private void downloaded( String entryName , int n, int total) {	
		Intent intent = new Intent("com.sec.android.directshare.DOWNLOAD_COMPLETED_ACTION");
		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("filename", entryName);
		intent.putExtra("count", n);
		intent.putExtra("totalCount", total);
		sendBroadcast(intent);	
	}
}
