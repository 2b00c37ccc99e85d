package com.sec.android.directshare;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;
import com.sec.android.directshare.ui.NotiManager;
import com.sec.android.directshare.utils.NdefParser;
import com.sec.android.directshare.utils.SessionInfo;
import com.sec.android.directshare.utils.Utils;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Runs one S Beam send or receive over Wi-Fi Direct. Intents select the action, and mState only
 * changes between lock(mStateLock) and unlock(mStateLock).
 */
public class DirectShareService extends Service implements WifiP2pManager.ChannelListener,
        WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener {

	/**
	 * Static, so the NFC link state outlives a single service instance within the process. This
	 * file sets 1 on NFC connect and 2 on NFC disconnect.
	 */
	private static int mNfcState = 0;
	private NetworkInfo.DetailedState mDetailedState;
	private PowerManager.WakeLock mWakeLock;
	private ArrayList<WifiP2pDevice> mClientList;
	private boolean mIsGroupOwner;
	private DownloadInfo mDownloadInfo;
	private int mDeviceMode;
	private int mDownloadedCount;
	private int mMediaScanCount;
	private long mNextDownloadStateTime;
	private int mLastPercent;
	private String mCurrentMac;
	private int mState;
	private Semaphore mStateLock;
	/**
	 * Set to 1 by startAction, 2 by a first download and 0 when the current state rejects the
	 * action.
	 */
	private int mAction;
	long mSumReadByte;
	long mMaxFileSize;
	int mMaxCount;
	private String updateUploadFileName;
	private int updateUploadPercent;
	private int updateUploadCount;
	private int updateUploadTotalCount;
	private String updateDownloadFileName;
	private int updateDownloadPercent;
	private int updateDownloadCount;
	private long mStartTime;
	private long mLastActionTime;
	/**
	 * Used with mLastActionTime to spot one NFC touch that arrives as both a start and a download
	 * intent within 3000 ms.
	 */
	private int mLastAction;
	private long mDiscoverPeersTime;
	private long mRequestNfcConnectTime;
	private long mFirstNfcDisconnectTime;
	private long mP2pSendCompleteTime;
	private int mRequestNfcConnectRetry;
	private boolean mIsStartAction;
	private boolean mIsNfcStartAction;
	private NotiManager mNotiManager;
	private int mWifiApState;
	private boolean mWifiDisplayCheck;
	private boolean mWifiHotspotCheck;
	private boolean mIsSocketConnected;
	private boolean mWifiDirectConnect;
	private long mWaitActionTime;
	private SessionInfo mSessionInfo;
	private SessionInfo mSessionInfoForSender;
	private ContextThemeWrapper mThemeContext;
	private Handler mHandler;

	/**
	 * Every path returns START_NOT_STICKY, so the system never restarts the service with a
	 * redelivered intent after the process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;
		Intent i = null;
		int from = 0;

		if (intent == null) {
			Log.w("[SBeam]", "DirectShareService: onStartCommand : null intent");
			return START_NOT_STICKY;
		}
		action = intent.getAction();

		Log.d("[SBeam]", "DirectShareService: onStartCommand: action=[" + action
				+ "]");

		if (action == null) {
			stopService();
			return START_NOT_STICKY;
		}

		/*
		 * ACTION_START to start the Application
		 */
		if (action.equals("com.sec.android.directshare.DIRECT_SHARE_START_ACTION")) {

			if (mNfcState == 2) {
				Log.e("[SBeam]", "DirectShareService: nfc state is disconnected");
			}

			mDeviceMode = 600;
			stopDisconnectUi(0);

			from = intent.getIntExtra("com.sec.android.directshare.extra_from", 0);

			// Any nonzero extra_from is treated as an NFC send-complete start, not an app launch.
			if (from == 0) {
				Log.d("[SBeam]", "DirectShareService: from=[APP]");
				mIsStartAction = true;
			} else {
				Log.d("[SBeam]", "DirectShareService: from=[NFC:SEND_COMPLETE]");
				mIsNfcStartAction = true;
			}

			if (from == 0) {
				if (Utils.isCalling(this)) {
					Toast.makeText(mThemeContext, getString(R.string.toast_not_calling), Toast.LENGTH_LONG).show();
					stopService();
					mIsStartAction = false;
					return START_NOT_STICKY;
				} else if (isProgress(mLastAction, 1)) {
					mHandler.sendEmptyMessage(104);
					return START_NOT_STICKY;
				}
			}

			// A start within 3000 ms of a download is taken as the same touch and is cancelled
			// instead of sent. Example: download at 10000 ms and start at 12500 ms gives 2500 <
			// 3000, so the start is cancelled.
			if (mLastAction == 2) {
				Log.w("[SBeam]", "DirectShareService: onStartCommand: in ACTION_DOWNLOAD");
				if (System.currentTimeMillis() - mLastActionTime < 3000L) {
					Log.w("[SBeam]", "DirectShareService: onStartCommand: same touch");
					wifiDirect_init();
					wifiDirectCancelByCondition();
					stopService();
				} else {
					doAction(501, 0L);
					if (mDetailedState != NetworkInfo.DetailedState.CONNECTED) {
						startDisconnectUi();
					}

				}
				return START_NOT_STICKY;
			}

			// Recorded only after the same-touch check, so a cancelled touch does not refresh the
			// window.
			mLastActionTime = System.currentTimeMillis();
			mLastAction = 1;

			// Check Conditions
			if (!mIsStartAction) {
				mIsNfcStartAction = true;
				mP2pSendCompleteTime = System.currentTimeMillis();

				if (mAction == 1) {
					doAction(501, 0L);
				}
			} else if (!Utils.isAllowWifiByDevicePolicy(this)) {
				i = new Intent("com.samsung.settings.action.SBEAM_STATE_UPDATED");
				i.putExtra("turn_on", false);
				sendBroadcast(i);
				Toast.makeText(mThemeContext,
						getString(R.string.it_policy_not_allow_wifi),
						Toast.LENGTH_LONG).show();
				this.stopSelf();
			} else if (!Utils.isAllowSBeamOnOperatorAirplaneMode(this)) {
				i = new Intent("com.samsung.settings.action.SBEAM_STATE_UPDATED");
				i.putExtra("turn_on", false);
				sendBroadcast(i);
				Toast.makeText(mThemeContext,
						getString(R.string.in_airplane_mode), Toast.LENGTH_LONG)
						.show();
				this.stopSelf();
			} else if (mAction == 1) {
				Log.w("[SBeam]", "DirectShareService: onStartCommand: in ACTION_START, state=["
						+ getStateString(mState) + "]");

				// An app start restarts only an unconnected upload that is sitting in state 102.
				if (from == 0
						&& mDetailedState != NetworkInfo.DetailedState.CONNECTED
						&& mState == 102) {
					mStartTime = System.currentTimeMillis();

					mRequestNfcConnectTime = 0L;
					mFirstNfcDisconnectTime = 0L;
					mRequestNfcConnectRetry = 0;

					lock(mStateLock);
					setState(113);
					unlock(mStateLock);

					startDisconnectUi();
					wifiDirectCancelByCondition();
				}

			} else {
				UpLoadstopNotification();

				// Launch Sender UI
				startSenderActivity();

				// The sender UI is launched before startAction, which may still stop the service
				// if mState rejects the upload.
				startAction();
				startForeground(mNotiManager.getUploadId(), mNotiManager.getUploadNoti());
			}

		} else if (action.equals("com.sec.android.directshare.DIRECT_SHARE_DOWNLOAD_ACTION")) {

			if (isProgress(mLastAction, 2)) {
				mHandler.sendEmptyMessage(104);
				return START_NOT_STICKY;
			}
			mDeviceMode = 601;
			stopDisconnectUi(0);

			/**
			 * direct share service should stop when calling state
			 * don't download when calling
			 */
			if (Utils.isCalling(this)) {
				startDisconnectUi();
				stopSelf();
				return START_NOT_STICKY;
			}

			mSessionInfo = (SessionInfo) intent.getParcelableExtra("session");
			mWifiDisplayCheck = intent.getBooleanExtra("WiFiDisplayChack", false);
			mWifiHotspotCheck = intent.getBooleanExtra("WiFiHotspotChack", false);
			Log.d("[SBeam]", "DirectShareService: Wifi display=[" + mWifiDisplayCheck + "]");
			Log.d("[SBeam]", "DirectShareService: Wifi hotspot=[" + mWifiHotspotCheck + "]");

			// This mirrors the start-side check. A download within 3000 ms of a start is the same
			// touch: it reports 204 and cancels.
			if (mLastAction == 1) {
				if (System.currentTimeMillis() - mLastActionTime < 3000L) {
					Log.w("[SBeam]", "DirectShareService: onStartCommand: same touch");
					mLastActionTime = System.currentTimeMillis();
					mLastAction = 1;
					notifyDownloadError(204);
					wifiDirect_init();
					wifiDirectCancelByCondition();
					stopService();

					return START_NOT_STICKY;
				} else if (mDetailedState == NetworkInfo.DetailedState.CONNECTED) {
					Log.w("[SBeam]", "DirectShareService: onStartCommand: in ACTION_DOWNLOAD, state=["
							+ getStateString(mState) + "]");
					notifyDownloadError(204);
					return START_NOT_STICKY;

				} else {
					UpLoadstopNotification();
				}
			}

			// Without a destination MAC nothing is recorded and mLastAction is left as it was.
			if (mSessionInfo.getMacAddr() == null) {
				Log.w("[SBeam]", "DirectShareService: onStartCommand: da is null");
				return START_NOT_STICKY;
			}

			mLastActionTime = System.currentTimeMillis();
			mLastAction = 2;

			if (mAction == 2) {
				Log.w("[SBeam]", "DirectShareService: onStartCommand: in ACTION_DOWNLOAD, state=["
						+ getStateString(mState) + "]");

				// A repeated download intent in the same session refreshes the target only while
				// Wi-Fi Direct is not yet connected.
				if (mDetailedState != NetworkInfo.DetailedState.CONNECTED && !mWifiDirectConnect) {
					mCurrentMac = mSessionInfo.getMacAddr();
					mStartTime = System.currentTimeMillis();

					mDiscoverPeersTime = System.currentTimeMillis();

					addDownloadList();

					mMaxFileSize = mSessionInfo.getTotalSize();
					mMaxCount = mSessionInfo.getFileCount();
				}
				if (mState == 105) {
					notifyDownloadError(206);
				}

				if (mDetailedState != NetworkInfo.DetailedState.CONNECTED && mNfcState == 1) {
					startDisconnectUi();
				}

			} else {
				// First download of this session: counters and timers restart from zero.
				if (mNfcState == 0 ||
					mNfcState == 1) {
					startDisconnectUi();
					mNfcState = 1;
				}

				startHouseKeeper();

				addDownloadList();

				mCurrentMac = mSessionInfo.getMacAddr();

				mMaxFileSize = mSessionInfo.getTotalSize();
				mMaxCount = mSessionInfo.getFileCount();

				mSumReadByte = 0L;

				mDiscoverPeersTime = 0L;
				mMediaScanCount = 0;
				mDownloadedCount = 0;

				mNextDownloadStateTime = 0L;
				mLastPercent = 0;

				mStartTime = System.currentTimeMillis();

				mRequestNfcConnectTime = 0L;
				mFirstNfcDisconnectTime = 0L;

				// Initialize once First Start Download Action;
				mWifiDirectConnect = false;

				Log.d("[SBeam]", "DirectShareService: da=[" + getMac(mCurrentMac)
						+ "], MaxFileSize=[" + mMaxFileSize + "], MaxCount=["
						+ mMaxCount + "]");

				// Set before the state switch so the rejecting default branch can reset it to 0.
				mAction = 2;

				lock(mStateLock);

				switch (mState) {
				case 0:
				case 110:
				case 118:
					if (mWifiHotspotCheck) {
						setState(116);
						unlock(mStateLock);
					} else {
						setState(113);
						unlock(mStateLock);
						wifiDirect_init();
					}
					break;

				case 101:
					setState(112);
					unlock(mStateLock);
					break;
				case 100:
				case 106:
				case 108:
					unlock(mStateLock);
					break;
				case 102:
					setState(101);
					unlock(mStateLock);
					doAction(502, 0L);
					break;
				case 113:
					setState(100);
					unlock(mStateLock);
					break;

				default:
					unlock(mStateLock);
					Log.e("[SBeam]", "DirectShareService: onStartCommand: invalid state=["
							+ getStateString(mState) + "]");
					// Undo the queued files added by addDownloadList before reporting error 204.
					mAction = 0;
					mDownloadInfo.file.clear();
					notifyDownloadError(204);
					stopService();
					break;
				}

				boolean DownLoadCount;
				// The flag is true only when more than one file is expected.
				if(mDownloadInfo.mTotalFile==1){
					DownLoadCount=false;
				}else{
					DownLoadCount=true;
				}
				UpLoadstopNotification();
				DownLoadStartNotificationInit("",DownLoadCount);
				startForeground(mNotiManager.getDownloadId(), mNotiManager.getDownloadNoti());
			}

		} else if (action.equals("com.sec.android.directshare.WFD_POPUP_RESULT_ACTION")) {
			Log.d("[SBeam]", "DirectShareService: action = WFD_POPUP_RESULT_ACTION ");

			// A missing result extra counts as 201 and stops the service, the same as a decline.
			int result = intent.getIntExtra("result", 201);
			if (result == 201) {
				stopService();
			} else if (result == 200) {
				lock(mStateLock);
				setState(115);
				unlock(mStateLock);
				WfdDisconnect();
			}
		} else if (action.equals("com.sec.android.directshare.MOBILEAP_POPUP_RESULT_ACTION")) {
			Log.d("[SBeam]", "DirectShareService: action = MOBILEAP_POPUP_RESULT_ACTION ");

			int result = intent.getIntExtra("result", 201);
			if (result == 201) {
				stopService();
			} else if (result == 200) {
				lock(mStateLock);
				setState(117);
				unlock(mStateLock);
				setWifiApEnabled();
			}
		} else if (action.equals("com.sec.android.directshare.REQ_DOWNLOAD_INFO_ACTION")) {
			lock(mStateLock);
			// Read state under the lock, but release it before sending the info.
			if(mState==105&&mAction==2){
				unlock(mStateLock);
				sendDownloadFileInfo(true,updateDownloadPercent,updateDownloadCount, mMaxCount, updateDownloadFileName);
			}else{
				unlock(mStateLock);
				sendDownloadFileInfo(false,updateDownloadPercent,updateDownloadCount, mMaxCount, updateDownloadFileName);
			}
		} else if (action.equals("com.sec.android.directshare.STOP_THREAD_ACTION")) {
			String mReq = intent.getStringExtra("REQ");
			if(mReq!=null){
				if(mReq.equals("com.sec.android.directshare.UPLOAD_CANCEL_ACTION")){
					Log.d("[SBeam]","DirectShareService: REQ_UPLOAD_CANCEL_ACTION");
					StopWebServer();
				}
			}

			lock(mStateLock);

			// A cancel acts on the current phase. States 100–113 tear down the connection, 103
			// only sends a cancel, and 105 also stops the transfer thread.
			switch(mState)
			{
				case 0:
					unlock(mStateLock);
					mNotiManager.cancelUpload();
					mNotiManager.cancelDownload();
					stopService();
					break;

				case 105:
					// Move to 111 before sendCancel and stopDownload so that later events see the
					// cancel under way.
					setState(111);
					unlock(mStateLock);
					sendCancel();
					String threadName = null;
					threadName = intent.getStringExtra("threadName");
					stopDownload(threadName);
					break;
				case 100:
				case 101:
				case 102:
				case 104:
				case 112:
				case 113:
					unlock(mStateLock);
					wifiDirectCancelByCondition();
					stopService();
					break;
				case 103:
					unlock(mStateLock);
					sendCancel();
					break;
				default:
					unlock(mStateLock);
					break;
			}
		}else if (action.equals("com.sec.android.directshare.NFC_CONNECT_ACTION")) {
			Log.d("[SBeam]", "DirectShareService: DIRECT_SHARE_P2P_CONNECT_ACTION");
			mNfcState = 1;
			mStartTime = System.currentTimeMillis();

			lock(mStateLock);
			switch(mState)
			{
				case 0:
					setState(118);
					unlock(mStateLock);
					mWaitActionTime=System.currentTimeMillis();
					break;
				default:
					unlock(mStateLock);
					break;
			}
		} else if (action.equals("com.sec.android.directshare.NFC_DISCONNECT_ACTION")) {
			Log.d("[SBeam]", "DirectShareService: DIRECT_SHARE_P2P_DISCONNECT_ACTION");
			doAction(508, 0L);

			// Keep only the first disconnect of an action. Both start paths reset this to 0.
			if (mFirstNfcDisconnectTime == 0L) {
				mFirstNfcDisconnectTime = System.currentTimeMillis();
			}

			mNfcState = 2;

			lock(mStateLock);

			switch(mState)
			{
				// Outcome of a disconnect in 112: a connected link with an open socket moves on to
				// transfer, a connected link without one waits, and a lost link retries 501 for
				// upload or 502 (after 100 ms) for download.
				case 112:
					if (mDetailedState == NetworkInfo.DetailedState.CONNECTED) {
						if(mAction == 1) {
							if (mIsGroupOwner) {
								if (mIsSocketConnected) {
									setState(103);
									unlock(mStateLock);
								} else {
									setState(108, 107);
									unlock(mStateLock);
								}
							} else {
								if (mIsSocketConnected) {
									setState(103);
									unlock(mStateLock);
								} else {
									setState(109);
									unlock(mStateLock);
								}
							}
						} else if(mAction == 2) {
							if (mIsGroupOwner) {
								if (mIsSocketConnected) {
									setState(105);
									unlock(mStateLock);
									doAction(507, 0L);
								} else {
									setState(108);
									unlock(mStateLock);
								}
							} else {
								if (mIsSocketConnected) {
									setState(105);
									unlock(mStateLock);
									doAction(507, 0L);
								} else {
									setState(109);
									unlock(mStateLock);
								}
							}
						}
					} else {
						if (mAction == 1) {
							setState(102);
							unlock(mStateLock);
							doAction(501, 0L);
						} else if (mAction == 2) {
							setState(101);
							unlock(mStateLock);
							doAction(502, 100L);
						}
					}
					break;

				case 118:
					unlock(mStateLock);
					// Message 105 is posted 500 ms later rather than handled at once.
					mHandler.sendEmptyMessageDelayed(105, 500L);
					break;

				case 0:
					unlock(mStateLock);
					// In state 0 the delayed 105 is skipped when an NFC send-complete start has
					// been seen.
					if (!mIsNfcStartAction) {
						mHandler.sendEmptyMessageDelayed(105, 500L);
					}
					break;

				default:
					unlock(mStateLock);
					break;
				}
		} else if (action.equals("com.sec.android.directshare.UPLOAD_CANCEL_ACTION")) {
			// The cancel is routed back to this service as STOP_THREAD_ACTION so its state switch
			// handles the teardown. The explicit class keeps it inside the package.
			Intent mIntent = new Intent("com.sec.android.directshare.STOP_THREAD_ACTION");
			mIntent.putExtra("threadName", "threadName");
			mIntent.setPackage("com.sec.android.directshare");
			mIntent.setClass(this, DirectShareService.class);

			lock(mStateLock);
			// A delayed message 100 is queued only if an upload socket was connected (103).
			if (mState == 103) {
				mHandler.sendEmptyMessageDelayed(100, 500L);
			}
			unlock(mStateLock);
			setState(104);
			startService(mIntent);
			StopWebServer();
		} else if (action.equals("com.sec.android.directshare.REQ_UPLOAD_INFO_ACTION")) {
			updateUploadFileInfo(
					updateUploadFileName,
					updateUploadPercent,
					updateUploadCount,
					updateUploadTotalCount);

		} else if (action.equals("com.sec.android.directshare.SBEAM_RECORD_DETECTED_ACTION")) {
			mSessionInfoForSender = NdefParser.getSessionInfo(intent);
		}

		return START_NOT_STICKY;
	}

	private void UpLoadStartNotification(String fileName, String devName, int count) {
		if (mNotiManager != null) {
			Log.d("[SBeam]", "DirectShareService" + ":" + " UpLoadStartNotification : file[" + fileName + "]"
					+ " dev[" + devName + "]" + " count [" + count + "]");
			mNotiManager.addUpload();
		}
	}

	private void UpLoadstateNotification(String fileName, String devName, int count) {
		if (mNotiManager != null) {
			Log.d("[SBeam]", "DirectShareService" + ":" + "  UpLoadstateNotification : file[" + fileName + "]"
					+ " dev[" + devName + "]" + " count[" + count + "]");
			mNotiManager.updateUpload(fileName, devName, count);
		}
	}

	/**
	 * Stores the percent so REQ_UPLOAD_INFO_ACTION can report it later.
	 */
	private void UpLoadstateNotification(int progress) {
		if (mNotiManager != null) {
			updateUploadPercent = progress;
			mNotiManager.updateUploadProgress(progress);
		}
	}

	private void UpLoadstopNotification() {
		if (mNotiManager != null) {
			Log.d("[SBeam]", "DirectShareService" + ":" + "  UpLoadstopNotification ");
			mNotiManager.cancelUpload();
		}
	}
	private void DownLoadStartNotificationInit(String devName, boolean MultyCount) {
		if (mNotiManager != null) {
			Log.d("[SBeam]", "DirectShareService" + ":" + "  DownLoadStartNotificationInit ["+devName+"]");
			mNotiManager.addDownload();
		}
	}

	private void DownLoadstateNotification(String devName, long ReadSize) {
		if (mNotiManager != null) {
			// Multiplies in long before the cast, so large sizes do not overflow. Example: 512 of
			// 2048 bytes gives 51200 / 2048 = 25. Expects mMaxFileSize above zero, taken from the
			// session's total size.
			int progress = (int) ((ReadSize * 100) / mMaxFileSize);
			updateDownloadPercent = progress;
			mNotiManager.updateDownload(devName, progress, ReadSize, mMaxFileSize);
		}
	}

	private void DownLoadstopNotification() {
		if (mNotiManager != null) {
			Log.d("[SBeam]", "DirectShareService" + ":" + "  DownLoadstopNotification");
			mNotiManager.cancelDownload();
		}
	}

	/**
	 * A partial wake lock keeps the CPU running with the screen off. Pair each call with
	 * stopPowerManager.
	 */
	private void startPowerManager() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SBeam");
		mWakeLock.acquire();
	}

	/**
	 * Clearing the field makes a second call a no-op.
	 */
	private void stopPowerManager() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	private void WfdDisconnect() {
		Log.d("[SBeam]", "DirectShareService" + ":" + "  WfdDisconnect ");
		DisplayManager mDisplayManager;
		mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		if (mDisplayManager != null) {
			mDisplayManager.disconnectWifiDisplay();
		}
	}

	/*
	 * For Upload procedure,
	 * called from the onStartCommand() of ACTION_START
	 */
	private void startAction() {
		startHouseKeeper();

		mAction = 1;

		mStartTime = System.currentTimeMillis();

		mRequestNfcConnectTime = 0L;
		mFirstNfcDisconnectTime = 0L;

		mRequestNfcConnectRetry = 0;

		if (mIsStartAction && (mNfcState == 0 ||
			mNfcState == 1)) {
			startDisconnectUi();
			mNfcState = 1;
		}

		// An upload may only begin from idle (0) or after an NFC connect (118). Any other state
		// stops the service.
		switch (mState) {
		case 0:
		case 118:

			// 13: mobile hotspot is enabled
			if (mWifiApState == 13) {
				setState(116);
			} else {
				// Both branches initialise Wi-Fi Direct, and only the next state differs.
				if (mWifiDisplayCheck) {
					wifiDirect_init();
					setState(114);
				} else {
					wifiDirect_init();
					setState(113);
				}
			}
			break;

		default:
			Log.w("[SBeam]", "DirectShareService: onStartCommand: invalid state=["
					+ getStateString(mState) + "]");

			mAction = 0;
			stopService();
			break;
		}
	}

	/**
	 * check if da is in ClientList
	 *
	 * @param mac
	 * @return boolean
	 */
	private boolean isClientList(String mac) {
		Log.d("[SBeam]", "DirectShareService: isClientList: da=[" + getMac(mac)
				+ "], size=[" + mClientList.size() + "]");

		WifiP2pDevice d;
		for (int i = 0; i < mClientList.size(); i++) {
			d = mClientList.get(i);

			Log.d("[SBeam]", "DirectShareService: isClientList: i=[" + i + "], da=["
					+ getMac(d.deviceAddress) + "]");

			if (d.deviceAddress.equals(mac)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first client with this name, or null. If names repeat, later matches are never
	 * returned.
	 */
	private String getDeviceAddress(String deviceName) {
		WifiP2pDevice d;

		for (int i = 0; i < mClientList.size(); i++) {
			d = mClientList.get(i);

			if (d.deviceName.equals(deviceName)) {
				return d.deviceAddress;
			}
		}

		return null;
	}

	/**
	 * Returns the first client with this address, or null if there is none.
	 */
	private String getClientDeviceName(String deviceAddress) {
		WifiP2pDevice d;

		for (int i = 0; i < mClientList.size(); i++) {
			d = mClientList.get(i);

			if (d.deviceAddress.equals(deviceAddress)) {
				return d.deviceName;
			}
		}

		return null;
	}
}
