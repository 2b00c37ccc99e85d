/*
 * Runs as a sticky foreground service that waits one minute after a start request and then returns
 * Wi-Fi Direct toward the state recorded before sharing began. onStartCommand records that initial
 * P2P state and connection and registers a receiver that tracks the current P2P state, the P2P
 * connection and whether an access point is connected. It then starts a polling thread that checks
 * the clock every 100 ms. After 60 seconds the thread removes the group and/or disables P2P based
 * on those fields, clears the "WifiInitState" preference and stops the service. A stop action ends
 * the thread early.
 */
package com.sec.android.directshare;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.IBinder;
import android.util.Log;

public class DirectShareDisableWifiService extends Service {
	/**
	 * Time of the last start request in milliseconds; 0 means no timer is set, and the polling
	 * thread acts only once it is set.
	 */
	private long mStartTime = 0;
	private Thread mThread = null;

	/**
	 * P2P state and connection flag from before sharing, supplied by the caller; they decide
	 * whether P2P is disabled and whether the group is removed.
	 */
	private int mInitWifiP2pState = 0;
	private int mInitWifiP2pConnection = 0;
	private String mConnectedMac = null;

	private boolean mWifiDirectInit = false;
	private Channel mChannel = null;
	private WifiP2pManager mManager = null;
	private BroadcastReceiver mReceiver = null;

	/**
	 * Last P2P state from a state broadcast; it stays 0, which matches neither
	 * WIFI_P2P_STATE_ENABLED nor WIFI_P2P_STATE_DISABLED, until the first broadcast arrives.
	 */
	private int mWifiP2pState = 0;
	/**
	 * The first detailed state seen is kept as the baseline, and mIsConnectionChanged becomes true
	 * once a later broadcast reports a different state; it is never reset.
	 */
	private DetailedState mDetailState = null;
	/**
	 * True while the Wi-Fi station is connected to an access point; while it is set,
	 * wifiDirect_disable leaves P2P on.
	 */
	private boolean mbConnectedAp = false;
	private boolean mIsConnectionChanged = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("[SBeam]", "DirectShareDisableWifiService: onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		Log.d("[SBeam]", "DirectShareDisableWifiService: onDestroy");
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system delivers a null intent when it restarts this START_STICKY service; with no
		// caller extras, P2P is assumed to have been disabled with no connection, and the
		// one-minute timer restarts.
		if (intent == null) {
			Log.d("[SBeam]", "DirectShareDisableWifiService: onStartCommand: intent is null");
			mInitWifiP2pState = WifiP2pManager.WIFI_P2P_STATE_DISABLED;
			mInitWifiP2pConnection = 0;
			mStartTime = System.currentTimeMillis();
			wifiDirect_init();
			startDisableWifiDirect();
		} else {
			// The notification id is fixed, so repeated start requests replace the same foreground
			// notification.
			startForeground(36518, new Notification());
			String action = intent.getAction();
			Log.d("[SBeam]", "DirectShareDisableWifiService: onStartCommand: action=[" + action + "]");

			if (action
					.equals("com.sec.android.directshare.DIRECT_SHARE_DISABLE_WIFI_ACTION")) {
				mInitWifiP2pState = intent.getIntExtra("set_wifi_state", 0);
				mInitWifiP2pConnection = intent.getIntExtra("set_wifi_connection", 0);
				mConnectedMac = intent.getStringExtra("set_wifi_mac");
				Log.d("[SBeam]", "DirectShareDisableWifiService:  mInitWifiP2pState=[" + mInitWifiP2pState + "]");
				Log.d("[SBeam]", "DirectShareDisableWifiService:  mInitWifiP2pConnection=[" + mInitWifiP2pConnection + "]");
				Log.d("[SBeam]", "DirectShareDisableWifiService:  mConnectedMac=[" + mConnectedMac + "]");

				mStartTime = System.currentTimeMillis();
				wifiDirect_init();
				startDisableWifiDirect();
			} else if (action.equals("com.sec.android.directshare.DIRECT_SHARE_STOP_DISABLE_WIFI_ACTION")) {
				stopDisableWifiDirect();
				stopSelf();
			}
		}
		return START_STICKY;
	}

	private void startDisableWifiDirect() {
		// Only one polling thread is ever started, because mThread is never cleared; later start
		// requests in the same instance only reset mStartTime and the initial state fields.
		if (mThread == null) {
			mThread = new DisableWifiDirect();
			mThread.start();
		}
	}

	private void stopDisableWifiDirect() {
		if (mThread != null) {
			mThread.interrupt();
			try {
				mThread.join(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the P2P channel and registers the receiver once per service instance; the flag keeps
	 * the receiver from being registered twice, and onDestroy unregisters it.
	 */
	private void wifiDirect_init() {
		if (mWifiDirectInit == false) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
			mChannel = mManager.initialize(this, getMainLooper(), null);
			mReceiver = new WifiDirectBroadcastReceiver();
			registerReceiver(mReceiver, intentFilter);

			mWifiDirectInit = true;
		}
	}

	/**
	 * Disables P2P through the channel unless an access point connection is active; it does
	 * nothing before wifiDirect_init has created the manager and channel.
	 */
	public void wifiDirect_disable() {
		if (mbConnectedAp) {
			Log.d("[SBeam]", "DirectShareDisableWifiService: ----> disableP2p() : ignore! AP is connected");
		} else {
			if (mManager != null && mChannel != null) {
				Log.d("[SBeam]", "DirectShareDisableWifiService: ----> disableP2p()");
				try {
					mManager.getClass().getMethod("disableP2p", Channel.class).invoke(mManager, mChannel);
				} catch (Exception e) {
					Log.w("[SBeam]", "DirectShareDisableWifiService: disableP2p: errmsg=[" + e + "]");
				}
			}
		}
	}

	/**
	 * Asks the framework to remove the current P2P group; the result arrives asynchronously on the
	 * main looper the channel was given and is only logged.
	 */
	private void wifiDirect_removeGroup() {
		if (mManager != null && mChannel != null) {
			Log.d("[SBeam]", "DirectShareDisableWifiService: ----> removeGroup");
			mManager.removeGroup(mChannel, new ActionListener() {
				@Override
				public void onSuccess() {
					Log.d("[SBeam]", "DirectShareDisableWifiService: onSuccess: removeGroup");
				}

				@Override
				public void onFailure(int reason) {
					Log.e("[SBeam]", "DirectShareDisableWifiService: onFailure: removeGroup");
				}
			});
		}
	}

	private class WifiDirectBroadcastReceiver extends BroadcastReceiver {

		public WifiDirectBroadcastReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				mWifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				if (mWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					Log.d("[SBeam]", "DirectShareDisableWifiService: WIFI_P2P_STATE_ENABLED");
				} else if (mWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
					Log.d("[SBeam]", "DirectShareDisableWifiService: WIFI_P2P_STATE_DISABLED");
				}
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				DetailedState detailState = networkInfo.getDetailedState();
				Log.d("[SBeam]", "DirectShareDisableWifiService: WIFI_P2P_CONNECTION_CHANGED_ACTION");
				// The first connection broadcast after registration only sets the baseline, so a
				// link that was already up is not counted as a change.
				if (mDetailState == null) {
					mDetailState = detailState;
				} else if (mDetailState != detailState) {
					mIsConnectionChanged = true;
					Log.d("[SBeam]", "DirectShareDisableWifiService: ****> Connection Changed");
				}
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (netInfo == null) {
					Log.e("[SBeam]", "DirectShareDisableWifiService: fail to extrainfo : " + action);
					return;
				}
				// Only Wi-Fi station events change mbConnectedAp; states other than CONNECTED and
				// DISCONNECTED keep the last value.
				if (ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
					State netState = netInfo.getState();
					Log.d("[SBeam]", "DirectShareDisableWifiService: WIFI netInfo : " + netState.toString());
					if (State.CONNECTED == netState) {
						mbConnectedAp = true;
					} else if (State.DISCONNECTED == netState) {
						mbConnectedAp = false;
					}
				}
			}
		}
	}

	private class DisableWifiDirect extends Thread {

		@Override
		public void run() {
			super.run();

			Log.d("[SBeam]", "DirectShareDisableWifiService: DisableWifiDirect start.");
			while (true) {
				if (isInterrupted())
					break;

				long curTime = System.currentTimeMillis();

				// Give up on Wi-Fi Direct one minute after the start request
				if (mStartTime != 0) {
					// For example, a request at t = 1000 ms is handled at the first poll after t =
					// 61000 ms.
					if (mStartTime + 60000L < curTime) {
						Log.d("[SBeam]", "DirectShareDisableWifiService: DisableWifiDirect: disable wifi direct.");

						// A state of 0 means no state broadcast arrived, so P2P is disabled unless
						// an access point is connected; a DISABLED state takes no action.
						if (mWifiP2pState == 0) {
							wifiDirect_disable();
						} else if (mWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
							// The group is removed only when the connection looks unchanged since
							// it was first seen and the caller reported no connection at the
							// start, so a connection that existed before sharing is left alone.
							if (mDetailState == DetailedState.CONNECTED) {
								if (mIsConnectionChanged == false) {
									if (mInitWifiP2pConnection == 0) {
										wifiDirect_removeGroup();
									}
								}

								// P2P is turned off only if it was off before sharing; with an
								// enabled initial state it keeps running.
								if (mInitWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
									wifiDirect_disable();
								}
							} else {
								if (mInitWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
									wifiDirect_disable();
								}
							}
						}

						// The saved initial state is dropped and the service stops itself; break
						// ends the loop even though stopSelf takes effect later.
						DirectShareService.removeSharedPreferences(
								getApplicationContext(), "WifiInitState");
						stopSelf();
						break;
					}
				}

				try {
					// An interrupt during sleep lands here and ends the loop, as the isInterrupted
					// check above does between sleeps.
					sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}

			Log.d("[SBeam]", "DirectShareDisableWifiService: DisableWifiDirect end.");
		}
	}
}
