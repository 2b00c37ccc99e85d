package com.sec.android.directshare;

import android.app.Service;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class DirectShareService extends Service implements
        WifiP2pManager.ChannelListener,
        WifiP2pManager.ConnectionInfoListener,
        WifiP2pManager.PeerListListener,
        WifiP2pManager.GroupInfoListener
{
    private NetworkInfo.DetailedState mDetailedState;
    ArrayList<DoAction> mDoActionList;
    private Handler mHandler;

    private long mStateTime;
    private long mConnectTime;
    private long mRequestNfcConnectTime;
    private long mDiscoverPeersTime;
    private long mInitWifiTime;
    private long mStartTime;
    private long mP2pSendCompleteTime;
    private long mLastDownloadTime;

    private int mState;
    private int mNextState;
    private int mDownloadCount;
    private int mAction;
    private int mWifiP2pState;
    private int mWifiApState;

    private int mRequestNfcConnectRetry;

    private boolean mCheckWifiBroadcast;
    private boolean mIsNfcStartAction;
    private boolean mIsStartAction;

    private boolean mWifiDisplayCheck;
    private boolean mWifiHotspotCheck;

    private String mDownloadAddress;

    private Semaphore mStateLock;

    class DoAction
    {
        /**
         * The default of 500 marks an entry with no action to run.
         */
        private int mDoAction = 500;
        private long mDoActionTime = 0;
    }

    /**
     * Polls the service state about every 100 ms. It ends on interrupt or when a timeout check
     * below stops the service and breaks. Each timeout is measured against one currentTime per
     * pass, so it fires up to about 100 ms late.
     */
    private class HouseKeeper extends Thread
    {
        public void run()
        {
            super.run();

            Log.d("[SBeam]", "DirectShareService: HouseKeeper start.");

            long lastLogTime = 0;
            long currentTime = 0;

            while (true) {
                if (isInterrupted()) {
                    break;
                }
                currentTime = System.currentTimeMillis();
                if (lastLogTime < currentTime) {
                    lastLogTime = currentTime + 2000;
                }

                // wait until the wifi hotspot is disabled, then enable wifi direct
                if (mState == 117) {
                    mWifiApState = getWifiApState();
                    if (mWifiApState == 11) {
                        Log.d("[SBeam]", "DirectShareService:  mState == STATE_DISCONNECT_WIFI_HOTSPOT ");
                        Log.d("[SBeam]", "DirectShareService:  getWifiApState() == WifiManager.WIFI_AP_STATE_DISABLED ");
                        wifiDirect_init();
                        wifiDirect_enable();
                        setState(100);
                    }
                }
                // check wifi broadcast
                if (mState == 113) {
                    // Fires only if more than 1000 ms have passed since mInitWifiTime while state
                    // 113 still holds. Clearing mCheckWifiBroadcast keeps it from running again.
                    if (mCheckWifiBroadcast == true && mInitWifiTime != 0 &&
                        mInitWifiTime + 1000 < currentTime) {
                        Log.w("[SBeam]", "DirectShareService: HouseKeeper: enable wifi direct");
                        setWifiState(getWifiOnOffState() ? 2 : 1, 0);
                        wifiDirect_enable();
                        setState(100);
                        mCheckWifiBroadcast = false;
                    }
                }

                // check P2pSendComplete
                if (mIsStartAction == false && mIsNfcStartAction == true) {
                    // Clearing the time makes this fire only once per send-complete stamp. The
                    // service is stopped only if the state is back at 0.
                    if (mP2pSendCompleteTime != 0 &&
                        mP2pSendCompleteTime + 2000 < currentTime) {
                        Log.w("[SBeam]", "DirectShareService: HouseKeeper: lost complete");
                        mP2pSendCompleteTime = 0;
                        if (mState == 0) {
                            stopService();
                        }
                    }
                }

                // check connect time out
                if (mWifiDisplayCheck == false && mWifiHotspotCheck == false && mStartTime != 0 &&
                    mDetailedState != NetworkInfo.DetailedState.CONNECTED &&
                    mStartTime + 60000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: connect timeout");
                    // Only a receive (mAction 2) reports error 204 before the service stops.
                    if (mAction == 2) {
                        notifyDownloadError(204);
                    }

                    // Breaking right after stopService ensures no later check on this pass acts on
                    // a stopped service.
                    stopService();
                    break;
                }

                // send: request nfc connect timeout check, retried once
                if (mAction == 1 &&
                    mState == 102 &&
                    mRequestNfcConnectTime != 0 &&
                    mRequestNfcConnectTime + 15000 < currentTime) {
                    // The first expiry only counts a retry and asks again. A later expiry gives
                    // up, posts message 102 and ends the thread without calling stopService here.
                    if (mRequestNfcConnectRetry == 0) {
                        mRequestNfcConnectRetry++;

                        Log.w("[SBeam]", "DirectShareService: HouseKeeper: request nfc connect retry");
                        wifiDirect_requestNfcConnect(true);
                    } else {
                        Log.w("[SBeam]", "DirectShareService: HouseKeeper: request nfc connect timeout");
                        wifiDirect_requestNfcConnect(false);
                        wifiDirect_stopPeerDiscovery();
                        wifiDirectCancelByCondition();
                        mHandler.sendEmptyMessage(102);
                        break;
                    }
                }
                // send wait for client timeout check
                if (mAction == 1 && mState == 108 && mStateTime + 10000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: wait client timeout");

                    // The lock is held only while mNextState is read and, for 107, while the state
                    // is set. Every case must unlock before it leaves the switch, and before it
                    // calls removeGroup or posts the message.
                    lock(mStateLock);
                    switch (mNextState) {
                        case 107:
                            setState(107);
                            unlock(mStateLock);
                            wifiDirect_removeGroup();
                            break;
                        case 110:
                            unlock(mStateLock);
                            mHandler.sendEmptyMessage(102);
                            break;
                        default:
                            unlock(mStateLock);
                            break;
                    }
                }
                // send connect owner timeout check
                if (mAction == 1 &&
                    mState == 109 &&
                    mStateTime + 5000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: connect owner timeout");

                    stopControlThread();
                    wifiDirect_removeGroup();
                    setState(107);
                }

                // Discovering peers timeout check
                if (mAction == 2 && mState == 101 &&
                    mDiscoverPeersTime != 0 && mDiscoverPeersTime + 20000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: discoverpeers timeout");

                    notifyDownloadError(202);
                    stopService();
                    break;

                }
                // connect to server timeout check
                if (mAction == 2 &&
                    mState == 104 &&
                    mConnectTime != 0 && mConnectTime + 20000 < currentTime) {
                    auditLog(false, "Downloading file  using NFC failed - timeout");
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: download connect timeout");

                    notifyDownloadError(202);
                    wifiDirectCancelByCondition();
                    stopService();
                    break;
                }
                // retry the download while it has not started
                if (mAction == 2 &&
                    mState == 105 &&
                    mDownloadCount < 10 && mLastDownloadTime != 0 &&
                    mLastDownloadTime + 200 < currentTime) {
                    downFiles(mDownloadAddress);
                }

                // receive connect owner timeout check
                if (mAction == 2 &&
                    mState == 109 &&
                    mStateTime + 5000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: connect owner timeout");

                    notifyDownloadError(201);
                    wifiDirectCancelByCondition();
                    stopService();
                    break;
                }

                // wait client timeout check
                if (mAction == 2 &&
                    mState == 108 &&
                    mStateTime + 10000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: wait client timeout");

                    notifyDownloadError(201);
                    wifiDirectCancelByCondition();
                    stopService();
                    break;
                }

                // check cancel time out
                if (mAction == 2 && mState == 111 &&
                    mStateTime + 1000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: cancel or back timeout");

                    stopService();
                    break;
                }

                // run the delayed actions that are due; a removed entry is not skipped
                int i = 0;
                // Entries still set to the default 500 or to 0 are never run and stay in the list.
                // Every other entry is run once, when its time is strictly past, and then removed.
                while (i < mDoActionList.size()) {
                    DoAction da = mDoActionList.get(i);
                    if (da.mDoAction != 500 && da.mDoAction != 0 && da.mDoActionTime < currentTime) {
                        boolean remove = true;

                        switch (da.mDoAction) {
                            case 501:
                                wifiDirect_requestNfcConnect(true);
                                wifiDirect_Listen();
                                break;

                            case 502:
                                wifiDirect_discoverPeers();
                                break;

                            case 503:
                                if (mWifiP2pState != 2) {
                                    wifiDirect_enable();
                                }
                                break;

                            case 504:
                                wifiDirect_requestGroupInfo();
                                break;

                            case 505:
                                wifiDirect_removeGroup();
                                break;

                            case 506:
                                stopService();
                                break;

                            case 507:
                                downFiles(mDownloadAddress);
                                break;

                            case 508:
                                stopDisconnectUi(1);
                                break;
                            case 509:
                                startControlThread();
                                break;
                            default:
                                Log.w("[SBeam]", "DirectShareService: HouseKeeper: unknown action " + da.mDoAction);
                                break;
                        }

                        if (remove == true) {
                            mDoActionList.remove(i);
                            continue;
                        }
                    }
                    i++;
                }

                try {
                    // An interrupt that arrives during the sleep also ends the loop, like the
                    // isInterrupted check at the top.
                    sleep(100, 0);
                } catch (InterruptedException e) {
                        break;
                }
            }

            Log.d("[SBeam]", "DirectShareService: HouseKeeper end.");
            return;
        }
    }

}
