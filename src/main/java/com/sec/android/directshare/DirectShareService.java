/*
 * Runs a background service that sends or receives a set of files between two devices over Wi-Fi
 * Direct, driven by start intents and by NFC connect and disconnect intents. onStartCommand picks
 * the role (ACTION_START uploads, ACTION_DOWNLOAD receives) and pushes an integer state kept in
 * mState, which Wi-Fi P2P broadcasts, peer and group callbacks, the socket ControlThread and the
 * HouseKeeper thread then move forward, each under the mStateLock semaphore. HouseKeeper wakes
 * every 100 ms, enforces per-state timeouts and runs the delayed DoAction entries that the other
 * paths queue. The two devices exchange short framed commands over a control socket on port 10022.
 * The sending side serves files from an embedded HTTP server on port 15000, and the receiving side
 * fetches them one FileDownThread at a time. Progress and results leave as package-scoped
 * broadcasts and notifications, and stopService moves to state 110 and hands teardown to
 * onDestroy.
 */
package com.sec.android.directshare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.MediaScannerConnection;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;
import com.sec.android.directshare.ui.NfcDisConnectActivity;
import com.sec.android.directshare.ui.NotiManager;
import com.sec.android.directshare.ui.SenderActivity;
import com.sec.android.directshare.utils.Launcher;
import com.sec.android.directshare.utils.NdefParser;
import com.sec.android.directshare.utils.SessionInfo;
import com.sec.android.directshare.utils.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class DirectShareService extends Service implements
                                                            WifiP2pManager.ChannelListener,
                                                            WifiP2pManager.PeerListListener,
                                                            WifiP2pManager.ConnectionInfoListener,
                                                            WifiP2pManager.GroupInfoListener {

    private final boolean TEST = false;

    /**
     * Sockets accepted by every RequestListenerThread in the process, because the list is static.
     * stopThread closes and clears them while holding the list's own monitor, and the accept loop
     * adds to it under the same monitor.
     */
    private static ArrayList<Socket> mSocketList = new ArrayList<Socket>();
    /**
     * NFC link state, static so it outlives one service instance. It is 0 before any NFC event, 1
     * after NFC_CONNECT_ACTION (the start paths also set 1 when it was 0 or 1), and 2 after
     * NFC_DISCONNECT_ACTION. Many transitions test for 2 to decide whether the devices have
     * already been pulled apart.
     */
    private static int mNfcState = 0;

    /**
     * Last detailed P2P connection state. The connection broadcast stores it only after its state
     * switch, so that switch works on the fresh local value while other code sees the previous
     * one. It is null until the first broadcast arrives.
     */
    private NetworkInfo.DetailedState mDetailedState;
    /**
     * Partial wake lock taken in onCreate and released in onDestroy, so the CPU stays awake for
     * the whole life of the service.
     */
    private PowerManager.WakeLock mWakeLock;

    private WifiP2pManager.Channel mChannel = null;
    private WifiP2pManager mManager = null;
    private BroadcastReceiver mReceiver = null;
    /**
     * mWifiP2pState is the latest EXTRA_WIFI_STATE value. The two mInit fields hold the P2P
     * enabled state (1 disabled, 2 enabled) and a connected flag (1 or 0) as recorded by
     * setWifiState when the session began. Teardown reads them to decide whether to disable P2P or
     * remove the group.
     */
    private int mWifiP2pState = 0;
    private int mInitWifiP2pState = 0;
    private int mInitWifiP2pConnection = 0;
    /**
     * This device as last reported by WIFI_P2P_THIS_DEVICE_CHANGED_ACTION. getDeviceName prefers
     * its name, and the group-owner path of onGroupInfoAvailable uses it as the owner.
     */
    private WifiP2pDevice mThisDevice = null;
    private WifiP2pDevice mOwnerDevice = null;
    /**
     * Clients of the current group. wifiDirect_requestGroupInfo clears it before each request and
     * onGroupInfoAvailable refills it, so it only reflects the latest group report.
     */
    private ArrayList<WifiP2pDevice> mClientList = new ArrayList<WifiP2pDevice>();
    /**
     * Group owner IP address string from the connection broadcast. It is handed to ControlThread,
     * whose client side connects to it.
     */
    private String mOwnerAddress = null;
    private boolean mIsGroupOwner = false;
    /**
     * Peer's display name. setDeviceName fills it only once per service with the first non-empty
     * value, and it is shown in notifications and broadcasts.
     */
    private String mDeviceName = null;
    /**
     * Non-null while the embedded HTTP server runs. StartWebServer creates one only when this is
     * null, and StopWebServer sets it back to null.
     */
    private RequestListenerThread mHttpServerThread = null;

    /**
     * Set by wifiDirect_init. While the state is 113, HouseKeeper waits 1 s after mInitWifiTime
     * and, if the flag is still set, records the Wi-Fi state and enables P2P on its own, then
     * clears the flag.
     */
    private boolean mCheckWifiBroadcast = false;

    /**
     * Themed application context used for every Toast this service shows.
     */
    private ContextThemeWrapper mThemeContext = null;

    /**
     * Cache for getSnbFolderName. An empty string means no folder has been worked out yet.
     */
    private String mSnbFolderName = "";

    /**
     * Handler created with the service, so its messages run on the main thread. Background threads
     * post failure codes here, and the Toasts and stopService calls then run on that thread.
     * Messages 100 to 104 show a failure or busy toast, and 100, 102 and 103 also stop the
     * service. Message 105 stops the service only while the state is still 0 or 118.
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

                case 103:
                    // Failure message chosen by the current state, then stop
                    lock(mStateLock);

                    // State 103 is STATE_UPLOAD and 105 is STATE_DOWNLOAD. In any other state the
                    // service still stops, but without a toast.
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

                case 105:
                    Log.d("[SBeam]", "DirectShareService: handleMessage - MSG_STOP_SERVICE: " + mState);
                    lock(mStateLock);

                    // A stop posted 500 ms after an NFC disconnect takes effect only if no session
                    // has moved the state beyond 0 (unknown) or 118 (wait action) in the meantime.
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

    /**
     * Files the receiver still has to fetch, with the MIME type and sender MAC. Access goes
     * through mDownloadLock.
     */
    private DownloadInfo mDownloadInfo = new DownloadInfo();

    private NotiManager mNotiManager = null;

    /**
     * Fair one-permit semaphore used through lock() and unlock() as a mutex for the download list
     * and the byte and scan counters.
     */
    private Semaphore mDownloadLock = new Semaphore(1, true);
    /**
     * MODE_UPLOAD or MODE_DOWNLOAD, set by the two start actions. Only upload mode starts the web
     * server when the P2P link reports CONNECTED.
     */
    private int mDeviceMode = 0;
    /**
     * Number of files handed to a FileDownThread and not yet taken off the list. downFiles adds
     * one and removeDownloadList takes one away. HouseKeeper keeps retrying downFiles only while
     * this is below 10.
     */
    private int mDownloadCount = 0;
    /**
     * Files renamed into their final place. onError reads it to tell a total failure (0) from a
     * partial one.
     */
    private int mDownloadedCount = 0;
    /**
     * IP address to fetch files from. A client uses the owner address from the connection
     * broadcast, and an owner uses the remote address of the accepted control socket.
     */
    private String mDownloadAddress = null;
    /**
     * Files already renamed whose media scan has not finished. The service stops only when the
     * download list is empty, this is 0 and the state is 119.
     */
    private int mMediaScanCount = 0;
    /**
     * Scan results reported so far. When it reaches mMaxCount the completed-download notification
     * is posted.
     */
    private int mScanActionCount = 0;
    /**
     * Earliest time of the next progress report. downloadFile pushes it 100 ms ahead after each
     * report.
     */
    private long mNextDownloadStateTime = 0;
    /**
     * Last overall percent sent. A new report goes out only when the percent grows past this
     * value.
     */
    private int mLastPercent = 0;
    /**
     * Public downloads folder name. Files land in it, and temporary files go in its TMP subfolder.
     */
    private final String SUB_PATH = Environment.DIRECTORY_DOWNLOADS;
    private HouseKeeper mHouseKeeper = null;
    /**
     * P2P MAC address of the sending peer, taken from the session info. Peer and group callbacks
     * compare device addresses against it to pick the right device.
     */
    private String mCurrentMac = null;
    private String mConnectedMac = null;

    /**
     * Set once the control socket is accepted or connected. An NFC disconnect in state 112 uses it
     * to go straight to transfer instead of waiting for the socket.
     */
    private boolean mIsSocketConnected = false;
    /**
     * Name and URI of the last scanned video. A subtitle file scanned afterwards is reported with
     * these, so it is grouped with that video.
     */
    private String mVideoFileName = "";
    private Uri mVideoUri = null;

    /**
     * mState is the session state, with codes named in getStateString and 0 meaning unknown.
     * mNextState is the follow-up HouseKeeper applies when state 108 times out: 107 removes the
     * group and 110 fails the session. mStateTime records when the state was last set and drives
     * the per-state timeouts.
     */
    private int mState = 0;
    private int mNextState = 0;
    private long mStateTime = 0;
    /**
     * Fair one-permit semaphore guarding reads and changes of mState through lock() and unlock().
     * setState itself is also synchronized on the service object.
     */
    private Semaphore mStateLock = new Semaphore(1, true);

    /**
     * Deferred action codes. doAction queues them with a due time, and HouseKeeper runs each once
     * when it falls due.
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

    /**
     * Device roles stored in mDeviceMode.
     */
    private final int MODE_UPLOAD = 600;
    private final int MODE_DOWNLOAD = 601;


    /**
     * One queued action and its due time in wall-clock milliseconds.
     */
    class DoAction {
        private int mDoAction = DO_UNKNOWN;
        private long mDoActionTime = 0;

    }

    /**
     * Queue of pending DoAction entries. doAction appends from the main, control and receiver
     * threads, and the HouseKeeper loop runs due entries and removes them.
     */
    ArrayList<DoAction> mDoActionList = new ArrayList<DoAction>();

    /**
     * Session role kept in mAction. ACTION_START sends files, ACTION_DOWNLOAD receives them, and
     * ACTION_UNKNOWN means no session has begun. mLastAction and mLastActionTime hold the previous
     * touch for the same-touch checks.
     */
    private final int ACTION_UNKNOWN = 0;
    private final int ACTION_START = 1;
    private final int ACTION_DOWNLOAD = 2;
    private final int ACTION_WAIT = 3;
    private int mAction = ACTION_UNKNOWN;

    /**
     * Timeouts in milliseconds that HouseKeeper checks: connecting in state 104, the NFC connect
     * request in 102 and peer discovery in 101. SAME_TOUCH_TIME treats a start of the other role
     * within 3 s of the last one as the same touch.
     */
    private final int CONNECT_TIMEOUT = 20000;
    private final int REQUEST_NFC_CONNECT_TIMEOUT = 15000;
    private final int DISCOVER_PEERS_TIMEOUT = 20000;
    private final int SAME_TOUCH_TIME = 3000;

    /**
     * Read timeout in milliseconds for HTTP server sockets, passed as SO_TIMEOUT.
     */
    private final int SOCKET_CONNECTION_TIMEOUT = 30000;

    /**
     * Receive totals. These are bytes read across all files, the session's total size and its file
     * count. The overall percent is mSumReadByte * 100 / mMaxFileSize, so 1,500,000 of 6,000,000
     * bytes gives 25. onError shrinks these when one file of several fails.
     */
    long mSumReadByte = 0;
    long mMaxFileSize = 0;
    int mMaxCount = 0;

    /**
     * Last upload and download figures, cached so REQ_UPLOAD_INFO_ACTION and
     * REQ_DOWNLOAD_INFO_ACTION can answer a UI that asks later. updateDownloadCount starts at 1
     * because it is the one-based number of the file in progress.
     */
    private String updateUploadFileName = null;
    private int updateUploadPercent = 0;
    private int updateUploadCount = 0;
    private int updateUploadTotalCount = 0;
    private String updateDownloadFileName = null;
    private int updateDownloadPercent = 0;
    private int updateDownloadCount = 1;

    /**
     * mSessionInfo describes what this device is about to receive, read from the download intent.
     * mSessionInfoForSender is the record parsed by NdefParser, and while it is set the HTTP
     * handler serves only the paths it lists.
     */
    private SessionInfo mSessionInfo = null;
    private SessionInfo mSessionInfoForSender = null;

    /**
     * Newest download thread. Every running FileDownThread reads this field's flag, so setting the
     * flag on it stops all of them at their next check.
     */
    private FileDownThread mThread = null;
    /**
     * Name given to every download thread, so stopDownload(threadName) always matches the newest
     * one.
     */
    private String threadName = "threadName";

    private ControlThread mControlThread = null;

    /**
     * Wall-clock stamps that arm the HouseKeeper timeouts. A value of 0 means the check is not
     * armed. mStartTime arms the 60 s overall connect timeout.
     */
    private long mInitWifiTime = 0;
    private long mStartTime = 0;
    private long mLastActionTime = 0;
    private int mLastAction = ACTION_UNKNOWN;
    private long mDiscoverPeersTime = 0;
    private long mConnectTime = 0;
    private long mRequestNfcConnectTime = 0;

    private long mLastDownloadTime = 0;
    private long mFirstNfcDisconnectTime = 0;
    private long mP2pSendCompleteTime = 0;
    /**
     * Count of NFC connect retries in state 102. HouseKeeper resends the request once, and the
     * second timeout fails the send.
     */
    private int mRequestNfcConnectRetry = 0;

    /**
     * mIsStartAction marks a start from the app itself, and mIsNfcStartAction a start reported by
     * NFC send-complete. mWifiDirectInit stops wifiDirect_init from registering the receiver
     * twice.
     */
    private boolean mIsStartAction = false;
    private boolean mIsNfcStartAction = false;
    private boolean mWifiDirectInit = false;

    /**
     * Flags from the download intent asking that a Wi-Fi display or a hotspot be dealt with first.
     * They also switch off the 60 s connect timeout. mWifiApState starts at 11, the same value
     * getWifiApState returns when its reflective call fails.
     */
    private boolean mWifiDisplayCheck = false;
    private boolean mWifiHotspotCheck = false;
    private int mWifiApState = /*WifiManager.WIFI_AP_STATE_FAILED*/11;


    /**
     * Set once a connect to the target peer is issued during discovery. A repeated download intent
     * then no longer resets the target or the download list.
     */
    private boolean mWifiDirectConnect = false;
    private long mWaitActionTime = 0;

    /**
     * Started-only service. Returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("[SBeam]", "DirectShareService: ****************************************");
        Log.i("[SBeam]", "DirectShareService: *  DirectShare : VER=[2.5.0]");
        Log.i("[SBeam]", "DirectShareService: ****************************************");

        // Toasts are shown from this themed wrapper rather than the bare application context.
        mThemeContext = new ContextThemeWrapper(getApplicationContext(), R.style.Theme_App);

        // Temporary files from an earlier interrupted download are removed before any new session
        // can create them again.
        fileScan();

        sendBroadcastServiceStart();

        // The wake lock is held from here until onDestroy releases it.
        startPowerManager();

        mNotiManager = new NotiManager(this);
    }

    /**
     * Prepares Wi-Fi Direct for a session. If Utils.isEdmSbeamAllowed refuses, it reports error
     * 201, cancels the connection, removes the group, disables P2P and stops. Otherwise, on the
     * first call only, it registers the P2P and cancel broadcasts, opens a channel on the main
     * looper and arms the HouseKeeper's 1 s fallback.
     */
    private void wifiDirect_init() {
        if (!Utils.isEdmSbeamAllowed(getApplicationContext())) {
            notifyDownloadError(201);

            wifiDirect_cancelConnect();
            wifiDirect_removeGroup();
            wifiDirect_disable();

            mWifiDirectInit = false;

            stopService();
            onDestroy();
            return;
        }

        if (mWifiDirectInit == false) {
            IntentFilter i = new IntentFilter();

            i.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            i.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            i.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            i.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            i.addAction("com.sec.android.directshare.UPLOAD_CANCEL_ACTION");
            i.addAction("com.sec.android.directshare.REQ_DOWNLOAD_CANCEL_ACTION");

            mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            // The channel's callbacks run on the main looper, the same thread as onStartCommand
            // and the broadcast receiver.
            mChannel = mManager.initialize(this, getMainLooper(), null);

            mReceiver = new WifiDirectBroadcastReceiver();
            registerReceiver(mReceiver, i);

            mWifiDirectInit = true;

            mInitWifiTime = System.currentTimeMillis();
            mCheckWifiBroadcast = true;
        }
    }

    class DownloadInfo {
        public int mTotalFile;
        public String mimeType;
        public String mMac;
        public ArrayList<DownloadFile> file = new ArrayList<DownloadFile>();

        public DownloadInfo() {
        }
    }

	/**
	 * Dispatches on the intent action. Every path returns START_NOT_STICKY, so a killed service is
	 * not restarted with a null intent. The two start actions set the role, arm timers and push
	 * mState. The other actions carry popup results, cancels, info requests, NFC connect and
	 * disconnect events and the NDEF session record.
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

		// An intent without an action cannot be routed, so the service ends.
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

			mDeviceMode = MODE_UPLOAD;
			stopDisconnectUi(0);

			// An extra_from of 0 means the app started the send. Any other value is treated as the
			// NFC send-complete notice.
			from = intent.getIntExtra("com.sec.android.directshare.extra_from", 0);

			if (from == 0) {
				Log.d("[SBeam]", "DirectShareService: from=[APP]");
				mIsStartAction = true;
			} else {
				Log.d("[SBeam]", "DirectShareService: from=[NFC:SEND_COMPLETE]");
				mIsNfcStartAction = true;
			}

			// Only app starts are refused while a call is active or another session is in
			// progress. isProgress with equal old and new actions just answers busy, and message
			// 104 shows the in-use toast.
			if (from == 0) {
				if (Utils.isCalling(this)) {
					Toast.makeText(mThemeContext, getString(R.string.toast_not_calling), Toast.LENGTH_LONG).show();
					stopService();
					mIsStartAction = false;
					return START_NOT_STICKY;
				} else if (isProgress(mLastAction, ACTION_START)) {
					mHandler.sendEmptyMessage(104);
					return START_NOT_STICKY;
				}
			}

			// A send request while the last action was a receive. Within 3 s it is the same touch
			// and the session is torn down. Later, it re-requests the NFC connect and shows the
			// disconnect UI unless the link is already up. mLastActionTime is left unchanged on
			// this path.
			if (mLastAction == ACTION_DOWNLOAD) {
				Log.w("[SBeam]", "DirectShareService: onStartCommand: in ACTION_DOWNLOAD");
				if (System.currentTimeMillis() - mLastActionTime < SAME_TOUCH_TIME) {
					Log.w("[SBeam]", "DirectShareService: onStartCommand: same touch");
					wifiDirect_init();
					wifiDirectCancelByCondition();
					stopService();
				} else {
					doAction(DO_REQUEST_NFC_CONNECT, 0L);
					if (mDetailedState != NetworkInfo.DetailedState.CONNECTED) {
						startDisconnectUi();
					}

				}
				return START_NOT_STICKY;
			}

			mLastActionTime = System.currentTimeMillis();
			mLastAction = ACTION_START;

			// Check Conditions
			if (!mIsStartAction) {
				mIsNfcStartAction = true;
				mP2pSendCompleteTime = System.currentTimeMillis();

				if (mAction == ACTION_START) {
					doAction(DO_REQUEST_NFC_CONNECT, 0L);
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
			} else if (mAction == ACTION_START) {
				Log.w("[SBeam]", "DirectShareService: onStartCommand: in ACTION_START, state=["
						+ getStateString(mState) + "]");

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
				// New send session. It clears an old upload notification, opens the sender UI,
				// sets the state through startAction and runs in the foreground with the upload
				// notification.
				UpLoadstopNotification();

				// Launch Sender UI
				startSenderActivity();

				startAction();
				startForeground(mNotiManager.getUploadId(), mNotiManager.getUploadNoti());
			}

		} else if (action.equals("com.sec.android.directshare.DIRECT_SHARE_DOWNLOAD_ACTION")) {

			// isProgress with mLastAction ACTION_START also broadcasts error 204 before this busy
			// answer.
			if (isProgress(mLastAction, ACTION_DOWNLOAD)) {
				mHandler.sendEmptyMessage(104);
				return START_NOT_STICKY;
			}
			mDeviceMode = MODE_DOWNLOAD;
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

			// The extra keys are spelled as the sending component spells them.
			mSessionInfo = (SessionInfo) intent.getParcelableExtra("session");
			mWifiDisplayCheck = intent.getBooleanExtra("WiFiDisplayChack", false);
			mWifiHotspotCheck = intent.getBooleanExtra("WiFiHotspotChack", false);
			Log.d("[SBeam]", "DirectShareService: Wifi display=[" + mWifiDisplayCheck + "]");
			Log.d("[SBeam]", "DirectShareService: Wifi hotspot=[" + mWifiHotspotCheck + "]");

			// Receive after a send. Within 3 s it is the same touch, so error 204 and teardown
			// follow. If the send's link is up, the receive is refused with 204 and the send goes
			// on. Otherwise only the upload notification is cleared and the receive proceeds.
			if (mLastAction == ACTION_START) {
				if (System.currentTimeMillis() - mLastActionTime < SAME_TOUCH_TIME) {
					Log.w("[SBeam]", "DirectShareService: onStartCommand: same touch");
					mLastActionTime = System.currentTimeMillis();
					mLastAction = ACTION_START;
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

			// Without the sender's MAC there is no peer to find, so the intent is ignored.
			if (mSessionInfo.getMacAddr() == null) {
				Log.w("[SBeam]", "DirectShareService: onStartCommand: da is null");
				return START_NOT_STICKY;
			}

			mLastActionTime = System.currentTimeMillis();
			mLastAction = ACTION_DOWNLOAD;

			// Repeated receive intent during a receive session. Target and lists are refreshed
			// only while no link exists and no connect has been issued. State 105 answers 206
			// (already downloading).
			if (mAction == ACTION_DOWNLOAD) {
				Log.w("[SBeam]", "DirectShareService: onStartCommand: in ACTION_DOWNLOAD, state=["
						+ getStateString(mState) + "]");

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

				mAction = ACTION_DOWNLOAD;

				lock(mStateLock);

				// Entry states 0, 110 and 118 start fresh: 116 if a hotspot popup is pending,
				// otherwise 113 and P2P setup. Discovering (101) waits for the NFC disconnect
				// (112). A pending send connect (102) turns into discovery. 113 moves to 100. 100,
				// 106 and 108 keep going. Any other state refuses with 204 and stops.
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
					doAction(DO_DISCOVER_PEERS, 0L);
					break;
				case 113:
					setState(100);
					unlock(mStateLock);
					break;

				default:
					unlock(mStateLock);
					Log.e("[SBeam]", "DirectShareService: onStartCommand: invalid state=["
							+ getStateString(mState) + "]");
					mAction = ACTION_UNKNOWN;
					mDownloadInfo.file.clear();
					notifyDownloadError(204);
					stopService();
					break;
				}

				// True when the session has more than one file. It is passed to the notification
				// setup as the multi-file flag.
				boolean DownLoadCount;
				if(mDownloadInfo.mTotalFile==1){
					DownLoadCount=false;
				}else{
					DownLoadCount=true;
				}
				UpLoadstopNotification();
				DownLoadStartNotificationInit("",DownLoadCount);
				// Foreground starts only after the download notification exists, so the system has
				// that notification to show.
				startForeground(mNotiManager.getDownloadId(), mNotiManager.getDownloadNoti());
			}

		} else if (action.equals("com.sec.android.directshare.WFD_POPUP_RESULT_ACTION")) {
			Log.d("[SBeam]", "DirectShareService: action = WFD_POPUP_RESULT_ACTION ");

			// Popup result 201 (also the default when the extra is absent) ends the service.
			// Result 200 moves to 115 and disconnects the Wi-Fi display, and the P2P disabled
			// broadcast in state 115 then queues P2P enable.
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

			// Result 200 moves to 117 and turns the hotspot off. HouseKeeper polls the AP state in
			// 117 and enables P2P once it reads 11.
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
			// sendDownloadFileInfo broadcasts only when its first argument is true, so nothing is
			// sent unless a receive is in state 105.
			lock(mStateLock);
			if(mState==105&&mAction==ACTION_DOWNLOAD){
				unlock(mStateLock);
				sendDownloadFileInfo(true,updateDownloadPercent,updateDownloadCount, mMaxCount, updateDownloadFileName);
			}else{
				unlock(mStateLock);
				sendDownloadFileInfo(false,updateDownloadPercent,updateDownloadCount, mMaxCount, updateDownloadFileName);
			}
		} else if (action.equals("com.sec.android.directshare.STOP_THREAD_ACTION")) {
			// An optional REQ extra of UPLOAD_CANCEL_ACTION stops the web server first. Then idle
			// (0) drops both notifications and stops. Downloading (105) moves to cancel (111),
			// tells the peer and flags the download thread. Setup states undo P2P changes and
			// stop. Uploading (103) only sends the cancel, whose own path stops the service.
			String mReq = intent.getStringExtra("REQ");
			if(mReq!=null){
				if(mReq.equals("com.sec.android.directshare.UPLOAD_CANCEL_ACTION")){
					Log.d("[SBeam]","DirectShareService: REQ_UPLOAD_CANCEL_ACTION");
					StopWebServer();
				}
			}

			lock(mStateLock);

			switch(mState)
			{
				case 0:
					unlock(mStateLock);
					mNotiManager.cancelUpload();
					mNotiManager.cancelDownload();
					stopService();
					break;

				case 105:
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
			// NFC link up. An idle service (0) waits in 118 for a start action, and other states
			// ignore the event.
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
			// NFC link down. It queues closing the disconnect UI, keeps the first disconnect time
			// and marks mNfcState 2. Idle (0, unless NFC started the send) and waiting (118)
			// services post a stop 500 ms later. Message 105 acts only if the state is still 0 or
			// 118 by then.
			doAction(DO_NFC_DISCONNECT, 0L);

			if (mFirstNfcDisconnectTime == 0L) {
				mFirstNfcDisconnectTime = System.currentTimeMillis();
			}

			mNfcState = 2;

			lock(mStateLock);

			switch(mState)
			{
				// Outcome of a disconnect in 112: a connected link with an open socket moves on to
				// transfer, a connected link without one waits, and a lost link retries
				// DO_REQUEST_NFC_CONNECT for upload or DO_DISCOVER_PEERS (after 100 ms) for
				// download.
				case 112:
					if (mDetailedState == NetworkInfo.DetailedState.CONNECTED) {
						if(mAction == ACTION_START) {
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
						} else if(mAction == ACTION_DOWNLOAD) {
							if (mIsGroupOwner) {
								if (mIsSocketConnected) {
									setState(105);
									unlock(mStateLock);
									doAction(DO_DOWNLOAD, 0L);
								} else {
									setState(108);
									unlock(mStateLock);
								}
							} else {
								if (mIsSocketConnected) {
									setState(105);
									unlock(mStateLock);
									doAction(DO_DOWNLOAD, 0L);
								} else {
									setState(109);
									unlock(mStateLock);
								}
							}
						}
					} else {
						if (mAction == ACTION_START) {
							setState(102);
							unlock(mStateLock);
							doAction(DO_REQUEST_NFC_CONNECT, 0L);
						} else if (mAction == ACTION_DOWNLOAD) {
							setState(101);
							unlock(mStateLock);
							doAction(DO_DISCOVER_PEERS, 100L);
						}
					}
					break;

				case 118:
					unlock(mStateLock);
					mHandler.sendEmptyMessageDelayed(105, 500L);
					break;

				case 0:
					unlock(mStateLock);
					if (!mIsNfcStartAction) {
						mHandler.sendEmptyMessageDelayed(105, 500L);
					}
					break;

				default:
					unlock(mStateLock);
					break;
				}
		} else if (action.equals("com.sec.android.directshare.UPLOAD_CANCEL_ACTION")) {
			// Cancel from the sender UI. The state moves to 104 so the resent STOP_THREAD_ACTION
			// takes its undo-and-stop branch. A cancel during an active upload (103) also posts a
			// 'sending failed' toast 500 ms later. The web server stops at once.
			Intent mIntent = new Intent("com.sec.android.directshare.STOP_THREAD_ACTION");
			mIntent.putExtra("threadName", "threadName");
			mIntent.setPackage("com.sec.android.directshare");
			mIntent.setClass(this, DirectShareService.class);

			lock(mStateLock);
			if (mState == 103) {
				mHandler.sendEmptyMessageDelayed(100, 500L);
			}
			setState(104);
			unlock(mStateLock);
			startService(mIntent);
			StopWebServer();
		} else if (action.equals("com.sec.android.directshare.REQ_UPLOAD_INFO_ACTION")) {
			// Replays the cached upload figures to a UI that has just opened.
			updateUploadFileInfo(
					updateUploadFileName,
					updateUploadPercent,
					updateUploadCount,
					updateUploadTotalCount);

		} else if (action.equals("com.sec.android.directshare.SBEAM_RECORD_DETECTED_ACTION")) {
			// Keeps the scanned NFC record, which limits the HTTP handler to the files it lists.
			mSessionInfoForSender = NdefParser.getSessionInfo(intent);
		}

		return START_NOT_STICKY;
	}

	/**
	 * fileName, devName and count only appear in the log. The notification is added without them.
	 */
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
	 * Caches the percent so REQ_UPLOAD_INFO_ACTION can report it, then moves the notification's
	 * progress bar.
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

	/**
	 * The percent is the bytes read times 100 over the session total, so 3,000,000 of 12,000,000
	 * gives 25. mMaxFileSize must be non-zero here, since long division by zero throws.
	 */
	private void DownLoadstateNotification(String devName, long ReadSize) {
		if (mNotiManager != null) {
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
	 * Partial lock: the CPU stays on while the screen may turn off.
	 */
	private void startPowerManager() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SBeam");
		mWakeLock.acquire();
	}

	private void stopPowerManager() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Used after the user accepts the display popup. Ending the display connection is expected to
	 * bring a P2P disabled broadcast, which the receiver handles in state 115.
	 */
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

		mAction = ACTION_START;

		mStartTime = System.currentTimeMillis();

		mRequestNfcConnectTime = 0L;
		mFirstNfcDisconnectTime = 0L;

		mRequestNfcConnectRetry = 0;

		// Only app starts show the NFC disconnect UI. An NFC send-complete start does not.
		if (mIsStartAction && (mNfcState == 0 ||
			mNfcState == 1)) {
			startDisconnectUi();
			mNfcState = 1;
		}

		switch (mState) {
		case 0:
		case 118:

			// 13: mobile hotspot is enabled
			if (mWifiApState == 13) {
				setState(116);
			} else {
				// With a display check requested, the session waits in 114 for the popup result
				// instead of initialising Wi-Fi.
				if (mWifiDisplayCheck) {
					wifiDirect_init();
					setState(114);
				} else {
					wifiDirect_init();
					setState(113);
				}
			}
			break;

		// Any other state means a session is already under way, so this start is dropped and the
		// service stops.
		default:
			Log.w("[SBeam]", "DirectShareService: onStartCommand: invalid state=["
					+ getStateString(mState) + "]");

			mAction = ACTION_UNKNOWN;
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
	 * Returns the address of the first client whose name equals deviceName, or null if none
	 * matches. Equal names on two clients resolve to the first.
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
	 * Reverse of getDeviceAddress. It returns the name of the first client with this exact
	 * address, or null.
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

    /**
     * One file to fetch. length holds the byte count as a decimal string that downFiles parses,
     * and isDownloading marks it as already started.
     */
    class DownloadFile {
        String fileName;
        String subPath;
        String length;
        boolean isDownloading;
    }
    
    // Keeps the first and the last two octets of a MAC address
    private String getMac(String mac) {
        // "aa:bb:cc:dd:ee:ff" becomes "aaeeff". A string with fewer parts keeps whichever of parts
        // 0, 4 and 5 exist, and null stays null.
        String ret = null;
        if(mac !=null)
        {
            StringBuffer macString = new StringBuffer();
            String macArr[] = mac.split(":");
            for(int i=0; i<macArr.length; i++) {
                if (i == 0 || i == 4 || i == 5) {
                    macString.append(macArr[i]);
                }
            }
            ret = macString.toString();
        }
        return ret;
    }

    // ------------------------------------------------------------------------
    // ------------------- S E R V I C E   L I F E   C Y C L E ----------------
    // ------------------------------------------------------------------------

    // - onDestroy
    @Override
    public void onDestroy() {
        notifyDownloadError(204);
        
        stopDownload(threadName);
        stopControlThread();
        stopHouseKeeper();
        
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        StopWebServer();

        sendBroadcastServiceStop();
        stopForeground(true);

        if (mAction != ACTION_UNKNOWN) {
            Log.d("[SBeam]", "DirectShareService: onDestroy : init[" + mInitWifiP2pState 
                    + "] connect[" + mInitWifiP2pConnection + "]");

            // If P2P was disabled (1) at session start and plain Wi-Fi is not connected, P2P is
            // turned off again. Otherwise, if no P2P connection existed at start, the current
            // group is removed.
            if (mInitWifiP2pState == 1 && !Utils.isWifiConnected(this)) {
                wifiDirect_disable();
            } else if (mInitWifiP2pConnection == 0) {
                wifiDirect_removeGroup();
            }

            // Only WifiInitState is removed. setWifiState needs both keys non-empty to reuse
            // stored values, so the next session records fresh ones.
            removeSharedPreferences(DirectShareService.this, "WifiInitState");
        }

        stopPowerManager();

        // Removes the sticky stop broadcast posted by notifyStopService, so a UI registering later
        // does not see a stale stop.
        removeSticky("com.sec.android.directshare.STOP_SERVICE_ACTION");

        Log.d("[SBeam]", "DirectShareService: onDestroy");
        
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // ------------------------ W I F I ( P 2 P ) -----------------------------
    // ------------------------------------------------------------------------
    private boolean getWifiOnOffState() {
        // Reads plain Wi-Fi, not P2P. HouseKeeper maps true to P2P state 2 and false to 1 when it
        // records the session start.
        boolean ret = true;
        WifiManager wManager;

        wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wManager.isWifiEnabled()) {
            Log.d("[SBeam]", "DirectShareService: wifi is Enabled");
            ret = true;
        } else {
            Log.d("[SBeam]", "DirectShareService: wifi is disabled");
            ret = false;
        }

        return ret;
    }


    /**
     * Starts at most one HouseKeeper. A new one can start only after stopHouseKeeper clears the
     * field.
     */
    private void startHouseKeeper() {
        if (mHouseKeeper == null) {
            mHouseKeeper = new HouseKeeper();
            mHouseKeeper.start();
        }
    }

    /**
     * Interrupts the thread and waits at most 100 ms. The field is cleared even if the thread is
     * still finishing its current pass.
     */
    private void stopHouseKeeper() {
        if (mHouseKeeper != null) {
            mHouseKeeper.interrupt();
            try {
                mHouseKeeper.join(100);
            } catch (InterruptedException e) {
                Log.e("[SBeam]", "DirectShareService: stopHouseKeeper: " + e);
            }
            mHouseKeeper = null;
        }
    }
    
    // Deletes the temporary download folder and its files
    private void fileScan() {
        File filedir_ = new File(Environment.getExternalStorageDirectory() + "/" + SUB_PATH+ "/TMP");
        
        if (filedir_.exists()) {
            String filelist_[] = filedir_.list();
            if (filelist_ != null) {
                for(int i = 0; i < filelist_.length; i++)
                {
                    String filename = filelist_[i];
                    File filedir_tmp = new File(Environment.getExternalStorageDirectory() + "/"+ SUB_PATH+ "/TMP/"  + filename);
                    
                    if(filedir_tmp.exists()) {
                        filedir_tmp.delete();
                    }
                }
            }
            filedir_.delete();
        } 
    }
    
    // Starts the download of the first file that is not being downloaded yet
    private void downFiles(String serverAddress) {
        int i;
        
        lock(mDownloadLock);
        for (i = 0; i < mDownloadInfo.file.size(); i++) {
            DownloadFile fileInfo = mDownloadInfo.file.get(i);
            
            if (fileInfo.isDownloading) {
                continue;
            }
            
            Log.d("[SBeam]", "DirectShareService: downFiles: i=[" + i + "], fileName=[" + fileInfo.fileName + "], length=[" 
                    + fileInfo.length + "], mDownloadCount=[" + mDownloadCount + "]");
            
            // The length string was written by addDownloadList with String.valueOf, so it parses
            // back to the same long.
            long fileLen = Long.parseLong(fileInfo.length);
            downFile(serverAddress, fileInfo.subPath, fileInfo.fileName, fileLen, mDownloadInfo.mimeType, mMaxFileSize);
            fileInfo.isDownloading = true;
            mDownloadInfo.file.set(i, fileInfo);
            
            mDownloadCount++;
            mLastDownloadTime = System.currentTimeMillis();
            break;
        }       
        unlock(mDownloadLock);
    }
    
    private void downFile(String ownerip, String subPath, String filename, long filelen, String mime, long MaxFileSize) {
        // The new thread replaces mThread. Older threads keep running, and their cancel checks
        // read this newest thread's flag.
        mThread = new FileDownThread(ownerip, subPath, filename, filelen, mime, MaxFileSize);
        mThread.setName(threadName);
        mThread.setFlag(false);
        mThread.start();
    }

    /**
     * Package-scoped, so only components inside this package receive the start and stop notices.
     */
    private void sendBroadcastServiceStart() {
        Intent intent = new Intent("com.sec.android.directshare.CLIENT_SERVICE_START");
        intent.setPackage("com.sec.android.directshare");
        sendBroadcast(intent);
    }

    private void sendBroadcastServiceStop() {
        Intent intent = new Intent("com.sec.android.directshare.CLIENT_SERVICE_STOP");
        intent.setPackage("com.sec.android.directshare");

        sendBroadcast(intent);
    }

    /**
     * Synchronized on the service object, separately from mStateLock. Clearing mNextState means a
     * 108 timeout acts only on a next state set together with 108.
     */
    private synchronized void setState(int state) {
        mState = state;
        mStateTime = System.currentTimeMillis();
        mNextState = 0;
        
        Log.i("[SBeam]", "DirectShareService: ----# state=[" + getStateString(mState) + "]");
    }

    private synchronized void setState(int state, int nextState) {
        mState = state;
        mStateTime = System.currentTimeMillis();
        mNextState = nextState;
        
        Log.i("[SBeam]", "DirectShareService: ----# state=[" + getStateString(mState) + "], next state=[" + mNextState + "]");
    }

    
    /**
     * Can run on any thread. It removes the sticky start broadcasts, undoes the P2P request that
     * matches the state, marks state 110, broadcasts the stop, clears notifications, flags the
     * download thread, stops the control thread and asks the system to stop the service. onDestroy
     * then does the rest.
     */
    private synchronized void stopService() {
        Log.i("[SBeam]","DirectShareService: stopService[" + getStateString(mState)+"]");

        removeSticky("com.sec.android.directshare.UPLOAD_START_ACTION");
        removeSticky("com.sec.android.directshare.DOWNLOAD_START_ACTION");
        Log.d("[SBeam]","DirectShareService: stopService: removeStickyBroadcast");
        
        // In 104 a connect is pending, so it is cancelled. In 101 and 102 the NFC connect request
        // and peer discovery are ended.
        if (mState == 104) {
            wifiDirect_cancelConnect();
        } else if (mState == 101 || mState == 102) {
            wifiDirect_requestNfcConnect(false);
            wifiDirect_stopPeerDiscovery();
        }

        lock(mStateLock);    
        if (mState != 110) {
            setState(110); 
        }
        unlock(mStateLock);
        
        notifyStopService();
        
        DownLoadstopNotification();
        UpLoadstopNotification();
        stopDownload(threadName);
        stopControlThread();

        stopSelf();
    }
    
    /**
     * Only sets the cancel flag. The thread notices it at its next check in downloadFile or before
     * it starts.
     */
    private void stopDownload(String name) {
        if (mThread != null
                && mThread.getName().equals(name)) {
            mThread.setFlag(true);
        }
    }

    /**
     * Log names for the state codes. 115 (display popup accepted) and 117 (hotspot popup accepted)
     * have no name and fall back to the number form.
     */
    private String getStateString(int state) {
        String ret = "STATE=[" + state + "]";
        
        switch (mState) {
            case 0:     ret = "STATE_UNKNOWN";                  break;
            case 100:   ret = "STATE_ENABLE_WIFI";              break;
            case 101:   ret = "STATE_DISCOVER_PEERS";           break;
            case 102:   ret = "STATE_REQUEST_NFC_CONNECT";      break;
            case 103:   ret = "STATE_UPLOAD";                   break;
            case 104:   ret = "STATE_CONNECT";                  break;
            case 105:   ret = "STATE_DOWNLOAD";                 break;
            case 106:   ret = "STATE_REQUEST_GROUP_INFO";       break;
            case 107:   ret = "STATE_REMOVE_GROUP";             break;
            case 108:   ret = "STATE_WAIT_CLIENT";              break;
            case 109:   ret = "STATE_CONNECT_OWNER";            break;
            case 110:   ret = "STATE_STOP_SERVICE";             break;
            case 111:   ret = "STATE_CANCEL_OR_BACK";           break;
            case 112:   ret = "STATE_WAIT_NFC_DISCONNECT";      break;
            case 113:   ret = "STATE_INIT_WIFI";                break;
            case 114:   ret = "STATE_WAIT_WIFI_DISPLAY_POPUP_RESULT";  break;
            case 116:   ret = "STATE_WAIT_WIFI_HOTSPOT_POPUP_RESULT";  break;
            case 118:   ret = "STATE_WAIT_ACTION";              break;
            case 119:   ret = "STATE_DOWNLOAD_END";             break;
        }
        
        return ret;
    }
    
    private String getErrorString(int state) {
        String ret = "STATE=[" + state + "]";
        
        switch (state) {
            case 201:  ret = "ERROR_CONNECT_FAILED";  break;
            case 202:  ret = "ERROR_CONNECT_TIMEOUT";  break;
            case 203:  ret = "ERROR_DEVICE_FAILED";  break;
            case 204:  ret = "ERROR_FINISH_ACTIVITY";  break;
            case 205:  ret = "ERROR_DOWNLOAD_FAILED";  break;
            case 206:  ret = "ERROR_DOWNLOADING";  break;
        }
        
        return ret;
    }
    
    /**
     * Log names only. A state not listed gives an empty string.
     */
    private String getDetailStateString(NetworkInfo.DetailedState state) {
        String ret = "";
        
        if (state == NetworkInfo.DetailedState.AUTHENTICATING)      ret = "AUTHENTICATING"; else
        if (state == NetworkInfo.DetailedState.BLOCKED)             ret = "BLOCKED";  else 
        if (state == NetworkInfo.DetailedState.CONNECTED)           ret = "CONNECTED";  else
        if (state == NetworkInfo.DetailedState.CONNECTING)          ret = "CONNECTING]"; else
        if (state == NetworkInfo.DetailedState.DISCONNECTED)        ret = "DISCONNECTED"; else
        if (state == NetworkInfo.DetailedState.DISCONNECTING)       ret = "DISCONNECTING"; else
        if (state == NetworkInfo.DetailedState.FAILED)              ret = "FAILED"; else
        if (state == NetworkInfo.DetailedState.IDLE)                ret = "IDLE"; else
        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR)    ret = "OBTAINING_IPADDR"; else
        if (state == NetworkInfo.DetailedState.SCANNING)            ret = "SCANNING"; else
        if (state == NetworkInfo.DetailedState.SUSPENDED)           ret = "SUSPENDED";
        
        return ret;
    }
    
    private String getDeviceStatus(int status)
    {
        if (status == WifiP2pDevice.CONNECTED)      return "CONNECTED";
        if (status == WifiP2pDevice.INVITED)        return "INVITED";
        if (status == WifiP2pDevice.FAILED)         return "FAILED";
        if (status == WifiP2pDevice.AVAILABLE)      return "AVAILABLE";
        if (status == WifiP2pDevice.UNAVAILABLE)    return "UNAVAILABLE";

        return "";
    }

    // Fills the download list from the session info
    private void addDownloadList() {
        lock(mDownloadLock);
        mDownloadInfo.mMac = mSessionInfo.getMacAddr();
        mDownloadInfo.mimeType = mSessionInfo.getMimeType();
        mDownloadInfo.file.clear();
        
        Log.d("[SBeam]", "DirectShareService: addDownloadList: Mime=[" + mDownloadInfo.mimeType + "]");
        for (int i = 0; i < mSessionInfo.getFileCount(); i++) {
            DownloadFile file = new DownloadFile();
            SessionInfo.SFileInfo fi = mSessionInfo.getFileInfo(i);
            file.fileName = fi.getFileName();
            file.subPath = fi.getFilePath();
            file.length = String.valueOf(fi.getFilelen());
            file.isDownloading = false;
            
            Log.d("[SBeam]", "DirectShareService: addDownloadList: fileName=[" + file.fileName+ "]");
            mDownloadInfo.file.add(file);
        }

        mDownloadInfo.mTotalFile= mDownloadInfo.file.size();
        unlock(mDownloadLock);
    }

    /**
     * Compares the extension without regard to case. A name without a dot is compared whole, since
     * fileFormat then returns the full name.
     */
    private Boolean subtitleFormat(String abspath) {
        return fileFormat(abspath).equalsIgnoreCase("smi")
                || fileFormat(abspath).equalsIgnoreCase("srt")
                || fileFormat(abspath).equalsIgnoreCase("sub")
                || fileFormat(abspath).equalsIgnoreCase("vtt")
                || fileFormat(abspath).equalsIgnoreCase("xml");
    }

    /**
     * "clip.final.srt" gives "srt". With no dot, lastIndexOf returns -1 and the whole name comes
     * back.
     */
    private String fileFormat(String fileName) {
        return (fileName.substring(fileName.lastIndexOf(".") + 1,
                fileName.length()));
    }
    
    /**
     * The role and owner address are copied into the thread when it is created. Later changes to
     * mIsGroupOwner do not reach a running thread.
     */
    private void startControlThread() {
        if (mControlThread == null) {
            Log.d("[SBeam]", "DirectShareService: startControlThread");                
            mControlThread  = new ControlThread(mIsGroupOwner, mOwnerAddress);
            mControlThread.start();
        }
    }

    /**
     * Interrupting makes the selector loop end, and its finally block closes the channels. The
     * wait is at most 100 ms, and the field is cleared regardless.
     */
    private void stopControlThread() {
        if (mControlThread != null) {
            Log.d("[SBeam]", "DirectShareService: stopControlThread");                
            mControlThread.interrupt();
            try {mControlThread.join(100); } catch (Exception e) {
                Log.e("[SBeam]", "DirectShareService: stopControlThread : " + e);
            }
        }
        mControlThread = null;
    }

    
    private void sendDownloadEnd() {
        // The send runs on its own thread, so the caller never waits on the control connection.
        // mControlThread is read once when that thread runs; if it has been stopped by then,
        // nothing is sent.
        new Thread() {
            public void run() {
                super.run();
                ControlThread controlThread = mControlThread;
                if (controlThread != null) {
                    controlThread.sendDownloadEnd();
                }
            }
        }.start();
    }
    
    /**
     * The cancel message and the follow-up failure handling run on a separate thread, so the
     * caller is not held up by network writes.
     */
    private void sendCancel() {
        new Thread() {
            public void run() {
                super.run();
                ControlThread controlThread = mControlThread;
                if (controlThread != null) {
                    controlThread.sendCancel();
                }
            }
        }.start();
    }
    
    /**
     * filePath is the sender-side style path built from the original name, which the peer uses to
     * count completed files.
     */
    private void sendDownloadEndOnefile(final String filePath) {
        new Thread() {
            public void run() {
                super.run();
                ControlThread controlThread = mControlThread;
                if (controlThread != null) {
                    controlThread.sendDownloadEndOnefile(filePath);
                }
            }
        }.start();
    }
    
    /**
     * Removes the first entry with this original name and lowers mDownloadCount. When the list
     * becomes empty in state 105, it moves to 119 and tells the peer everything has arrived.
     * Otherwise it broadcasts one file done. With three files, the first two removals broadcast
     * and the third moves to 119.
     */
    private void removeDownloadList(String fileName) {
        lock(mDownloadLock);
        for (int i = 0; i < mDownloadInfo.file.size(); i++) {
            DownloadFile file = mDownloadInfo.file.get(i);
            if (file.fileName.equals(fileName)) {
                mDownloadInfo.file.remove(i);     
                mDownloadCount--;
                
                Log.d("[SBeam]", "DirectShareService: removeDownloadList: fileName=[" + file.fileName + "], mDownloadCount=[" 
                        + mDownloadCount + "], mMediaScanCount=[" + mMediaScanCount + "]");
                
                break;
            }
        }
        int size = mDownloadInfo.file.size();
        unlock(mDownloadLock);

        if (size == 0) {
            switch (mState) {
                case 105:
                    lock(mStateLock);
                    setState(119);
                    unlock(mStateLock);
                    sendDownloadEnd();
                    
                    break;
                default:
                    break;
            }
        } else {
            updateDownloadFileName = fileName;
            downloaded(fileName, updateDownloadCount, mMaxCount);
        }   
    }


    /**
     * The due time is now plus delay. At t=5000 with delay 100, HouseKeeper runs the entry on its
     * first pass after 5100, up to about 100 ms later because of its sleep.
     */
    private void doAction(int action, long delay) {
        DoAction doAction = new DoAction();
        
        doAction.mDoAction = action;
        doAction.mDoActionTime = System.currentTimeMillis() + delay;

        mDoActionList.add(doAction);
    }

    /**
     * Reports whether an action of this code is still queued. The receiver uses it to skip failure
     * reporting once DO_END_SESSION is pending.
     */
    private boolean isExistDoAction(int action) {
        boolean ret = false;
        
        for (int i = 0; i < mDoActionList.size(); i++) {
            DoAction doAction = mDoActionList.get(i);
            if (doAction.mDoAction == action) {
                Log.d("[SBeam]", "DirectShareService: isExistDoAction : " + action);
                ret = true;
                break;
            }
        }
        return ret;
    }

    // ------------------------------------------------------------------------
    // ------------- W I F I ( P 2 P )   A C T I O N S ------------------------
    // ------------------------------------------------------------------------
    public void wifiDirect_enable() {
        if (!Utils.isEdmSbeamAllowed(getApplicationContext())) {
            notifyDownloadError(201);
            wifiDirect_cancelConnect();
            wifiDirect_removeGroup();
            wifiDirect_disable();
            mWifiDirectInit=false;
            stopService();
            onDestroy();
        } else if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> enableP2p()");
            callHidden(mManager, "enableP2p", new Class<?>[] {WifiP2pManager.Channel.class}, mChannel);
        }
    }
    
    public void wifiDirect_disable() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> diableP2p()");
            callHidden(mManager, "disableP2p", new Class<?>[] {WifiP2pManager.Channel.class}, mChannel);
        }
    }
    
    /**
     * Undoes the session's P2P changes. If P2P was disabled (1) at start it is disabled.
     * Otherwise, if the connected flag recorded at start is 1, the group is removed.
     */
    private void wifiDirectCancelByCondition() {
        Log.d("[SBeam]", "DirectShareService: wifiDirectCancelByCondition : enabled(" + mInitWifiP2pState + ") " 
                + "connected(" + mInitWifiP2pConnection + ")");
        
        if (1 == mInitWifiP2pState) {
            wifiDirect_disable();
        } else if (1 == mInitWifiP2pConnection) {
            wifiDirect_removeGroup();
        }
    }
    
    /**
     * Calls a discoverPeers variant that takes an extra int, through reflection. It stamps
     * mDiscoverPeersTime for the 20 s discovery timeout even when the call fails.
     */
    public void wifiDirect_discoverPeers() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> discoverPeers()");
            callHidden(mManager, "discoverPeers", new Class<?>[] {WifiP2pManager.Channel.class, int.class, WifiP2pManager.ActionListener.class}, mChannel, 1, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d("[SBeam]", "DirectShareService: onSuccess: discoverPeers()");
                    
                }
                @Override
                public void onFailure(int reason) {
                    Log.e("[SBeam]", "DirectShareService: onFailure: discoverPeers()");
                }
            });   
            
            mDiscoverPeersTime = System.currentTimeMillis();
        }
    }

    
    /**
     * Each call restamps mRequestNfcConnectTime, so the 15 s NFC connect timeout counts from this
     * listen request.
     */
    private void wifiDirect_Listen() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> wifiDirect_Listen()");
            callHidden(mManager, "requestP2pListen", new Class<?>[] {WifiP2pManager.Channel.class, WifiP2pManager.ActionListener.class}, mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d("[SBeam]", "DirectShareService: onSuccess: requestP2pListen()");
                    
                }
                @Override
                public void onFailure(int reason) {
                    Log.e("[SBeam]", "DirectShareService: onFailure: requestP2pListen()");
                }
            });
            mRequestNfcConnectTime = System.currentTimeMillis();
        } else {
            Log.e("[SBeam]", "DirectShareService: wifiDirect_Listen : no manager");
        }
    }

    /**
     * Results arrive in onPeersAvailable on the main looper.
     */
    private void wifiDirect_requestPeer() {
        if (mManager != null && mChannel != null) {
            mManager.requestPeers(mChannel, this);
        }
    }
    
    /**
     * groupOwnerIntent 0 asks to join as a client, so the peer is expected to own the group. It
     * returns true whenever a manager and channel exist, because the request's outcome is only
     * logged. mConnectTime arms the 20 s connect timeout.
     */
    private boolean wifiDirect_connect(String deviceAddress) {
        boolean ret = false;
        
        if (mManager != null && mChannel != null) {
            final WifiP2pConfig config  = new WifiP2pConfig();

            config.deviceAddress        = deviceAddress;
            config.groupOwnerIntent     = 0;
            config.wps.setup            = WpsInfo.PBC;
            
            Log.d("[SBeam]", "DirectShareService: ----> connect(): ma=[" + getMac(deviceAddress)+ "]");

            mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d("[SBeam]", "DirectShareService: onSuccess: connect()");
                }

                @Override
                public void onFailure(int reason) {
                    Log.e("[SBeam]", "DirectShareService: onFailure: connect()");
                }
            });
            mConnectTime = System.currentTimeMillis();
            ret = true;
        }
        
        return ret;
    }

    /**
     * true asks the platform to accept an NFC-triggered connection and stamps the 15 s timeout.
     * false withdraws the request with no listener.
     */
    private void wifiDirect_requestNfcConnect(boolean connect) {
        if (mManager != null && mChannel != null) {
            if (connect == true) {
                Log.d("[SBeam]", "DirectShareService: ----> requestNfcConnect (" + connect + ")");
                callHidden(mManager, "requestNfcConnect", new Class<?>[] {WifiP2pManager.Channel.class, boolean.class, WifiP2pManager.ActionListener.class}, mChannel, connect, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("[SBeam]", "DirectShareService: onSuccess: requestNfcConnect");
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.e("[SBeam]", "DirectShareService: onFailure: requestNfcConnect");
                    }
                });
                mRequestNfcConnectTime = System.currentTimeMillis();
            } else {
                Log.d("[SBeam]", "DirectShareService: ----> requestNfcConnect (" + connect + ")");
                callHidden(mManager, "requestNfcConnect", new Class<?>[] {WifiP2pManager.Channel.class, boolean.class, WifiP2pManager.ActionListener.class}, mChannel, connect, null);
            }
        }
    }
    
    /**
     * The client list is emptied before the request, so onGroupInfoAvailable rebuilds it from the
     * fresh report only.
     */
    private void wifiDirect_requestGroupInfo() {
        if (mManager != null && mChannel != null) {                
            mClientList.clear();
            Log.d("[SBeam]", "DirectShareService: ----> requestGroupInfo");
            mManager.requestGroupInfo(mChannel, this);
        }
    }

    private void wifiDirect_removeGroup() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> removeGroup");                
            mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d("[SBeam]", "onSuccess: removeGroup");
                }
                @Override
                public void onFailure(int reason) {
                    Log.e("[SBeam]", "DirectShareService: onFailure: removeGroup");
                }
            });
        }
    }

    private void wifiDirect_cancelConnect() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> cancelConnect");
            mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d("[SBeam]", "DirectShareService: onSuccess: cancelConnect");                    
                }

                @Override
                public void onFailure(int reason) {
                    Log.w("[SBeam]", "DirectShareService: onFailure: cancelConnect");
                }
            });
        }
    }
    
    private void wifiDirect_stopPeerDiscovery() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> stopPeerDiscovery");

            mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reqId) {
                    Log.d("[SBeam]", "DirectShareService: onFailure: stopPeerDiscovery");
                }
                @Override
                public void onSuccess() {
                    Log.d("[SBeam]", "DirectShareService: onSuccess: stopPeerDiscovery");
                }
            });
        } else {
            Log.e("[SBeam]", "DirectShareService: wifiDirect_stopPeerDiscovery : invalid condition");
        }
    }
	
	   /**
	    * Returns 11 when the reflective call or its Integer unboxing fails, so a failure reads the
	    * same as the value HouseKeeper waits for in state 117.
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

	   /**
	    * Calls a method that the phone maker's framework adds to a platform class. Where the
	    * phone lacks it, the call is logged and null is returned.
	    */
	   private Object callHidden(Object target, String name, Class<?>[] types, Object... args) {
	       try {
	           return target.getClass().getMethod(name, types).invoke(target, args);
	       } catch (Exception e) {
	           Log.w("[SBeam]", "DirectShareService: " + name + ": errmsg=[" + e + "]");
	       }
	       return null;
	   }

	   /**
	    * Reads a field that the phone maker's framework adds; a missing field reads as null.
	    */
	   private Object getHidden(Object target, String name) {
	       try {
	           return target.getClass().getField(name).get(target);
	       } catch (Exception e) {
	           Log.w("[SBeam]", "DirectShareService: " + name + ": errmsg=[" + e + "]");
	       }
	       return null;
	   }

	   /**
	    * Passes a null configuration and false, so only the off switch of the hotspot is used.
	    */
	   private void setWifiApEnabled() {
		   Log.d("[SBeam]", "DirectShareService:  setWifiApEnabled ");
	       WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	       
	       // turn the Wi-Fi hotspot off
	       try {
	           mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(mWifiManager, null, false);
	       	}
	       catch (Exception e) {
	           Log.w("[SBeam]", "DirectShareService: setWifiApEnabled: errmsg=[" + e.getMessage() + "]");
	       		}
	   		}

	/**
	 * The state switch runs once per reported peer, with the lock taken each time, and an empty
	 * list does nothing. In 101 it connects to the target peer when that peer is in no group. In
	 * 104 a FAILED status on the target ends the session with error 203.
	 */
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		Log.d("[SBeam]", "----> onPeersAvailable [" + peers.getDeviceList().size() + "][" + mState + "][" + mAction + "]");
		
		final Collection<WifiP2pDevice> devList = peers.getDeviceList();
	    final Iterator<WifiP2pDevice> iter = devList.iterator();
	    WifiP2pDevice dev;
	    
	    while (iter.hasNext()) {
    		dev = iter.next();
	    	
    		if(mAction == ACTION_DOWNLOAD && dev.deviceAddress.equals(mCurrentMac)) {
    			Log.d("[SBeam]", "----> da=[" + getMac(dev.deviceAddress) + "]");
    			Log.d("[SBeam]", "      deviceName=[" + dev.deviceName + "]");
    			Log.d("[SBeam]", "      status=[" + getDeviceStatus(dev.status)+ "]");
    			Log.d("[SBeam]", "      isGroupOwner=[" + dev.isGroupOwner() + "]");
    			Log.d("[SBeam]", "      isGroupClient=[" + callHidden(dev, "isGroupClient", new Class<?>[0]) + "]");
    			Log.d("[SBeam]", "      GOdeviceName=[" + getHidden(dev, "GOdeviceName") + "]");

    			// Save the peer's name.
    			setDeviceName(dev.deviceName);
	    	}
	    	
		    lock(mStateLock);
	    	switch(mState) {			
	    	case 101:
	    		unlock(mStateLock);
	    		
	    		// Connect only to a peer that is not in a group yet.
	    		if(mAction == ACTION_DOWNLOAD &&
	    		dev.deviceAddress.equals(mCurrentMac) && !dev.isGroupOwner() && 
	    		callHidden(dev, "isGroupClient", new Class<?>[0]) == null && getHidden(dev, "GOdeviceName") == null) {
	    					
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
	    		
	    	   	if(mAction == ACTION_DOWNLOAD && dev.deviceAddress.equals(mCurrentMac)) {
	    			Log.d("[SBeam]", "----> da=[" + getMac(dev.deviceAddress) + "]" + 
												", deviceName=[" + dev.deviceName + "]" + 
												", status=[" + getDeviceStatus(dev.status)+ "]");
	    		}
	    	   	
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

	/**
	 * Empty. Connection details come from WIFI_P2P_CONNECTION_CHANGED_ACTION instead.
	 */
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
	}

	/**
	 * Runs after DO_REQUEST_GROUP_INFO. It rebuilds mClientList, then decides only in state 106
	 * for a receive. If the target peer is in this group, the control thread starts (108 or 109
	 * when NFC is apart, else 112). Otherwise the group is wrong and is removed (107), unless the
	 * display popup is due (114).
	 */
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		Log.d("[SBeam]", "DirectShareService: ----> onGroupInfoAvailable");
		
		if(group == null) {
			Log.w("[SBeam]", "onGroupInfoAvailable: group is null");
			return;
		}
		
		// When this device owns the group, it reports itself as owner from mThisDevice rather than
		// group.getOwner().
		if(mIsGroupOwner) 
			mOwnerDevice = mThisDevice;
		else 
			mOwnerDevice = group.getOwner();
			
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
		
		// Each reported client is appended to mClientList, which the request cleared beforehand.
		if( group.getClientList() != null) {
			Log.d("[SBeam]", "Client:");
			final Iterator<WifiP2pDevice> iter = group.getClientList().iterator();
		    WifiP2pDevice dev;
		    
		    while (iter.hasNext()) {
	    		dev = iter.next();
	    		Log.d("[SBeam]", "    da=[" + getMac(dev.deviceAddress) + "]");
	    		Log.d("[SBeam]", "    deviceName=[" + dev.deviceName + "]");
	    		Log.d("[SBeam]", "    primaryDeviceType=[" + dev.primaryDeviceType + "]");
	    		Log.d("[SBeam]", "    secondaryDeviceType=[" + dev.secondaryDeviceType + "]");
	    		Log.d("[SBeam]", "    status=[" + getDeviceStatus(dev.status) + "]");
	    		mClientList.add(dev);
		    	}
		}
		
		lock(mStateLock);
		switch(mState) {
    	case 106:
    		if(mAction == ACTION_DOWNLOAD) {
    			if(mIsGroupOwner) {
    				if(isClientList(mCurrentMac)) {
    					// mNfcState 2 selects state 108, and any other value selects 112. Both
    					// continue with doAction(DO_START_CONTROL_THREAD, 0).
    					if(mNfcState == 2) {
    						setState(108);
    						unlock(mStateLock);
    						doAction(DO_START_CONTROL_THREAD, 0);
    					} else {
    						setState(112);
    						unlock(mStateLock);
    						doAction(DO_START_CONTROL_THREAD, 0);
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
    				if(mOwnerDevice.deviceAddress.equals(mCurrentMac)) {

						if(mNfcState == 2) {
							setState(109);
							unlock(mStateLock);
							 doAction(DO_START_CONTROL_THREAD, 0);
						} else {
							setState(112);
							unlock(mStateLock);
							 doAction(DO_START_CONTROL_THREAD, 0);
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
    		} else if(mAction == ACTION_WAIT) {
    			// For ACTION_WAIT only the group owner advances. A client stays in state 106.
    			if(mIsGroupOwner) {		 
    				setState(108);
					unlock(mStateLock);
					 doAction(DO_START_CONTROL_THREAD, 0);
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

	/**
	 * Loss of the channel is only logged. No state changes here.
	 */
	public void onChannelDisconnected() {
		Log.d("[SBeam]", "DirectShareService: ----> onChannelDisconnected");
	}
		
	/**
	 * A null IP binds port 15000 on all addresses with document root "/", so request paths are
	 * absolute file paths on the device. It returns true only when a new server started, and false
	 * if one runs already or the socket cannot be opened.
	 */
	private boolean StartWebServer(String ipAddress) {
		try {
			if(mHttpServerThread == null) {
				// Temporary files are cleared before serving begins.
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
	
	/**
	 * Always returns true. Clearing mSessionInfoForSender drops the NFC file list along with the
	 * server.
	 */
	private boolean StopWebServer() {
		
		if(mHttpServerThread != null) {
			fileScan();
			mHttpServerThread.stopThread();
		}
			
		mHttpServerThread = null;
		mSessionInfoForSender = null;
		return true;
	}


	/**
	 * Records the P2P state and connection flag at the first call of a session and keeps them in
	 * preferences across service restarts. If both keys already hold values, those are loaded
	 * instead. For example, P2P enabled and not connected stores "2" and "0".
	 */
	private void setWifiState(int wifi_p2p_state_int, int wifi_p2p_connection_int)
	{
		String wifiInitState = getSharedPreferences(getApplicationContext(), "WifiInitState");
		String wifiConnection = getSharedPreferences(getApplicationContext(), "WifiConnection");
		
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
	
	/**
	 * Stores a string in the private "s_beam_setting" preferences file and commits it
	 * synchronously.
	 */
	public static void setSharedPreferences(Context mContext, String name , String value){
		SharedPreferences settings = mContext.getSharedPreferences("s_beam_setting", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	/**
	 * Returns "" for a missing key, which setWifiState reads as not yet recorded.
	 */
	public static String getSharedPreferences(Context mContext, String name){
		SharedPreferences settings = mContext.getSharedPreferences("s_beam_setting", 0);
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
	 * Waits up to 200 ms for the semaphore and carries on even when the wait times out, logging
	 * it. With free permits it takes all of them, which for these one-permit semaphores is one.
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
	 * Releases only when no permit is free, so extra unlocks never raise the count above one.
	 */
	private void unlock(Semaphore lock) {
		int permits = lock.availablePermits();

		if( permits == 0) {
            lock.release();
        } else {
        	Log.w("[SBeam]", "DirectShareService: ----------> unlock: invalid permits=[" + permits + "]");
        }
	}

	
	/**
	 * The first non-empty name wins, and later names are ignored until the service ends.
	 */
	private void setDeviceName(String deviceName) {
		if(deviceName != null && !deviceName.isEmpty()) {
			if(mDeviceName == null || mDeviceName.isEmpty()) {
				mDeviceName = deviceName;
				Log.w("[SBeam]", "setDeviceName = [" + mDeviceName + "]");
			}
		} else {
			Log.w("[SBeam]", "setDeviceName : invalid string");
		}
	}
	
	/**
	 * Called when the control link fails or is cancelled while this device sends files.
	 */
	private void sendMsgSendingToFail() {
		Log.d("[SBeam]", "DirectShareService: sendMsgSendingToFail");
		
		lock(mStateLock);
		// Only ACTION_START reacts. State 112 posts message 100 to the handler, and state 103 stops
		// the service. Any other state does nothing.
		if(mAction == ACTION_START) {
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
		
	/**
	 * isSupportMenuTreeForK always returns true, so the result is SUB_PATH, which is cached in
	 * mSnbFolderName on the first call.
	 */
	private String getSnbFolderName() {
		String ret_name = SUB_PATH;

		if(mSnbFolderName.equals("")) {
				if(isSupportMenuTreeForK()) {
					Log.d("[SBeam]", "DirectShareService: getSnbFolderName : K ");			
					ret_name= SUB_PATH;		
					mSnbFolderName = ret_name;
				}else{
					try {
						getPackageManager().getApplicationInfo("com.samsung.android.snote", 0);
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
	 * Name of this device, preferring the P2P device record. Before that record arrives, it falls
	 * back to the system "device_name" setting and then the global P2P device name.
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
	 * An sval of ACTION_UNKNOWN never counts as busy. States 100 to 109, 112 to 117 and 119 count
	 * as in progress. When busy and dval differs from sval, a dval of ACTION_START broadcasts a
	 * stop and a dval of ACTION_DOWNLOAD reports error 204.
	 */
	private boolean isProgress(int sval, int dval) {
		boolean ret_val = false;

		Log.e("[SBeam]", "DirectShareService: isProgress: [" + sval + "]=>[" + dval + "] state[" + mState + "]");
		
		// An sval of ACTION_UNKNOWN never takes the lock and never reports busy.
		if( sval != ACTION_UNKNOWN ) {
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
					if(dval == ACTION_START)
						notifyStopService();
					else if(dval == ACTION_DOWNLOAD)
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
	
	/**
	 * Writes an audit row through a content provider, with fixed severity and group values. Any
	 * failure, including a missing provider, is caught and only logged.
	 */
	private void auditLog(boolean outcome, String message) {
		try {
			Uri uriContentUri = Uri.parse("content://com.sec.knox.provider/AuditLog");
			ContentValues cvLogValues = new ContentValues();
			cvLogValues.put("severity", 5);
			cvLogValues.put("group", 5);
			cvLogValues.put("outcome", outcome);
			cvLogValues.put("uid", android.os.Process.myPid());
			cvLogValues.put("component", "DirectShareService");
			cvLogValues.put("message", message);
			
			getApplicationContext().getContentResolver().insert(uriContentUri, cvLogValues);
		} catch(Exception e) {
			Log.e("[SBeam]", "DirectShareService: auditLog: errmsg=[" + e.getMessage() + "]");
		}
	}

	/**
	 * Removes a sticky broadcast of this action scoped to this package.
	 */
	private void removeSticky(String action) {
		Intent intent = new Intent(action);
		
		intent.setPackage("com.sec.android.directshare");
		removeStickyBroadcast(intent);		
	}
	
	private void startSenderActivity() {
		
		// Adds the upload notification, whose fields only the log uses.
		UpLoadStartNotification("","" , 1); // show the upload notification
		
		Intent sendIntent = new Intent(this, SenderActivity.class);
		// CLEAR_TOP brings an existing sender screen forward instead of stacking a second one.
		// NEW_TASK is needed to start an activity from a service.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setPackage("com.sec.android.directshare");
		startActivity(sendIntent);
	}
	
	/**
	 * Caches the file name and total so later info requests can report them. The broadcast is
	 * sticky, so a sender screen that registers later still receives the current file.
	 */
	private void startUpload(String filename , String deviceName , int count) {
		
		updateUploadTotalCount = count;
		updateUploadFileName = filename;
	
		UpLoadstateNotification(filename,deviceName,count); // send uploading notification
		
		Intent intent = new Intent("com.sec.android.directshare.UPLOAD_START_ACTION");
		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("filename", filename);
		intent.putExtra("device_name", deviceName);
		intent.putExtra("count",count);
		sendStickyBroadcast(intent);
		Log.d("[SBeam]", "DirectShareService: startUpload: sendStickyBroadcast");
	}
	
	
	private void updateUploadPrgress(int progress) {
		Intent intent = new Intent("com.sec.android.directshare.UPLOAD_STATE_ACTION");
		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("progress", progress);
		sendBroadcast(intent);
	}
	
	/**
	 * Uses a separate NotiManager on the application context to post the sent-complete
	 * notification, then tells the UI the upload finished.
	 */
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

	/**
	 * Sent each time the peer reports one file received. count is capped at the total by the
	 * caller.
	 */
	private void updateUploadFileCount( String entry , int filecount, int totalcount  )
	{
		Intent intent = new Intent("com.sec.android.directshare.UPLOAD_COMPLETED_ONEFILE_ACTION");
		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("filepath", entry );
		intent.putExtra("count", filecount );
		intent.putExtra("totalCount", totalcount  );
		sendBroadcast(intent);
	}
	
	
	/**
	 * Sticky so a screen opening after the stop still learns of it. onDestroy removes it.
	 */
	private void notifyStopService() {
		Intent intent = new Intent("com.sec.android.directshare.STOP_SERVICE_ACTION");
		intent.setPackage("com.sec.android.directshare");
		sendStickyBroadcast(intent);
	}
	
	
	/**
	 * filesize travels as a string while totalsize is a long extra, so readers must fetch them
	 * with different getters.
	 */
	private void startDownload( long file_size , long max_file_size,  String entryName, String deviceName) {
		Intent intent = new Intent("com.sec.android.directshare.DOWNLOAD_START_ACTION" );

		intent.setPackage("com.sec.android.directshare");
		intent.putExtra("filesize", "" + file_size);
		intent.putExtra("filename", entryName);
		intent.putExtra("totalsize", max_file_size);
		intent.putExtra("device_name", deviceName);
		sendStickyBroadcast(intent);
	}
	
	/**
	 * Same percent formula as the notification. 5,000,000 of 20,000,000 bytes gives 25.
	 */
	private void updateDownloadProgress(long filesize, String deviceName, int nTmp, int totalCnt) {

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

	/**
	 * Fetches one file over HTTP from the sender. It normally writes TMP/<name>.tmp and then
	 * renames the result into the download folder (or the note folder for note files). If that
	 * temporary file already exists, it picks the next free name in the download folder and writes
	 * there directly. Success removes the entry and starts a media scan, and failure goes to
	 * onError.
	 */
	class FileDownThread extends Thread {
		String mServerIp = null;

		String mSubPath = null;

		String mFileName = null;

		String mOldFileName = null;

		String mMimeType = null;

		long mMaxfilesize = 0;

		long mFileLength = 0;

		long mTotalReadBytes = 0;

		boolean mDownThreadFlag = false;

		MediaScannerConnection msc;

		public FileDownThread(String ip, String subpath, String filename, long filelength, String mimeTypedate, long maxfilesize) {
			mServerIp = ip;
			mFileName = filename;
			mOldFileName = filename;
			mSubPath = subpath;
			mFileLength = filelength;
			mMimeType = mimeTypedate;
			mMaxfilesize = maxfilesize;
			mTotalReadBytes = 0;
		}

		/**
		 * Cancel flag. downloadFile reads the flag on mThread, the newest thread.
		 */
		public void setFlag(boolean flag) {
			mDownThreadFlag = flag;
		}

		public boolean getFlag() {
			return mDownThreadFlag;
		}

		// Builds the next free name: "name.ext" -> "name(1).ext", "name(n).ext" -> "name(n+1).ext"
		public String FileCheck(String oldFileName) {
			DelNoMedia();
			String strCheck = oldFileName;
			String str = null, fileName = "", subfileName = null, fileExtensionName = "";
			try {
				fileExtensionName = strCheck.substring(strCheck.lastIndexOf(".") + 1, strCheck.length());

				fileName = strCheck.substring(0, strCheck.lastIndexOf("."));
				subfileName = fileName.substring(fileName.lastIndexOf("(") + 1, fileName.lastIndexOf(")"));

				if (fileName.length() == fileName.lastIndexOf(")") + 1) {
					str = fileName.substring(0, fileName.lastIndexOf("(") + 1);
					boolean isLong = subfileName.matches("[0-9]+");

					if (isLong) {

						int incrementInt = Integer.parseInt(subfileName);
						incrementInt = incrementInt + 1;

						fileName = str + incrementInt;
						strCheck = fileName + ")." + fileExtensionName;

					} else {
						strCheck = fileName + "(1)." + fileExtensionName;
					}

				} else {
					strCheck = fileName + "(1)." + fileExtensionName;
				}

			} catch (Exception e) {
				strCheck = fileName + "(1)." + fileExtensionName;
			}
			return strCheck;
		}

		/**
		 * The canonical path must start with the base plus a separator, so the base itself does
		 * not count. A name such as "../x" resolves outside and fails.
		 */
		private boolean isInside(File base, File f) throws IOException {
			String basePath = base.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		}

		/**
		 * Removes a .nomedia marker in the download folder, so downloaded files can appear in
		 * media scans.
		 */
		private void DelNoMedia() {
			File f = new File(Environment.getExternalStorageDirectory() + "/" + SUB_PATH + "/" + ".nomedia");
			if (f.exists()) {
				try { // Delete if exist
					f.delete();
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void run() {
			File exPath = new File(Environment.getExternalStorageDirectory(), SUB_PATH);
			File tmpPath = new File(Environment.getExternalStorageDirectory(), SUB_PATH + "/TMP");
			File s_notePath = null;

			if (!exPath.exists()) {
				exPath.mkdir();
			}

			if (!tmpPath.exists()) {
				tmpPath.mkdir();
			}
			// Note files go into the folder from getSnbFolderName, created here if missing.
			if (mMimeType.equals("text/DirectShareSNote")) {
				s_notePath = new File(Environment.getExternalStorageDirectory(), getSnbFolderName());
				if (!s_notePath.exists()) {
					s_notePath.mkdir();
				}
			}

			// A thread cancelled before it ran does nothing.
			if (!mDownThreadFlag) {
				try {

					// Builds the URL path from the sender's path with the file name removed,
					// encoding each segment. "/sdcard/DCIM/a b.jpg" with name "a b.jpg" splits
					// into "", "sdcard" and "DCIM", giving "/sdcard/DCIM/a+b.jpg". The server's
					// URLDecoder turns "+" back into a space.
					String ff = mSubPath.replace(mFileName, "");
					String subpath = "";

					String[] arrSubPath = ff.split("/");
					for (int index = 0; index < arrSubPath.length; index++) {
						subpath += URLEncoder.encode(arrSubPath[index], "UTF-8") + "/";
					}
					String FileName = URLEncoder.encode(mFileName, "UTF-8");
					subpath += FileName;

					// Port 15000 matches the port StartWebServer listens on.
					String url = "http://" + mServerIp + ":15000" + subpath;

					File f1 = new File(tmpPath, mFileName + ".tmp");
					if (!f1.exists()) {
						f1.renameTo(f1);
					} else {
						do {
							mFileName = FileCheck(mFileName);
							f1 = new File(exPath, mFileName);
						} while (f1.exists());
						f1.renameTo(f1);
					}

					// A name that leaves the download folder is refused before any byte is
					// written.
					if (!isInside(exPath, f1)) {
						Log.e("[SBeam]", "DirectShareService: FileDownThread: invalid file name=[" + mFileName + "]");
						auditLog(false, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC failed");
						onError(mDownThreadFlag, mFileLength);
						return;
					}

					boolean downloadReturn;
					try {
						downloadReturn = downloadFile(url, f1, mFileLength, mFileName, mOldFileName, mMaxFileSize);
					} catch (Exception e) {
						Log.e("[SBeam]", "DirectShareService: FileDownThread: downloadFile() failed, errmsg=[" + e.getMessage() + "]");
						auditLog(false, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC failed");
						onError(mDownThreadFlag, mFileLength);
						return;
					}

					if (!downloadReturn) {
						if (!mDownThreadFlag) {
							Log.e("[SBeam]", "DirectShareService: FileDownThread: downloadFile() failed");
						}
						auditLog(false, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC failed");
						onError(mDownThreadFlag, mFileLength);
						return;
					}
					// The final name is made unique in its destination folder before the rename.
					File f = new File(exPath, mFileName);
					if (mMimeType.equals("text/DirectShareSNote")) {
						f = new File(s_notePath, mFileName);
					}
					if (f.exists()) {
						do {
							mFileName = FileCheck(mFileName);
							if (mMimeType.equals("text/DirectShareSNote")) {
								f = new File(s_notePath, mFileName);
							} else {
								f = new File(exPath, mFileName);
							}
						} while (f.exists());
					}
					// Checked again because the destination may be the note folder rather than the
					// download folder.
					File destDir = mMimeType.equals("text/DirectShareSNote") ? s_notePath : exPath;
					if (!isInside(destDir, f)) {
						f1.delete();
						Log.e("[SBeam]", "DirectShareService: FileDownThread: invalid file name=[" + mFileName + "]");
						auditLog(false, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC failed");
						onError(mDownThreadFlag, mFileLength);
						return;
					}
					f1.renameTo(f);

					mDownloadedCount += 1;
					lock(mDownloadLock);
					mMediaScanCount += 1;
					unlock(mDownloadLock);

					// Uses the original name, since list entries are keyed by what the sender
					// listed. In the last file's case this moves the state to 119 before its scan
					// completes.
					removeDownloadList(mOldFileName);

					auditLog(true, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC succeeded");

					// The scan runs asynchronously. mScanClient scans on connect and finishes the
					// bookkeeping on completion.
					msc = new MediaScannerConnection(DirectShareService.this, mScanClient);
					msc.connect();

				} catch (Exception e) {
					Log.e("[SBeam]", "DirectShareService: FileDownThread: " + "errmsg=[" + e.getMessage() + "]");
					onError(mDownThreadFlag, mFileLength);
				}
			}
		}

		private MediaScannerConnection.MediaScannerConnectionClient mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				// Rebuilds the path from mFileName, which by now holds the final unique name.
				File exPath = new File(Environment.getExternalStorageDirectory(), SUB_PATH);
				if (mMimeType.equals("text/DirectShareSNote")) {
					exPath = new File(Environment.getExternalStorageDirectory(), getSnbFolderName());
				}
				File f = new File(exPath, mFileName);
				msc.scanFile(f.getAbsolutePath(), null);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				Log.d("[SBeam]", "DirectShareService: onScanCompleted: filePath=[" + path + "] uri =[" + uri + "]");
				if ("text/DirectShareGallery".equals(mMimeType)) {
					// Single quotes are doubled so the path can sit inside the SQL string literal
					// of the selection.
					String queryText = path.replace("'", "''");
					Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = '" + queryText + "'", null, null);
					boolean isImageEndcursor = imageCursor.moveToNext();

					imageCursor.close();

					Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = '" + queryText + "'", null, null);
					boolean isVideoRecentCursor = videoCursor.moveToNext();

					videoCursor.close();

					// Reported only if the file shows up in the image or video store, so other
					// gallery files are not counted as scanned.
					if (isImageEndcursor || isVideoRecentCursor) {
						downloadFileScanned(mFileName, "text/DirectShareGallery", mDeviceName, uri);
					}

				} else if ("text/DirectShareVideos".equals(mMimeType)) {
					String queryText = path.replace("'", "''");
					Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = '" + queryText + "'", null, null);
					boolean isVideoRecentCursor = videoCursor.moveToNext();

					videoCursor.close();
					// A subtitle is reported with the last scanned video's name and URI rather
					// than its own.
					if (subtitleFormat(queryText)) {
						downloadFileScanned(mVideoFileName, "text/DirectShareVideos", mDeviceName, mVideoUri);
					}
					if (isVideoRecentCursor) {
						mVideoFileName = mFileName;
						mVideoUri = uri;
						downloadFileScanned(mFileName, "text/DirectShareVideos", mDeviceName, uri);
					}
				} else if ("text/DirectShareSNote".equals(mMimeType)) {
					Uri uri_snote = Uri.fromFile(new File(path));
					downloadFileScanned(mFileName, "text/DirectShareSNote", mDeviceName, uri_snote);
				} else {
					downloadFileScanned(mFileName, mMimeType, mDeviceName, uri);
				}

				// The last scan to finish, once the list is empty and the state is 119, stops the
				// service.
				msc.disconnect();
				lock(mDownloadLock);
				mMediaScanCount--;
				int downloadListCount = mDownloadInfo.file.size();
				Log.d("[SBeam]", "DirectShareService: onScanCompleted: mMediaScanCount=[" + mMediaScanCount + "], file size=[" + downloadListCount + "]");
				if (downloadListCount == 0 && mMediaScanCount == 0) {
					unlock(mDownloadLock);
					lock(mStateLock);

					switch (mState) {
					case 119:
						unlock(mStateLock);
						stopService();
						break;

					default:
						unlock(mStateLock);
						break;
					}
				} else {
					unlock(mDownloadLock);
				}
			}
		};

		/**
		 * Called on every failure. down_flag true means the user cancelled. In 105 the entry is
		 * removed. A single-file session reports 205 and stops. With several files the totals
		 * shrink by this file: with 3 files of 30 MB, a 10 MB file failing after 4 MB leaves 2
		 * files, 20 MB and the byte sum minus 4 MB. In 111 the service stops when nothing is still
		 * active.
		 */
		private void onError(boolean down_flag, long file_size) {
			lock(mStateLock);
			switch (mState) {
			case 105:
				unlock(mStateLock);

				removeDownloadList(mOldFileName);

				if (!down_flag) {
					if (mDownloadInfo.mTotalFile == 1) {
						notifyDownloadError(205);
						stopService();
					} else {
						lock(mDownloadLock);
						if (mDownloadInfo.file.size() > 0) {
							mMaxCount -= 1;
							mMaxFileSize -= file_size;
							mSumReadByte -= mTotalReadBytes;

							Log.d("[SBeam]", "DirectShareService: onError: mMaxCount=[" + mMaxCount + "]");
							Log.d("[SBeam]", "DirectShareService: onError: mMaxFileSize=[" + mMaxFileSize + "], mSumReadByte=[" + mSumReadByte + "]");
						} else {
							// The list is empty here. With no file received it reports 205.
							// Otherwise it stops once all scans are done, and if scans are pending
							// the last scan stops the service.
							if (mDownloadInfo.file.size() == 0) {
								if (mDownloadedCount == 0) {
									notifyDownloadError(205);
								} else if (mMediaScanCount == 0) {
									stopService();
								}
							}
						}
						unlock(mDownloadLock);
					}
				}
				break;

			case 111:
				unlock(mStateLock);
				removeDownloadList(mOldFileName);
				if (mDownloadCount == 0) {
					stopService();
				}
				break;

			default:
				unlock(mStateLock);
				Log.w("[SBeam]", "DirectShareService: onError: invalid state=[" + getStateString(mState) + "]");
				break;
			}
		}

		/**
		 * Connects with a retry every 100 ms on SocketException for up to 30 s in total. A
		 * timeout, another IO error or a non-200 reply returns false. It then streams 32 KB
		 * chunks, updating the shared counters under mDownloadLock. Reports go to the peer and the
		 * UI only when the percent grows, at most every 100 ms, and the notification at most every
		 * 300 ms.
		 */
		private boolean downloadFile(String url, File f, long file_size, String newfilename, String oldfilename, long maxFileSize) throws Exception {
			URL u;
			HttpURLConnection c = null;
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			final int downloadBufferSize = 32 * 1024;
			final int connectTimeout = 30 * 1000;
			byte[] downloadBuffer = new byte[downloadBufferSize];

			long timeout = System.currentTimeMillis();
			long startTime = timeout;

			// Retry the connection on socket errors until the connect timeout expires
			while (true) {
				timeout = System.currentTimeMillis();
				if (startTime + connectTimeout < timeout) {
					Log.w("[SBeam]", "DirectShareService: downloadFile: connect timeout");
					return false;
				}

				// A cancel seen between attempts ends the retries at once.
				if (mThread.getFlag()) {
					if (c != null) {
						c.disconnect();
					}
					return false;
				}

				try {
					u = new URL(url);
					Log.d("[SBeam]", "DirectShareService: downloadFile : [" + url + "]");
					c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
					c.setRequestMethod("GET");
					c.setDoInput(true);
					c.setDefaultUseCaches(false);
					c.setDoOutput(true);
					c.setConnectTimeout(connectTimeout);
					c.connect();
					int responseCode = c.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK) {
						Log.e("[SBeam]", "DirectShareService: downloadFile: invalid response code=[" + responseCode + "]");
						c.disconnect();
						return false;
					}
				} catch (SocketTimeoutException ex) {
					Log.e("[SBeam]", "DirectShareService: downloadFile: [" + newfilename + "]" + ex);
					if (c != null) {
						c.disconnect();
					}
					return false;
				} catch (SocketException ex) {
					Log.e("[SBeam]", "DirectShareService: downloadFile: [" + newfilename + "]" + ex);
					if (c != null) {
						c.disconnect();
						c = null;
					}
					sleep(100);
					continue;
				} catch (IOException ex) {
					Log.e("[SBeam]", "DirectShareService: downloadFile: [" + newfilename + "]" + ex);
					if (c != null) {
						c.disconnect();
					}
					return false;
				}
				break;
			}

			inputStream = c.getInputStream();

			fileOutputStream = new FileOutputStream(f);
			int byteRead = -1;
			int count = 0;

			// Tells the UI the file started before any data arrives, using the original name.
			startDownload(file_size, maxFileSize, oldfilename, mDeviceName);
			long oldTime = 0;
			try {
				while (true) {
					byteRead = inputStream.read(downloadBuffer);
					if (byteRead == -1) {
						break;
					}

					if (mThread.getFlag()) {
						break;
					}

					fileOutputStream.write(downloadBuffer, 0, byteRead);
					lock(mDownloadLock);
					count++;
					mTotalReadBytes += byteRead;
					mSumReadByte += byteRead;

					// Overall percent across the whole session. 5,242,880 of 20,971,520 bytes
					// gives 25.
					int persent = (int) (mSumReadByte * 100 / mMaxFileSize);

					timeout = System.currentTimeMillis();
					if (mLastPercent < persent && mNextDownloadStateTime < timeout) {
						mLastPercent = persent;
						mNextDownloadStateTime = timeout + 100;
						unlock(mDownloadLock);
						if (mControlThread != null) {
							mControlThread.sendDownloadState(persent);
						}
						Log.w("[SBeam]", "DirectShareService: ----#cmd= send[CMD_DOWNLOAD_STATE] " + persent);

						updateDownloadProgress(mSumReadByte, mDeviceName, updateDownloadCount, mMaxCount);
						if (System.currentTimeMillis() >= oldTime) {
							DownLoadstateNotification(mDeviceName, mSumReadByte);
							oldTime = System.currentTimeMillis() + 300;
						}
					} else {
						unlock(mDownloadLock);
					}
				}
			} catch (IOException e) {
				Log.e("[SBeam]", "DirectShareService: downloadFile: " + e);
				inputStream.close();
				fileOutputStream.close();
				c.disconnect();
				return false;
			}

			// A cancel that stopped the read loop counts as failure, so the file is not renamed
			// into place.
			if (mThread.getFlag()) {
				inputStream.close();
				fileOutputStream.close();
				c.disconnect();
				return false;
			}

			// Sends a closing progress broadcast unless the chunk count is a multiple of ten.
			if (count % 10 != 0) {
				updateDownloadProgress(mSumReadByte, mDeviceName, updateDownloadCount, mMaxCount);
			}

			inputStream.close();
			fileOutputStream.close();
			c.disconnect();

			// The path uses the original name, matching what the sender listed, for the
			// one-file-done message.
			String filePath = null;
			if (mMimeType.equals("text/DirectShareSNote")) {
				filePath = Environment.getExternalStorageDirectory() + "/" + getSnbFolderName() + "/" + oldfilename;
			} else {
				filePath = Environment.getExternalStorageDirectory() + "/" + SUB_PATH + "/" + oldfilename;
			}
			// The one-based file number never passes the total count.
			if (updateDownloadCount < mMaxCount) {
				updateDownloadCount++;
			}
			sendDownloadEndOnefile(filePath);

			return true;
		}
	}

	/**
	 * Counts scan results. When the count reaches mMaxCount the completed notification is posted
	 * with an intent to open this last file. With three files, the third scan posts it. Every call
	 * also broadcasts the scan to the UI.
	 */
	private void downloadFileScanned(String fileName, String mimeType, String deviceName, Uri uri) {
		mScanActionCount++;
		if (mScanActionCount >= mMaxCount) {
			Launcher builder = new Launcher(getApplication(), mimeType, uri, fileName);
			Intent intent = builder.build();
			mNotiManager.addDownloaded(intent, deviceName);
		}

		Intent broadcast;
		broadcast = new Intent("com.sec.android.directshare.DOWNLOAD_SCANNER_ACTION");
		broadcast.setPackage("com.sec.android.directshare");
		broadcast.putExtra("filepath", fileName);
		broadcast.putExtra("mimetype", mimeType);
		broadcast.putExtra("device_name", deviceName);
		broadcast.putExtra("uri", uri);
		broadcast.putExtra("scancount", mScanActionCount);
		broadcast.putExtra("totalCount", mMaxCount);
		sendBroadcast(broadcast);
	}

	/**
	 * Errors 201 to 203 post handler message 102 and 205 posts 101, each showing a toast. 204 and
	 * 206 are only broadcast. Every code is broadcast to the UI.
	 */
	private void notifyDownloadError(int errcode) {
		Log.d("[SBeam]", "DirectShareService: notifyDownloadError: errcode=[" + getErrorString(errcode) + "]");
		switch (errcode) {
		case 201:
		case 202:
		case 203:
			mHandler.sendEmptyMessage(102);
			break;
		case 205:
			mHandler.sendEmptyMessage(101);
			break;
		}

		Intent broadcast = new Intent("com.sec.android.directshare.DOWNLOAD_ERROR_ACTION");
		broadcast.setPackage("com.sec.android.directshare");
		broadcast.putExtra("errorcode", errcode);
		sendBroadcast(broadcast);
	}

	private void sendDownloadFileInfo(boolean downloading, int progress, int count, int totalCount, String filename) {

		Intent broadcast = new Intent("com.sec.android.directshare.DOWNLOAD_INFO_ACTION");
		broadcast.setPackage("com.sec.android.directshare");
		broadcast.putExtra("state", downloading);

		if (downloading) {
			broadcast.putExtra("session", mSessionInfo);
			broadcast.putExtra("progress", progress);
			broadcast.putExtra("count", count);
			broadcast.putExtra("totalCount", totalCount);
			broadcast.putExtra("filename", filename);

			sendBroadcast(broadcast);
		}
	}

	/**
	 * CLEAR_TOP reuses an open disconnect screen. NEW_TASK is required to start an activity from a
	 * service.
	 */
	private void startDisconnectUi() {
		Intent intent = new Intent(this, NfcDisConnectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage("com.sec.android.directshare");
		startActivity(intent);
	}

	/**
	 * Sticky, so a disconnect screen that opens later still sees the request to close. Start
	 * actions send opt 0, and the queued DO_NFC_DISCONNECT sends 1.
	 */
	private void stopDisconnectUi(int opt) {
		Intent intent = new Intent("com.sec.android.directshare.STOP_DISCONNECT_UI_ACTION");
		intent.putExtra("opt", opt);
		intent.setPackage("com.sec.android.directshare");
		Log.d("[SBeam]", "DirectShareService: stopDisconnectUi, opt=[" + opt + "]");
		sendStickyBroadcast(intent);

	}

	/**
	 * Progress callback for the HTTP handler. StartWebServer passes null, so no listener runs
	 * there.
	 */
	public interface DownloadListener {
		void onChange(String path, long size, long pos); // fileSize, downloaded
	}

	// HTTP Handler(Send File)
	// /////////////////////////////////////////////////////////////////
	class HttpFileHandler implements HttpRequestHandler {
		private final String docRoot;
		DownloadListener downloadListener;

		public HttpFileHandler(final String docRoot,
				DownloadListener downloadListener) {
			super();
			this.docRoot = docRoot;
			this.downloadListener = downloadListener;
		}

		public void handle(final HttpRequest request,
				final HttpResponse response, final HttpContext context)
				throws HttpException, IOException {

			final String method = request.getRequestLine().getMethod()
					.toUpperCase(Locale.ENGLISH);
			if (!method.equals("GET") && !method.equals("HEAD")
					&& !method.equals("POST")) {
				throw new MethodNotSupportedException(method
						+ " method not supported");
			}
			final String target = request.getRequestLine().getUri();

			// Decode %20 and other escaped URI characters in the target
			final File file = new File(docRoot, URLDecoder.decode(target));

			long fileSize = file.length();

			// --------------------------------------------
			if (downloadListener != null)
				downloadListener.onChange(file.getAbsolutePath(), fileSize, 0); // notify

			// With no NFC session record, every readable file under the root may be served.
			boolean reqAbsentFile = false;
			if (mSessionInfoForSender != null) {
				if (!mSessionInfoForSender.exist(file.getPath())) {
					reqAbsentFile = true;
				} else {
					reqAbsentFile = false;
				}
			}

			if (!file.exists() || reqAbsentFile == true
					|| !isInsideDocRoot(file)) {

				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				final EntityTemplate body = new EntityTemplate(
						new ContentProducer() {
							public void writeTo(final OutputStream outstream)
									throws IOException {
								final OutputStreamWriter writer = new OutputStreamWriter(
										outstream, "UTF-8");
								writer.write("<html><body><h1>");
								writer.write("File ");
								writer.write(file.getPath());
								writer.write(" not found");
								writer.write("</h1></body></html>");
								writer.flush();
							}
						});
				body.setContentType("text/html; charset=UTF-8");
				response.setEntity(body);
				Log.d("[SBeam]", "DirectShareService: File " + file.getPath()
						+ " not found");

			} else if (!file.canRead() || file.isDirectory()) {
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				final EntityTemplate body = new EntityTemplate(
						new ContentProducer() {

							public void writeTo(final OutputStream outstream)
									throws IOException {
								final OutputStreamWriter writer = new OutputStreamWriter(
										outstream, "UTF-8");
								writer.write("<html><body><h1>");
								writer.write("Access denied");
								writer.write("</h1></body></html>");
								writer.flush();
							}

						});
				body.setContentType("text/html; charset=UTF-8");
				response.setEntity(body);
				Log.d("[SBeam]", "DirectShareService: Cannot read file "
						+ file.getPath());

			} else {

				response.setStatusCode(HttpStatus.SC_OK);
				final FileEntity body = new FileEntity(file, "text/html");
				response.setEntity(body);
				Log.d("[SBeam]", "DirectShareService: Serving file " + file.getPath());
			}
		}

		/**
		 * Compares canonical paths. A path equal to the base, or starting with the base plus a
		 * separator, is inside. With docRoot "/", the base is "/" and every absolute path passes.
		 * A null root uses the working directory, and an empty one uses the separator.
		 */
		private boolean isInsideDocRoot(final File file) throws IOException {
			final File base;
			if (docRoot == null) {
				base = new File("");
			} else if (docRoot.length() == 0) {
				base = new File(File.separator);
			} else {
				base = new File(docRoot);
			}
			String basePath = base.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath)) {
				return true;
			}
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		}

	}

	// Control Thread (Comunication of File Information)
	class ControlThread extends Thread {
		boolean mbServer = false;
		String mHostAddr = null;
		ServerSocketChannel mServer = null;
		SocketChannel mClient = null;
		Selector mSelector = null;
		boolean mbCanceled = false;
		/**
		 * Client-side connect progress. INIT means a new connect is due. Failures reset it to INIT
		 * so the next loop reopens the socket.
		 */
		final int CLIENT_STATE_INIT = -1;
		final int CLIENT_STATE_REQ_CONNECT = 0;
		final int CLIENT_STATE_CONNECTED = 1;
		int mClientState = CLIENT_STATE_INIT;

		public ControlThread(boolean bOwner, String hostAddr) {
			mbServer = bOwner;
			mHostAddr = hostAddr;
		}

		@Override
		public void run() {
			super.run();
			try {
				long curTime, nextTtlTime = 0;
				long notiNextTime = 0;
				// Only the owner binds, once. A client instead calls connect every loop, which
				// acts only in INIT.
				if (mbServer) {
					bind();
				}
				while (!isInterrupted()) {
					curTime = System.currentTimeMillis();

					if (!mbServer) {
						connect();
					}

					int ret = mSelector.select(100l);
					Iterator iter = null;
					// No key was ready. A link that is up gets a keep-alive at most every 2 s.
					if (ret == 0) {
						// TTL
						if ((mClient != null)
								&& (mbServer || (mClientState == CLIENT_STATE_CONNECTED))) {
							if (nextTtlTime < curTime) {
								DirectShareMessage.sendTtl(mClient);
								nextTtlTime = curTime + 2000;
							}
						}
					} else {
						iter = mSelector.selectedKeys().iterator();
						while (iter.hasNext()) {

							SelectionKey key = (SelectionKey) iter.next();
							iter.remove();
							if (key.isAcceptable()) {
								ServerSocketChannel serverSock = (ServerSocketChannel) key
										.channel();
								// After accepting, accept interest is cleared (register with 0),
								// so only one client is served and mClient holds it.
								mClient = serverSock.accept();
								if (mClient != null) {
									mClient.configureBlocking(false);
									serverSock.register(mSelector, 0);
									mClient.register(mSelector,
											SelectionKey.OP_READ);

									// Entry point of the control thread for
									// Server socket..
									
									mDownloadAddress = ((InetSocketAddress) mClient
													.socket()
													.getRemoteSocketAddress())
													.getAddress()
													.getHostAddress();
									
									mIsSocketConnected = true;
									lock(mStateLock);
									// In 108 the receiver moves to 105, queues the download and
									// sends the file count, first file name and own name. The
									// sender moves to 103 and sends its name. In 112 the same
									// messages go out but the state stays, so the NFC disconnect
									// moves on using mIsSocketConnected. The first file entry must
									// exist here.
									switch (mState) {
									case 108:
										if (mAction == ACTION_DOWNLOAD) {
											// Sender -- Send "DOWNLOAD_INFO"
											setState(105);
											unlock(mStateLock);
											doAction(DO_DOWNLOAD, 0);

											DirectShareMessage.sendDownloadInfo(
													mClient,
													mDownloadInfo.mTotalFile,
													mDownloadInfo.file.get(0).fileName,
													getDeviceName());
											
										} else if (mAction == ACTION_START) {
											// Library -- Send "DEVICE_NAME"
											setState(103);
											unlock(mStateLock);

											DirectShareMessage.sendDeviceName(
													mClient,
													getDeviceName());
										} else
											unlock(mStateLock);
										break;
									case 112:
										unlock(mStateLock);
										if (mAction == ACTION_START) { // Library
																	// -- Send "DEVICE_NAME"

											DirectShareMessage
													.sendDeviceName(
															mClient,
															getDeviceName());
										} else if (mAction == ACTION_DOWNLOAD) { // Sender
																	// -- Send "DOWNLOAD_INFO"

											DirectShareMessage
													.sendDownloadInfo(
															mClient,
															mDownloadInfo.mTotalFile,
															mDownloadInfo.file
																	.get(0).fileName,
															getDeviceName());
										}
										break;
									default:
										unlock(mStateLock);
										break;
									}
								}
							} else if (key.isConnectable()) {
								// Entry point of the control thread for
								// Client socket..
								SocketChannel c = (SocketChannel) key.channel();
								// finishConnect throws if the connect failed. The handlers close
								// the channels and reset to INIT, and the next loop reconnects
								// with a new selector.
								try {
									c.finishConnect();
									mClientState = CLIENT_STATE_CONNECTED;
									Log.d("[SBeam]",
											"DirectShareService: ControlClientThread: connected!");

									mIsSocketConnected = true;

									lock(mStateLock);
									switch (mState) {
									case 109:
										if (mAction == ACTION_DOWNLOAD) {
											// Sender -- Send "DOWNLOAD_INFO"
											setState(105);
											unlock(mStateLock);
											doAction(DO_DOWNLOAD, 0);

											DirectShareMessage.sendDownloadInfo(
													mClient,
													mDownloadInfo.mTotalFile,
													mDownloadInfo.file.get(0).fileName,
													getDeviceName());
										} else if (mAction == ACTION_START) {
											// Library -- Send "DEVICE_NAME"
											setState(103);
											unlock(mStateLock);

											DirectShareMessage.sendDeviceName(
													mClient,
													getDeviceName());
										} else
											unlock(mStateLock);
										break;
									case 112:
										unlock(mStateLock);
										if (mAction == ACTION_START) { // Library
																	// -- Send "DEVICE_NAME"

											DirectShareMessage.sendDeviceName(
													mClient,
													getDeviceName());
										} else if (mAction == ACTION_DOWNLOAD) { // Sender
																	// -- Send "DOWNLOAD_INFO"
											DirectShareMessage
													.sendDownloadInfo(
															mClient,
															mDownloadInfo.mTotalFile,
															mDownloadInfo.file
																	.get(0).fileName,
															getDeviceName());
										}
										break;
									default:
										unlock(mStateLock);
										Log.w("[SBeam]",
												"DirectShareService: ControlClientThread: invalid state=["
														+ getStateString(mState)
														+ "]");
										break;
									}
									// Read interest is registered only after the opening message
									// is sent.
									if (mClient != null) {
										mClient.register(mSelector,
												SelectionKey.OP_READ);
									}
								} catch (ClosedByInterruptException e) {
									Log.e("[SBeam]",
											"DirectShareService: ControlThread 1: "
													+ e);
									break;
								} catch (ConnectException e) {
									Log.e("[SBeam]",
											"DirectShareService: ControlThread 2: "
													+ e);
									close();
									mClientState = CLIENT_STATE_INIT;
									break;
								} catch (SocketException e) {
									Log.e("[SBeam]",
											"DirectShareService: ControlThread 3: "
													+ e);
									close();
									mClientState = CLIENT_STATE_INIT;
									break;
								} catch (IOException e) {
									Log.e("[SBeam]",
											"DirectShareService: ControlThread 4: "
													+ e);

									close();
									mClientState = CLIENT_STATE_INIT;
									break;
								}

							} else if (key.isReadable()) {
								// Every message starts with this 8-byte header, and read fills it
								// completely or reports -1.
								ByteBuffer head = ByteBuffer.allocateDirect(8);
								if (read(key, head) == -1) {
									Log.w("[SBeam]",
											"DirectShareService: ControlThread : read -1 ("
													+ mbCanceled + ")");
									// A closed link counts as a send failure unless this side sent
									// the cancel itself.
									if (!mbCanceled)
										sendMsgSendingToFail();
									interrupt();
									break;
								}

								int cmd = head.getInt();
								int len = head.getInt();

								ByteBuffer data = null;
								if (len > 0) {
									// No body is longer than a file path and its terminator, so a
									// longer length is taken as a broken connection.
									data = len > 4096 ? null : ByteBuffer.allocate(len);
									if (data == null || read(key, data) == -1) {
										lock(mStateLock);
										if (mAction == ACTION_START) {
											if (mState == 103
													|| mState == 112) {
												unlock(mStateLock);
												sendMsgSendingToFail();
											} else {
												unlock(mStateLock);
											}
										} else {
											unlock(mStateLock);
										}
										interrupt();
										break;
									}
								}

								// process message based on command
								switch (cmd) {
								// Command 3 carries the receiver's overall percent. Each one is
								// broadcast to the UI, and the notification updates at most every
								// 300 ms.
								case 3:
									if (data != null) {
										int state = data.getInt();
										Log.w("[SBeam]",
												"DirectShareService: ----#cmd=[CMD_DOWNLOAD_STATE] "
														+ state);

										// Update the progress and time
										updateUploadPrgress(state);
										if (System.currentTimeMillis() >= notiNextTime) {
											UpLoadstateNotification(state);
											notiNextTime = (System
													.currentTimeMillis() + 300);
										}
									}
									break;
								// Command 4 carries a device name of up to 64 bytes. A receiver
								// stores it. A sender drops the group and enters 107, from which
								// the disconnect broadcast restarts the connection attempt.
								case 4:
									if (data != null) {
										Log.w("[SBeam]",
												"DirectShareService: ----#cmd=[CMD_DEVICE_NAME]");

										if (mAction == ACTION_DOWNLOAD) {
											String deviceName = DirectShareMessage
													.getString(
															data,
															64);
											setDeviceName(deviceName);
										} else if (mAction == ACTION_START) {
											doAction(DO_REMOVE_GROUP,
													0);
											setState(107);
										}
									}
									break;
								// Command 2 carries the file count, a 256-byte file name and a
								// 64-byte device name. The sender starts its upload display and
								// looks up the peer's MAC by that name in the client list.
								case 2:
									if (data != null) {
										int fileCount = data.getInt();
										String fileName = DirectShareMessage
												.getString(
														data,
														256);
										String deviceName = DirectShareMessage
												.getString(
														data,
														64);
										setDeviceName(deviceName);
										Log.w("[SBeam]",
												"DirectShareService: ----#cmd=[CMD_DOWNLOAD_INFO]"
														+ " fileName=["
														+ fileName
														+ "]"
														+ ", deviceName=["
														+ deviceName + "]");

										if (mAction == ACTION_START) {
											startUpload(fileName,
													deviceName, fileCount);
											/*
											 * We are connected to the p2p
											 * server. Save group owner MAC.
											 */
											mConnectedMac = getDeviceAddress(deviceName);
											Log.d("[SBeam]",
													"DirectShareService: ****> Connected da=["
															+ getMac(mConnectedMac)
															+ "]");
										}
									}
									break;
								// Command 7 is the peer's cancel. Handler message 103 shows a
								// toast chosen by the state and stops the service.
								case 7:
									Log.w("[SBeam]",
											"DirectShareService: ----#cmd=[CMD_USER_CANCEL]");
									mHandler.sendEmptyMessage(103);
									interrupt();
									break;

								// Command 1 says the receiver has everything. In 103 the sent
								// notification is posted. In 103 and 112 the session ends through
								// a queued DO_END_SESSION, and the loop is interrupted.
								case 1:
									Log.w("[SBeam]",
											"DirectShareService: ----#cmd=[CMD_DOWNLOAD_END]");
									UpLoadstopNotification();

									lock(mStateLock);
									switch (mState) {
									case 103:
										unlock(mStateLock);
										uploaded();

										doAction(DO_END_SESSION,
												0);

										interrupt();
										break;
									case 112:
										unlock(mStateLock);

										doAction(DO_END_SESSION,
												0);

										interrupt();
										break;
									default:
										unlock(mStateLock);
										Log.w("[SBeam]",
												"DirectShareService: ControlServerThread: invalid state=["
														+ getStateString(mState)
														+ "]");
										break;
									}

									break;

								// Command 9 carries the path of one received file, with the body
								// length as its size. The sent count is capped at the total.
								case 9:
									if (data != null) {
										Log.w("[SBeam]",
												"DirectShareService: ----#cmd=[CMD_DOWNLOAD_END_ONEFILE]");
										String downloadedFileName = DirectShareMessage
												.getString(data, len);
										if (updateUploadCount < updateUploadTotalCount) {
											updateUploadCount = updateUploadCount + 1;
										}
										updateUploadFileCount(
												downloadedFileName,
												updateUploadCount,
												updateUploadTotalCount);
									}
									break;
								// Command 5 is accepted and ignored.
								case 5:
									break;
								default:
									Log.d("[SBeam]",
											"DirectShareService: ControlServerThread : Unhandle command "
													+ cmd);
									break;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				Log.e("[SBeam]", "DirectShareService: ControlThread : " + e);
			} catch (ClosedSelectorException e) {
				Log.e("[SBeam]", "DirectShareService: ControlThread : " + e);
			} finally {
				// Runs on every exit, so the channels are closed whether the loop ended by
				// interrupt or by exception.
				close();
			}
			Log.d("[SBeam]", "DirectShareService: ControlThread : End of Thread.");
		}

		/**
		 * These senders run on other threads and write through mClient, which may be null before a
		 * link exists.
		 */
		public void sendDownloadEnd() {
			DirectShareMessage.sendDownloadEnd(mClient);
		}

		/**
		 * Marking the cancel first keeps the following closed-link read from being treated as a
		 * separate failure.
		 */
		public void sendCancel() {
			Log.d("[SBeam]", "DirectShareService: ControlThread : sendCancel");
			mbCanceled = true;
			DirectShareMessage.sendCancel(mClient);
			sendMsgSendingToFail();
		}

		public void sendDownloadEndOnefile(String downloadedFileName) {
			DirectShareMessage.sendDownloadEndOnefile(mClient,
					downloadedFileName);
		}

		public void sendDownloadState(int state) {
			DirectShareMessage.sendDownloadState(mClient, state);

		}

		/**
		 * Any old channels are closed first. The server socket is non-blocking and registered for
		 * accept, then bound to port 10022 on all addresses.
		 */
		private void bind() throws IOException {
			close();
			mServer = ServerSocketChannel.open();
			mServer.configureBlocking(false);
			mSelector = Selector.open();
			mServer.register(mSelector, SelectionKey.OP_ACCEPT);

			SocketAddress addr = new InetSocketAddress(10022);
			mServer.socket().bind(addr);
		}

		/**
		 * Opens a fresh channel and selector and starts a non-blocking connect, which completes
		 * through the connectable key in run.
		 */
		private void connect() throws IOException, ClosedSelectorException {

			if (mClientState == CLIENT_STATE_INIT) {
				mClient = SocketChannel.open();
				mClient.configureBlocking(false);
				mSelector = Selector.open();
				mClient.register(mSelector, SelectionKey.OP_CONNECT);

				InetSocketAddress addr = new InetSocketAddress(mHostAddr, 10022);
				mClient.connect(addr);
				mClientState = CLIENT_STATE_REQ_CONNECT;
			}
		}

		/**
		 * Closes the selector, client and server, logging each failure. The fields keep their
		 * references.
		 */
		private void close() {
			if (mSelector != null) {
				try {
					mSelector.close();
				} catch (IOException e) {
					Log.e("[SBeam]", "DirectShareService: ControlThread : Selector "
							+ e);
				}
			}
			if (mClient != null) {
				try {
					mClient.close();
				} catch (IOException e) {
					Log.e("[SBeam]", "DirectShareService: ControlThread : Client "
							+ e);
				}
			}

			if (mServer != null) {
				try {
					mServer.close();
				} catch (IOException e) {
					Log.e("[SBeam]", "DirectShareService: ControlThread : Server "
							+ e);
				}

			}
		}

		/**
		 * Keeps reading until the buffer is full. The channel is non-blocking, so read can return
		 * 0 and the loop spins until the bytes arrive. It returns -1 at end of stream, otherwise
		 * the byte count with the buffer flipped for reading.
		 */
		private int read(SelectionKey key, ByteBuffer buf) throws IOException {
			SocketChannel c = (SocketChannel) key.channel();
			int ret;
			int offset = 0;
			int len = buf.limit();

			while (offset < len) {
				if ((ret = c.read(buf)) == -1) {
					offset = -1;
					return offset;
				}
				offset += ret;
			}
			buf.flip();
			return offset;
		}
	}
	
	/**
	 * Serves requests on one HTTP connection until it closes, an error occurs or the thread is
	 * interrupted. The connection is always shut down on exit.
	 */
	class WorkerThread extends Thread {
		final private HttpService httpservice;
		final private HttpServerConnection conn;
		
		public WorkerThread(final ThreadGroup threadgroup,
				final HttpService httpservice,
				final HttpServerConnection conn) {
			super(threadgroup, "WorkerThread");
			this.httpservice = httpservice;
			this.conn = conn;
		}
		
		@Override
		public void run() {
			final HttpContext context = new BasicHttpContext(null);
			
			try {
				while (!interrupted() && this.conn.isOpen()) {
					this.httpservice.handleRequest(this.conn, context);
				}
			} catch (final ConnectionClosedException ex) {
				Log.e("[SBeam]", "DirectShareService: WorkerThread 1: " + ex);
			} catch (final IOException ex) {
				Log.e("[SBeam]", "DirectShareService: WorkerThread 2: " + ex);
			} catch (final HttpException ex) {
				Log.e("[SBeam]", "DirectShareService: WorkerThread 3: " + ex);
			} finally {
				try {
					this.conn.shutdown();
				} catch (Exception ignore) {
					Log.e("[SBeam]", "DirectShareService: WorkerThread: shutdown" + ignore);
				}
			}
			
			Log.d("[SBeam]", "DirectShareService: WorkThread end.");
		}
	}
	
	/**
	 * Accepts HTTP connections on one port and gives each a daemon WorkerThread in the workers
	 * group. Every accepted socket is recorded, so stopThread can close them.
	 */
	public class RequestListenerThread extends Thread {
		private ThreadGroup workers = new ThreadGroup("WorKerGroup");
		
		final private ServerSocket serversocket;
		final private HttpParams params;
		final private HttpService httpService;
		
		public RequestListenerThread(final Service service, String ipaddr,
				final int port, String docRoot,
				DownloadListener listener) throws IOException {
			// A null or empty address listens on all interfaces.
			if (ipaddr != null && ipaddr.length() > 0) {
				this.serversocket = new ServerSocket(port, 0,
						InetAddress.getByName(ipaddr));
			} else {
				this.serversocket = new ServerSocket(port);
			}
			
			this.params = new BasicHttpParams();
			// 30 s read timeout, 64 KB socket buffers, no stale check, no Nagle delay and zero
			// linger, so closing drops unsent data at once.
			this.params
					.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_CONNECTION_TIMEOUT)
					// milliseconds
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
							8 * 8192).setBooleanParameter(
							CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER,
							"HttpComponents/1.1")
					.setIntParameter("http.socket.linger", 0);

			// Set up the HTTP protocol processor
			final BasicHttpProcessor httpproc = new BasicHttpProcessor();
			
			httpproc.addInterceptor(new ResponseDate());
			httpproc.addInterceptor(new ResponseServer());
			httpproc.addInterceptor(new ResponseContent());
			httpproc.addInterceptor(new ResponseConnControl());

			// Set up request handlers
			final HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
			// "*" routes every request path to the file handler.
			reqistry.register("*", new HttpFileHandler(docRoot, listener));
			
			// Set up the HTTP service
			this.httpService = new HttpService(httpproc,
					new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory());
			
			this.httpService.setHandlerResolver(reqistry);
		}
		
		/**
		 * Clears the handler, interrupts workers, then closes every tracked socket and the server
		 * socket. Closing the server socket makes accept throw, which ends run.
		 */
		public void stopThread() {
			Log.e("[SBeam]",
					"DirectShareService: RequestListenerThread : stopThread");
			this.httpService.setHandlerResolver(null);
			workers.interrupt();
			
			try {
				synchronized (mSocketList) {
					for (int i = 0; i < mSocketList.size(); i++) {
						Socket socket = mSocketList.get(i);
						socket.close();
					}
					mSocketList.clear();
				}
				if (serversocket != null)
					serversocket.close();
			} catch (Exception e) {
				Log.e("[SBeam]", "DirectShareService: RequestListenerThread : "
						+ e);
			}
		}
		
		@Override
		public void run() {
			Log.d("[SBeam]",
					"DirectShareService: RequestListenerThread start. port=["
							+ this.serversocket.getLocalPort() + "]");
			
			try {
				this.serversocket.setReuseAddress(true);
			} catch (Exception e) {
				Log.e("[SBeam]",
						"DirectShareService: RequestListenerThread: " + e);
			}
			// Any exception from accept or binding ends the loop, including the one caused by
			// stopThread closing the socket.
			while (!interrupted()) {
				try {
					// Set up HTTP connection
					Socket socket = this.serversocket.accept();
					synchronized (mSocketList) {
						mSocketList.add(socket);
					}
					
					Log.d("[SBeam]",
							"DirectShareService: RequestListenerThread: Incoming connection from "
									+ socket.getInetAddress()
											.getHostAddress());
					DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
					conn.bind(socket, this.params);
					
					// Start worker thread
					Thread t = new WorkerThread(this.workers, this.httpService,
							conn);
					t.setDaemon(true);
					t.start();
				} catch (Exception interruptedex) {
					break;
				}
			}
			
			Log.d("[SBeam]", "DirectShareService: RequestListenerThread end.");
		}
	}
    /**
     * Receives P2P broadcasts on the main thread and moves the state machine on P2P enable changes
     * and connection changes. Device and peer broadcasts only update mThisDevice or request the
     * peer list.
     */
    private class WifiDirectBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                Log.d("[SBeam]", "DirectShareService: WIFI_P2P_STATE_CHANGED_ACTION");

                int p2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                // Enabled while in 113 moves to 100. Disabled in 113 moves to 100 and turns P2P
                // on. Disabled in 115, after the display popup, moves to 100 and queues the
                // enable.
                if (p2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    Log.d("[SBeam]", "DirectShareService: WIFI_P2P_STATE_ENABLED");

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
                        wifiDirect_enable();
                        break;

                    case 115:
                        setState(100);
                        unlock(mStateLock);
                        // The start time is recorded before DO_ENABLE_WIFI_DIRECT is queued.
                        mStartTime = System.currentTimeMillis();
                        doAction(DO_ENABLE_WIFI_DIRECT, 0);
                        break;

                    default:
                        unlock(mStateLock);
                        break;
                    }
                }

                // Stored after the switch. setWifiState and the DO_ENABLE_WIFI_DIRECT check read
                // it.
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
                // Owner address and role are updated only when a group exists. A client fetches
                // files from the owner's address.
                if (p2pInfo.groupFormed == true) {
                    Log.d("[SBeam]", "    groupOwnerAddress=[" + p2pInfo.groupOwnerAddress.getHostAddress() + "]");
                    Log.d("[SBeam]", "    isGroupOwner=[" + (p2pInfo.isGroupOwner ? "true" : "false") + "]");

                    mOwnerAddress = p2pInfo.groupOwnerAddress.getHostAddress();
                    mIsGroupOwner = p2pInfo.isGroupOwner;

                    if (mIsGroupOwner == false) {
                        mDownloadAddress = mOwnerAddress;
                    }
                }

                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                DetailedState detailedState = info.getDetailedState();
                Log.d("[SBeam]", "    DetailState=[" + getDetailStateString(detailedState) + "]");
                if (detailedState == DetailedState.CONNECTED) {
                    // The web server starts on every CONNECTED broadcast, but only in MODE_UPLOAD.
                    if (mDeviceMode == MODE_UPLOAD) {
                        // StartWebServer ignores repeated calls while a server is running.
                        StartWebServer(null);
                    }
                }

                // Records the P2P state and a connected flag. Only the first call of a session
                // reaches preferences.
                setWifiState(mWifiP2pState, (detailedState == DetailedState.CONNECTED) ? 1 : 0);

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
                        // ACTION_START moves to a state chosen by group-owner role and mNfcState.
                        // ACTION_DOWNLOAD moves to 106; any other action keeps the state.
                        if (mAction == ACTION_START) {
                            if (mIsGroupOwner == true) {
                                if (mNfcState == 2) {
                                    setState(108, 107);
                                    unlock(mStateLock);
                                    doAction(DO_START_CONTROL_THREAD, 0);
                                } else {
                                    setState(112);
                                    unlock(mStateLock);
                                    doAction(DO_START_CONTROL_THREAD, 0);
                                }
                            } else {
                                if (mNfcState == 2) {
                                    setState(109);
                                    unlock(mStateLock);
                                    doAction(DO_START_CONTROL_THREAD, 0);
                                } else {
                                    setState(112);
                                    unlock(mStateLock);
                                    doAction(DO_START_CONTROL_THREAD, 0);
                                }
                            }

                            // Group info is requested after the control thread is queued, so the
                            // owner device and client list fill in.
                            doAction(DO_REQUEST_GROUP_INFO, 0);
                        } else if (mAction == ACTION_DOWNLOAD) {
                            setState(106);
                            unlock(mStateLock);
                            doAction(DO_REQUEST_GROUP_INFO, 0);
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        // While disconnected, only an enabled P2P moves on. If NFC is already
                        // apart, it retries the connect request or discovery. Otherwise it waits
                        // for the NFC disconnect in 112.
                        if (mAction == ACTION_START && mWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                            if (mNfcState == 2) {
                                setState(102);
                                unlock(mStateLock);
                                doAction(DO_NFC_DISCONNECT, 0);
                                doAction(DO_REQUEST_NFC_CONNECT, 100);
                            } else {
                                setState(112);
                                unlock(mStateLock);
                            }
                        } else if (mAction == ACTION_DOWNLOAD
                                && mWifiP2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                            if (mNfcState == 2) {
                                setState(101);
                                unlock(mStateLock);
                                doAction(DO_DISCOVER_PEERS, 100);
                            } else {
                                setState(112);
                                unlock(mStateLock);
                            }
                        } else {
                            unlock(mStateLock);
                        }
                    }
                    break;

                // While discovering, a link where this device is owner turns the session into a
                // send. It reports 204 to the receive UI and waits for the client, with 110 (fail)
                // as the timeout follow-up. Losing the link in 101 stops the service.
                case 101:
                    if (detailedState == DetailedState.CONNECTED) {
                        if (mIsGroupOwner == true) {
                            setState(108, 110);
                            unlock(mStateLock);
                            notifyDownloadError(204);
                            mAction = ACTION_START;
                            doAction(DO_START_CONTROL_THREAD, 0);
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        unlock(mStateLock);
                        // Error 204 is only reported when the pending action is
                        // ACTION_DOWNLOAD; the service stops either way.
                        if (mAction == ACTION_DOWNLOAD) {
                            notifyDownloadError(204);
                        }
                        stopService();
                    }
                    break;

                // The send connect request succeeded. The state depends on the role, and group
                // info is requested 100 ms later. Losing the link in 102 stops the service.
                case 102:
                    if (detailedState == DetailedState.CONNECTED) {
                        if (mAction == ACTION_START) {
                            if (mIsGroupOwner == true) {
                                setState(108, 110);
                                unlock(mStateLock);
                                doAction(DO_START_CONTROL_THREAD, 0);
                            } else {
                                setState(109);
                                unlock(mStateLock);
                                doAction(DO_START_CONTROL_THREAD, 0);
                            }

                            doAction(DO_REQUEST_GROUP_INFO, 100);
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        unlock(mStateLock);
                        stopService();
                    }
                    break;

                // A dropped link during an upload shows 'sending failed' unless the session is
                // already ending.
                case 103:
                    if (detailedState == DetailedState.DISCONNECTED) {
                        unlock(mStateLock);
                        // The handler message is skipped when DO_END_SESSION is already queued.
                        if (!isExistDoAction(DO_END_SESSION)) {
                            mHandler.sendEmptyMessage(100);
                        }
                        break;
                    } else {
                        unlock(mStateLock);
                        break;
                    }

                // The connect issued in 101 finished. The state moves by role, and group info
                // follows 100 ms later. A failure here waits for the 20 s connect timeout.
                case 104:
                    if (detailedState == DetailedState.CONNECTED) {
                        if (mIsGroupOwner == true) {
                            setState(108, 110);
                            unlock(mStateLock);
                            doAction(DO_START_CONTROL_THREAD, 0);
                        } else {
                            setState(109);
                            unlock(mStateLock);
                            doAction(DO_START_CONTROL_THREAD, 0);
                        }

                        doAction(DO_REQUEST_GROUP_INFO, 100);
                    } else {
                        unlock(mStateLock);
                    }
                    break;

                // A dropped link during a download always stops the service.
                case 105:
                    if (detailedState == DetailedState.DISCONNECTED) {
                        unlock(mStateLock);
                        // Error 205 is not reported if DO_END_SESSION is pending, but the service
                        // stops in both cases.
                        if (!isExistDoAction(DO_END_SESSION)) {
                            notifyDownloadError(205);
                        }
                        stopService();
                    } else {
                        unlock(mStateLock);
                    }
                    break;

                case 106:
                    // Unlike most cases, here DO_DISCOVER_PEERS is queued and the state is set
                    // before the lock is released.
                    if (detailedState != DetailedState.CONNECTED) {
                        if (mAction == ACTION_DOWNLOAD) {
                            doAction(DO_DISCOVER_PEERS, 100);
                            setState(101);
                            unlock(mStateLock);
                        } else {
                            unlock(mStateLock);
                        }
                    } else {
                        unlock(mStateLock);
                    }
                    break;

                // The wrong group has been removed. The connect is retried at once if NFC is
                // apart, otherwise after the NFC disconnect (112). The old control thread is
                // stopped either way.
                case 107:
                    if (detailedState == DetailedState.DISCONNECTED) {
                        if (mAction == ACTION_START) {
                            if (mNfcState == 2) {
                                setState(102);
                                unlock(mStateLock);
                                doAction(DO_REQUEST_NFC_CONNECT, 200);
                            } else {
                                setState(112);
                                unlock(mStateLock);
                            }
                        } else if (mAction == ACTION_DOWNLOAD) {
                            if (mNfcState == 2) {
                                setState(101);
                                unlock(mStateLock);
                                doAction(DO_DISCOVER_PEERS, 100);
                            } else {
                                setState(112);
                                unlock(mStateLock);
                            }
                        } else {
                            unlock(mStateLock);
                        }

                        stopControlThread();
                        break;
                    } else {
                        unlock(mStateLock);
                        break;
                    }

                // Losing the link while waiting for the control socket stops the control thread
                // and retries for the role.
                case 108:
                case 109:
                    if (detailedState == DetailedState.CONNECTED) {
                        unlock(mStateLock);
                        break;
                    } else {
                        stopControlThread();

                        if (mAction == ACTION_DOWNLOAD) {
                            setState(101);
                            unlock(mStateLock);
                            doAction(DO_DISCOVER_PEERS, 100);
                            break;
                        } else if (mAction == ACTION_START) {
                            setState(102);
                            unlock(mStateLock);
                            doAction(DO_REQUEST_NFC_CONNECT, 100);
                            break;
                        } else {
                            unlock(mStateLock);
                            break;
                        }
                    }

                // Stopping (110) and cancelling (111) ignore link changes.
                case 110:
                case 111:
                    unlock(mStateLock);
                    break;

                // Waiting for the NFC disconnect. A lost link retries for the role and stops the
                // control thread.
                case 112:
                    if (detailedState != DetailedState.CONNECTED) {
                        if (mAction == ACTION_DOWNLOAD) {
                            setState(101);
                            unlock(mStateLock);
                            doAction(DO_DISCOVER_PEERS, 100);
                        } else if (mAction == ACTION_START) {
                            setState(102);
                            unlock(mStateLock);
                            doAction(DO_REQUEST_NFC_CONNECT, 100);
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
                        // When connected in state 113, only ACTION_WAIT as group owner continues. A
                        // client stops the service.
                        if (mAction == ACTION_WAIT) {
                            if (mIsGroupOwner == true) {
                                setState(106);
                                unlock(mStateLock);
                                doAction(DO_REQUEST_GROUP_INFO, 0);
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

                // States that wait on a popup, on the hotspot turning off, or on final scans
                // ignore link changes.
                case 114:
                case 117:
                case 119:
                    unlock(mStateLock);
                    break;

                // An unrecognised state stops the service. A pending download (ACTION_DOWNLOAD) is
                // first reported as error 204.
                default:
                    unlock(mStateLock);
                    Log.w("[SBeam]", "    invalid state=[" + getStateString(mState) + "]");
                    if (mAction == ACTION_DOWNLOAD) {
                        notifyDownloadError(204);
                    }
                    stopService();
                    break;
                }

                // Stored last, so the cases above compare against the new value while other code
                // saw the old one until now.
                mDetailedState = detailedState;
            }
        }

    }

    /**
     * Polling thread that wakes every 100 ms. On each pass it handles the hotspot wait, the P2P
     * broadcast fallback and a lost send-complete, then applies the 60 s overall timeout and the
     * per-state timeouts, retries downloads and finally runs due DoAction entries. A timeout that
     * stops the service also ends the thread, so queued actions no longer run after it.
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
                    if (mCheckWifiBroadcast == true && mInitWifiTime != 0 &&
                        mInitWifiTime + 1000 < currentTime) {
                        Log.w("[SBeam]", "DirectShareService: HouseKeeper: enable wifi direct");
                        // Records P2P as enabled (2) when plain Wi-Fi is on and disabled (1)
                        // otherwise, with no connection.
                        setWifiState(getWifiOnOffState() ? 2 : 1, 0);
                        wifiDirect_enable();
                        setState(100);
                        mCheckWifiBroadcast = false;
                    }
                }

                // check P2pSendComplete
                if (mIsStartAction == false && mIsNfcStartAction == true) {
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
                    // Only a receive (ACTION_DOWNLOAD) reports error 204 before the service stops.
                    if (mAction == ACTION_DOWNLOAD) {
                        notifyDownloadError(204);
                    }

                    stopService();
                    break;
                }

                // send: request nfc connect timeout check, retried once
                if (mAction == ACTION_START &&
                    mState == 102 &&
                    mRequestNfcConnectTime != 0 &&
                    mRequestNfcConnectTime + REQUEST_NFC_CONNECT_TIMEOUT < currentTime) {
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
                if (mAction == ACTION_START && mState == 108 && mStateTime + 10000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: wait client timeout");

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
                if (mAction == ACTION_START &&
                    mState == 109 &&
                    mStateTime + 5000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: connect owner timeout");

                    stopControlThread();
                    wifiDirect_removeGroup();
                    setState(107);
                }

                // Discovering peers timeout check
                if (mAction == ACTION_DOWNLOAD && mState == 101 &&
                    mDiscoverPeersTime != 0 && mDiscoverPeersTime + DISCOVER_PEERS_TIMEOUT < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: discoverpeers timeout");

                    notifyDownloadError(202);
                    stopService();
                    break;

                }
                // connect to server timeout check
                if (mAction == ACTION_DOWNLOAD &&
                    mState == 104 &&
                    mConnectTime != 0 && mConnectTime + CONNECT_TIMEOUT < currentTime) {
                    auditLog(false, "Downloading file  using NFC failed - timeout");
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: download connect timeout");

                    notifyDownloadError(202);
                    wifiDirectCancelByCondition();
                    stopService();
                    break;
                }
                // retry the download while it has not started
                if (mAction == ACTION_DOWNLOAD &&
                    mState == 105 &&
                    mDownloadCount < 10 && mLastDownloadTime != 0 &&
                    mLastDownloadTime + 200 < currentTime) {
                    downFiles(mDownloadAddress);
                }

                // receive connect owner timeout check
                if (mAction == ACTION_DOWNLOAD &&
                    mState == 109 &&
                    mStateTime + 5000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: connect owner timeout");

                    notifyDownloadError(201);
                    wifiDirectCancelByCondition();
                    stopService();
                    break;
                }

                // wait client timeout check
                if (mAction == ACTION_DOWNLOAD &&
                    mState == 108 &&
                    mStateTime + 10000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: wait client timeout");

                    notifyDownloadError(201);
                    wifiDirectCancelByCondition();
                    stopService();
                    break;
                }

                // check cancel time out
                if (mAction == ACTION_DOWNLOAD && mState == 111 &&
                    mStateTime + 1000 < currentTime) {
                    Log.w("[SBeam]", "DirectShareService: HouseKeeper: cancel or back timeout");

                    stopService();
                    break;
                }

                // run the delayed actions that are due; a removed entry is not skipped
                int i = 0;
                // Entries holding DO_UNKNOWN (the default) or 0 are never run and stay in the list.
                // Every other entry is run once, when its time is strictly past, and then removed.
                while (i < mDoActionList.size()) {
                    DoAction da = mDoActionList.get(i);
                    if (da.mDoAction != DO_UNKNOWN && da.mDoAction != 0 && da.mDoActionTime < currentTime) {
                        boolean remove = true;

                        switch (da.mDoAction) {
                            // DO_REQUEST_NFC_CONNECT asks for the NFC connect and puts the device
                            // in listen mode. Both calls restamp the 15 s timeout.
                            case DO_REQUEST_NFC_CONNECT:
                                wifiDirect_requestNfcConnect(true);
                                wifiDirect_Listen();
                                break;

                            case DO_DISCOVER_PEERS:
                                wifiDirect_discoverPeers();
                                break;

                            case DO_ENABLE_WIFI_DIRECT:
                                // P2P is enabled only if the last broadcast did not already report
                                // it enabled.
                                if (mWifiP2pState != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                                    wifiDirect_enable();
                                }
                                break;

                            case DO_REQUEST_GROUP_INFO:
                                wifiDirect_requestGroupInfo();
                                break;

                            case DO_REMOVE_GROUP:
                                wifiDirect_removeGroup();
                                break;

                            // Ends the session after the peer confirmed everything arrived.
                            case DO_END_SESSION:
                                stopService();
                                break;

                            case DO_DOWNLOAD:
                                downFiles(mDownloadAddress);
                                break;

                            case DO_NFC_DISCONNECT:
                                // Closes the disconnect screen after the devices are pulled apart.
                                stopDisconnectUi(1);
                                break;
                            case DO_START_CONTROL_THREAD:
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
                    // An interrupt during the sleep ends the thread, which is how stopHouseKeeper
                    // stops it.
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
