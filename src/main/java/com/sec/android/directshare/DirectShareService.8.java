package com.sec.android.directshare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class DirectShareService extends Service implements WifiP2pManager.ChannelListener,
        WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener {
    /**
     * Receives the Wi-Fi P2P broadcasts and drives the service state machine. Every branch that
     * takes mStateLock releases it exactly once before leaving the switch. Most follow-up calls
     * (doAction, stopService, notifyDownloadError, wifiDirect_enable) come after the release.
     */
    private class WifiDirectBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                Log.d("[SBeam]", "DirectShareService: WIFI_P2P_STATE_CHANGED_ACTION");

                // A missing extra reads as -1, so anything other than ENABLED, including no value
                // at all, takes the disabled branch below.
                int p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (p2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    Log.d("[SBeam]", "DirectShareService: WIFI_P2P_STATE_ENABLED");

                    // Only state 113 reacts to P2P being enabled; every other state just releases
                    // the lock.
                    lock(mStateLock);
                    switch (mState) {
                    case 113:
                        setState(100);
                        unlock(mStateLock);
                        break;

                    default:
                        unlock(mStateLock);
                        break;
                    }
                } else {
                    Log.d("[SBeam]", "DirectShareService: WIFI_P2P_STATE_DISABLED");

                    lock(mStateLock);
                    switch (mState) {
                    case 113:
                        setState(100);
                        unlock(mStateLock);
                        // State 113 is reset to 100 and the lock is released before P2P is enabled
                        // again.
                        wifiDirect_enable();
                        break;

                    case 115:
                        setState(100);
                        unlock(mStateLock);
                        // The start time is recorded before action 503 is queued.
                        mStartTime = System.currentTimeMillis();
                        doAction(503, 0);
                        break;

                    default:
                        unlock(mStateLock);
                        break;
                    }
                }

                // Stored after the switch, so the switch above never sees the new value. The
                // connection handler later reads it to check whether P2P is enabled.
                mWifiP2pState = p2pState;
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                Log.d("[SBeam]", "DirectShareService: WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");

                mThisDevice = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                Log.d("[SBeam]", "    da=[" + getMac(mThisDevice.deviceAddress) + "]");
                Log.d("[SBeam]", "    deviceName=[" + mThisDevice.deviceName + "]");
                Log.d("[SBeam]", "    primaryDeviceType=[" + mThisDevice.primaryDeviceType + "]");
                Log.d("[SBeam]", "    secondaryDeviceType=[" + mThisDevice.secondaryDeviceType + "]");
                Log.d("[SBeam]", "    status=[" + getDeviceStatus(mThisDevice.status) + "]");
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                wifiDirect_requestPeer();
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                Log.d("[SBeam]", "DirectShareService: WIFI_P2P_CONNECTION_CHANGED_ACTION");

                WifiP2pInfo p2pInfo = (WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                Log.d("[SBeam]", "    groupFormed=[" + (p2pInfo.groupFormed ? "true" : "false") + "]");
                // The owner address is only read when a group is formed; otherwise
                // groupOwnerAddress is not touched.
                if (p2pInfo.groupFormed == true) {
                    Log.d("[SBeam]", "    groupOwnerAddress=[" + p2pInfo.groupOwnerAddress.getHostAddress() + "]");
                    Log.d("[SBeam]", "    isGroupOwner=[" + (p2pInfo.isGroupOwner ? "true" : "false") + "]");

                    mOwnerAddress = p2pInfo.groupOwnerAddress.getHostAddress();
                    mIsGroupOwner = p2pInfo.isGroupOwner;

                    // Only a client downloads from the group owner. When this device is the owner,
                    // mDownloadAddress keeps its previous value.
                    if (mIsGroupOwner == false) {
                        mDownloadAddress = mOwnerAddress;
                    }
                }

                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                DetailedState detailedState = info.getDetailedState();
                Log.d("[SBeam]", "    DetailState=[" + getDetailStateString(detailedState) + "]");
                if (detailedState == DetailedState.CONNECTED) {
                    // The web server starts on every CONNECTED broadcast, but only in device mode
                    // 600.
                    if (mDeviceMode == 600) {
                        StartWebServer(null);
                    }
                }

                // Passes the last P2P enable state and 1 for connected, 0 for any other detailed
                // state.
                setWifiState(mWifiP2pState, (detailedState == DetailedState.CONNECTED) ? 1 : 0);

                // The state is read and changed under mStateLock. Each case must release the lock
                // on every path before it breaks or falls through.
                lock(mStateLock);
                switch (mState) {
                case 0:
                    unlock(mStateLock);
                    break;

                case 115:
                    if (detailedState == DetailedState.CONNECTED) {
                        unlock(mStateLock);
                        break;
                    }
                    // not connected: handled like state 100

                case 100:
                    if (detailedState == DetailedState.CONNECTED) {
                        // Action 1 moves to a state chosen by group-owner role and mNfcState.
                        // Action 2 moves to 106. Any other action leaves the state unchanged.
                        if (mAction == 1) {
                            if (mIsGroupOwner == true) {
                                if (mNfcState == 2) {
                                    setState(108, 107);
                                    unlock(mStateLock);
                                    doAction(509, 0);
                                } else {
                                    setState(112);
                                    unlock(mStateLock);
                                    doAction(509, 0);
                                }
                            } else {
                                if (mNfcState == 2) {
                                    setState(109);
                                    unlock(mStateLock);
                                    doAction(509, 0);
                                } else {
                                    setState(112);
                                    unlock(mStateLock);
                                    doAction(509, 0);
                                }
                            }

                            // Runs after the lock is released, whichever role branch ran above.
                            doAction(504, 0);
                        } else if (mAction == 2) {
                            setState(106);
                            unlock(mStateLock);
                            doAction(504, 0);
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        // Reconnecting is only tried while P2P was last reported enabled.
                        // Otherwise the state stays as it is.
                        if (mAction == 1 && mWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                            if (mNfcState == 2) {
                                setState(102);
                                unlock(mStateLock);
                                doAction(508, 0);
                                doAction(501, 100);
                            } else {
                                setState(112);
                                unlock(mStateLock);
                            }
                        } else if (mAction == 2
                                && mWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                            if (mNfcState == 2) {
                                setState(101);
                                unlock(mStateLock);
                                doAction(502, 100);
                            } else {
                                setState(112);
                                unlock(mStateLock);
                            }
                        } else {
                            unlock(mStateLock);
                        }
                    }
                    break;

                case 101:
                    // In state 101, a connection only matters when this device became group owner.
                    // It then reports error 204 and switches the action to 1.
                    if (detailedState == DetailedState.CONNECTED) {
                        if (mIsGroupOwner == true) {
                            setState(108, 110);
                            unlock(mStateLock);
                            notifyDownloadError(204);
                            mAction = 1;
                            doAction(509, 0);
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        unlock(mStateLock);
                        // Error 204 is only reported when the pending action is 2; the service
                        // stops either way.
                        if (mAction == 2) {
                            notifyDownloadError(204);
                        }
                        stopService();
                    }
                    break;

                case 102:
                    if (detailedState == DetailedState.CONNECTED) {
                        if (mAction == 1) {
                            if (mIsGroupOwner == true) {
                                setState(108, 110);
                                unlock(mStateLock);
                                doAction(509, 0);
                            } else {
                                setState(109);
                                unlock(mStateLock);
                                doAction(509, 0);
                            }

                            doAction(504, 100);
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        unlock(mStateLock);
                        stopService();
                    }
                    break;

                case 103:
                    if (detailedState == DetailedState.DISCONNECTED) {
                        unlock(mStateLock);
                        // The handler message is skipped when action 506 is already queued.
                        if (!isExistDoAction(506)) {
                            mHandler.sendEmptyMessage(100);
                        }
                        break;
                    } else {
                        unlock(mStateLock);
                        break;
                    }

                case 104:
                    if (detailedState == DetailedState.CONNECTED) {
                        if (mIsGroupOwner == true) {
                            setState(108, 110);
                            unlock(mStateLock);
                            doAction(509, 0);
                        } else {
                            setState(109);
                            unlock(mStateLock);
                            doAction(509, 0);
                        }

                        doAction(504, 100);
                    } else {
                        unlock(mStateLock);
                    }
                    break;

                case 105:
                    if (detailedState == DetailedState.DISCONNECTED) {
                        unlock(mStateLock);
                        // Error 205 is not reported if action 506 is pending, but the service
                        // stops in both cases.
                        if (!isExistDoAction(506)) {
                            notifyDownloadError(205);
                        }
                        stopService();
                    } else {
                        unlock(mStateLock);
                    }
                    break;

                case 106:
                    // Unlike most cases, here action 502 is queued and the state is set before the
                    // lock is released.
                    if (detailedState != DetailedState.CONNECTED) {
                        if (mAction == 2) {
                            doAction(502, 100);
                            setState(101);
                            unlock(mStateLock);
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        unlock(mStateLock);
                    }
                    break;

                case 107:
                    // Only a full DISCONNECTED triggers a retry. Other non-connected detailed
                    // states leave state 107 as it is.
                    if (detailedState == DetailedState.DISCONNECTED) {
                        if (mAction == 1) {
                            if (mNfcState == 2) {
                                setState(102);
                                unlock(mStateLock);
                                doAction(501, 200);
                            } else {
                                setState(112);
                                unlock(mStateLock);
                            }
                        } else if (mAction == 2) {
                            if (mNfcState == 2) {
                                setState(101);
                                unlock(mStateLock);
                                doAction(502, 100);
                            } else {
                                setState(112);
                                unlock(mStateLock);
                            }
                        } else {
                            unlock(mStateLock);
                        }

                        // The control thread is stopped after the lock is released, whatever
                        // action applied.
                        stopControlThread();
                        break;
                    } else {
                        unlock(mStateLock);
                        break;
                    }

                case 108:
                case 109:
                    if (detailedState == DetailedState.CONNECTED) {
                        unlock(mStateLock);
                        break;
                    } else {
                        // This call is made while mStateLock is still held.
                        stopControlThread();

                        if (mAction == 2) {
                            setState(101);
                            unlock(mStateLock);
                            doAction(502, 100);
                            break;
                        } else if (mAction == 1) {
                            setState(102);
                            unlock(mStateLock);
                            doAction(501, 100);
                            break;
                        } else {
                            unlock(mStateLock);
                            break;
                        }
                    }

                case 110:
                case 111:
                    unlock(mStateLock);
                    break;

                case 112:
                    // Any state other than CONNECTED retries according to mAction, then stops the
                    // control thread.
                    if (detailedState != DetailedState.CONNECTED) {
                        if (mAction == 2) {
                            setState(101);
                            unlock(mStateLock);
                            doAction(502, 100);
                        } else if (mAction == 1) {
                            setState(102);
                            unlock(mStateLock);
                            doAction(501, 100);
                        } else {
                            unlock(mStateLock);
                        }

                        stopControlThread();
                    } else {
                        unlock(mStateLock);
                    }
                    break;

                case 113:
                    if (detailedState == DetailedState.CONNECTED) {
                        // When connected in state 113, only action 3 as group owner continues. A
                        // client stops the service.
                        if (mAction == 3) {
                            if (mIsGroupOwner == true) {
                                setState(106);
                                unlock(mStateLock);
                                doAction(504, 0);
                            } else {
                                unlock(mStateLock);
                                stopService();
                            }
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        unlock(mStateLock);
                        stopService();
                    }
                    break;

                case 114:
                case 117:
                case 119:
                    unlock(mStateLock);
                    break;

                // An unrecognised state stops the service. A pending download (action 2) is first
                // reported as error 204.
                default:
                    unlock(mStateLock);
                    Log.w("[SBeam]", "    invalid state=[" + getStateString(mState) + "]");
                    if (mAction == 2) {
                        notifyDownloadError(204);
                    }
                    stopService();
                    break;
                }

                // Stored after the switch, so the cases above see the previous value, not this
                // broadcast's.
                mDetailedState = detailedState;
            }
        }

    }

    /**
     * One entry of a download list. The length is kept as text.
     */
    class DownloadFile {
        String fileName;
        String length;
        String subPath;
        boolean isDownloading;
    }

    class DownloadInfo {
        public int mTotalFile;
        public ArrayList<DownloadFile> file;
        public String mMac;
        public String mimeType;

        /**
         * The file list starts empty, so it is never null after construction.
         */
        public DownloadInfo() {
            file = new ArrayList<DownloadFile>();
        }
    }

    private String mOwnerAddress;
    private String mDownloadAddress;
    private int mWifiP2pState;
    private int mState;
    private int mAction;
    private int mDeviceMode;
    private WifiP2pDevice mThisDevice;
    private boolean mIsGroupOwner;
    /**
     * Static, so the value is shared by every instance of the service. Value 2 selects the
     * branches that set the intermediate states 101, 102, 108 and 109 instead of 112.
     */
    private static int mNfcState = 0;
    private long mStartTime;
    private Handler mHandler;

    /**
     * Guards mState and the setState calls made from the broadcast receiver.
     */
    private Semaphore mStateLock;
    private NetworkInfo.DetailedState mDetailedState;

}
