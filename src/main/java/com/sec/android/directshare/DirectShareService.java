package com.sec.android.directshare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;
import com.sec.android.directshare.ui.NotiManager;
import com.sec.android.directshare.utils.SessionInfo;
import com.sec.android.directshare.utils.Utils;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class DirectShareService extends Service implements
                                                            WifiP2pManager.ChannelListener,
                                                            WifiP2pManager.PeerListListener,
                                                            WifiP2pManager.ConnectionInfoListener,
                                                            WifiP2pManager.GroupInfoListener {

    private final boolean TEST = false;

    /**
     * Static, so the socket list is shared by every instance of this service in the process.
     */
    private static ArrayList<Socket> mSocketList = new ArrayList<Socket>();
    private static int mNfcState = 0;

    private NetworkInfo.DetailedState mDetailedState;
    private PowerManager.WakeLock mWakeLock;

    private WifiP2pManager.Channel mChannel = null;
    private WifiP2pManager mManager = null;
    private BroadcastReceiver mReceiver = null;
    private int mWifiP2pState = 0;
    private int mInitWifiP2pState = 0;
    private int mInitWifiP2pConnection = 0;
    private WifiP2pDevice mThisDevice = null;
    private WifiP2pDevice mOwnerDevice = null;
    private ArrayList<WifiP2pDevice> mClientList = new ArrayList<WifiP2pDevice>();
    private String mOwnerAddress = null;
    private boolean mIsGroupOwner = false;
    private String mDeviceName = null;
    private RequestListenerThread mHttpServerThread = null;

    private boolean mCheckWifiBroadcast = false;

    private ContextThemeWrapper mThemeContext = null;

    private String mSnbFolderName = "";

    /**
     * Bound to the looper of the thread that constructs the service, so every case below runs on
     * that thread and can show toasts directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("[SBeam]", "DirectShareService: handleMessage : " + msg.what);

            switch (msg.what) {
                case 100:
                    // Sending failed, then stop
                    Toast.makeText(mThemeContext, R.string.sending_failed, Toast.LENGTH_LONG).show();
                    stopService();
                    break;

                case 101:
                    // Receiving failed
                    Toast.makeText(mThemeContext, R.string.receiving_failed, Toast.LENGTH_LONG).show();
                    break;

                case 102:
                    // Failure message chosen by the current action, then stop
                    Toast.makeText(
                                   mThemeContext,
                                   (mAction == ACTION_START) ? R.string.sending_failed : R.string.receiving_failed,
                                   Toast.LENGTH_LONG).show();

                    stopService();
                    break;

                // The state lock is taken only to read mState, and every path releases it before
                // stopService runs.
                case 103:
                    // Failure message chosen by the current state, then stop
                    lock(mStateLock);

                    // Only states 103 and 105 get a toast; in any other state the service still
                    // stops, but silently.
                    switch (mState) {
                        case 103:
                            // Sending
                            Toast.makeText(
                                           mThemeContext,
                                           R.string.sending_failed,
                                           Toast.LENGTH_LONG).show();
                            break;

                        case 105:
                            // Receiving
                            Toast.makeText(
                                           mThemeContext,
                                           R.string.receiving_failed,
                                           Toast.LENGTH_LONG).show();
                            break;

                        default:
                            break;
                    }

                    unlock(mStateLock);
                    stopService();
                    break;

                case 104:
                    Toast.makeText(mThemeContext, R.string.using_sbeam, Toast.LENGTH_LONG).show();
                    break;

                // A stop request is honoured only in state 0 or 118; in any other state it is
                // dropped and the service keeps running.
                case 105:
                    Log.d("[SBeam]", "DirectShareService: handleMessage - MSG_STOP_SERVICE: " + mState);
                    lock(mStateLock);

                    // Each branch releases the lock itself, so a new case added here must also
                    // unlock, or later lock calls on mStateLock will block.
                    switch (mState) {
                        case 0:
                        case 118: {
                            unlock(mStateLock);
                            stopService();
                            break;
                        }

                        default:
                            unlock(mStateLock);
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private DownloadInfo mDownloadInfo = new DownloadInfo();

    private NotiManager mNotiManager = null;

    /**
     * One permit with fair ordering makes this a mutex that waiting threads acquire in arrival
     * order.
     */
    private Semaphore mDownloadLock = new Semaphore(1, true);
    private int mDeviceMode = 0;
    private int mDownloadCount = 0;
    private int mDownloadedCount = 0;
    private String mDownloadAddress = null;
    private int mMediaScanCount = 0;
    private int mScanActionCount = 0;
    private long mNextDownloadStateTime = 0;
    private int mLastPercent = 0;
    private final String SUB_PATH = Environment.DIRECTORY_DOWNLOADS;
    private HouseKeeper mHouseKeeper = null;
    private String mCurrentMac = null;
    private String mConnectedMac = null;

    private boolean mIsSocketConnected = false;
    private String mVideoFileName = "";
    private Uri mVideoUri = null;

    private int mState = 0;
    private int mNextState = 0;
    private long mStateTime = 0;
    /**
     * Same one-permit fair mutex as mDownloadLock, guarding mState and its related fields.
     */
    private Semaphore mStateLock = new Semaphore(1, true);

    /**
     * The DO_ codes (500-509), modes (600-601) and ACTION_ codes (0-3) use separate ranges, so a
     * value cannot be mistaken for a code of another kind.
     */
    private final int DO_UNKNOWN = 500;
    private final int DO_REQUEST_NFC_CONNECT = 501;
    private final int DO_DISCOVER_PEERS = 502;
    private final int DO_ENABLE_WIFI_DIRECT = 503;
    private final int DO_REQUEST_GROUP_INFO = 504;
    private final int DO_REMOVE_GROUP = 505;
    private final int DO_END_SESSION = 506;
    private final int DO_DOWNLOAD = 507;
    private final int DO_NFC_DISCONNECT = 508;
    private final int DO_START_CONTROL_THREAD = 509;

    private final int MODE_UPLOAD = 600;
    private final int MODE_DOWNLOAD = 601;


    class DoAction {
        private int mDoAction = DO_UNKNOWN;
        private long mDoActionTime = 0;

    }

    ArrayList<DoAction> mDoActionList = new ArrayList<DoAction>();

    private final int ACTION_UNKNOWN = 0;
    private final int ACTION_START = 1;
    private final int ACTION_DOWNLOAD = 2;
    private final int ACTION_WAIT = 3;
    private int mAction = ACTION_UNKNOWN;

    private final int CONNECT_TIMEOUT = 20000;
    private final int REQUEST_NFC_CONNECT_TIMEOUT = 15000;
    private final int DISCOVER_PEERS_TIMEOUT = 20000;
    private final int SAME_TOUCH_TIME = 3000;

    private final int SOCKET_CONNECTION_TIMEOUT = 30000;

    long mSumReadByte = 0;
    long mMaxFileSize = 0;
    int mMaxCount = 0;

    private String updateUploadFileName = null;
    private int updateUploadPercent = 0;
    private int updateUploadCount = 0;
    private int updateUploadTotalCount = 0;
    private String updateDownloadFileName = null;
    private int updateDownloadPercent = 0;
    private int updateDownloadCount = 1;

    private SessionInfo mSessionInfo = null;
    private SessionInfo mSessionInfoForSender = null;

    private FileDownThread mThread = null;
    private String threadName = "threadName";

    private ControlThread mControlThread = null;

    private long mInitWifiTime = 0;
    private long mStartTime = 0;
    private long mLastActionTime = 0;
    private int mLastAction = 0;
    private long mDiscoverPeersTime = 0;
    private long mConnectTime = 0;
    private long mRequestNfcConnectTime = 0;

    private long mLastDownloadTime = 0;
    private long mFirstNfcDisconnectTime = 0;
    private long mP2pSendCompleteTime = 0;
    private int mRequestNfcConnectRetry = 0;

    private boolean mIsStartAction = false;
    private boolean mIsNfcStartAction = false;
    private boolean mWifiDirectInit = false;

    private boolean mWifiDisplayCheck = false;
    private boolean mWifiHotspotCheck = false;
    private int mWifiApState = /*WifiManager.WIFI_AP_STATE_FAILED*/11;


    private boolean mWifiDirectConnect = false;
    private long mWaitActionTime = 0;

    /**
     * Binding is not supported; the service is only started, and clients receive no binder.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("[SBeam]", "DirectShareService: ****************************************");
        Log.i("[SBeam]", "DirectShareService: *  DirectShare : VER=[2.5.0]");
        Log.i("[SBeam]", "DirectShareService: ****************************************");

        // Built first because the handler's toasts use mThemeContext; a message handled before
        // this point would toast with a null context.
        mThemeContext = new ContextThemeWrapper(getApplicationContext(), R.style.Theme_App);

        fileScan();

        sendBroadcastServiceStart();

        startPowerManager();

        mNotiManager = new NotiManager(this);
    }

    /**
     * When the device policy check fails, all Wi-Fi Direct work is torn down and the service ends
     * without registering anything.
     */
    private void wifiDirect_init() {
        if (!Utils.isEdmSbeamAllowed(getApplicationContext())) {
            // The download error is reported before the teardown calls run.
            notifyDownloadError(201);

            wifiDirect_cancelConnect();
            wifiDirect_removeGroup();
            wifiDirect_disable();

            mWifiDirectInit = false;

            stopService();
            onDestroy();
            return;
        }

        // The flag makes repeat calls do nothing, so the receiver is never registered twice and
        // the channel is not re-initialized.
        if (mWifiDirectInit == false) {
            IntentFilter i = new IntentFilter();

            i.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            i.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            i.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            i.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            i.addAction("com.sec.android.directshare.UPLOAD_CANCEL_ACTION");
            i.addAction("com.sec.android.directshare.REQ_DOWNLOAD_CANCEL_ACTION");

            mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            // Initialized on the main looper, so the channel, peer, connection and group callbacks
            // arrive on the main thread, the same thread as mHandler.
            mChannel = mManager.initialize(this, getMainLooper(), null);

            mReceiver = new WifiDirectBroadcastReceiver();
            // Besides the Wi-Fi P2P actions, the filter also delivers the upload-cancel and
            // download-cancel broadcasts to this receiver.
            registerReceiver(mReceiver, i);

            mWifiDirectInit = true;

            // Wall-clock time of setup, kept together with the flag that marks Wi-Fi broadcasts as
            // still being checked.
            mInitWifiTime = System.currentTimeMillis();
            mCheckWifiBroadcast = true;
        }
    }

    /**
     * Describes one incoming transfer; the file list starts empty rather than null, so it can be
     * appended to at once.
     */
    class DownloadInfo {
        public int mTotalFile;
        public String mimeType;
        public String mMac;
        public ArrayList<DownloadFile> file = new ArrayList<DownloadFile>();

        public DownloadInfo() {
        }
    }
}
