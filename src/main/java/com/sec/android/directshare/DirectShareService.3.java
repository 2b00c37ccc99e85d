package com.sec.android.directshare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.util.Log;
import com.sec.android.directshare.utils.SessionInfo;
import com.sec.android.directshare.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class DirectShareService extends Service implements
        WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener,
        WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener {
    private WifiP2pManager.Channel mChannel;
    private WifiP2pManager mManager;
    private BroadcastReceiver mReceiver;
    private int mInitWifiP2pState;
    private int mInitWifiP2pConnection;
    private ArrayList<WifiP2pDevice> mClientList = null;
    private String mOwnerAddress;
    private boolean mIsGroupOwner;
    private DownloadInfo mDownloadInfo;
    private Semaphore mDownloadLock;
    private int mDownloadCount;
    private int mMediaScanCount;

    class DownloadFile {
        String fileName;
        String subPath;
        String length;
        boolean isDownloading;
    }

    private final String SUB_PATH;

    private HouseKeeper mHouseKeeper = null;
    private int mState;
    private int mNextState;
    private long mStateTime;

    private Semaphore mStateLock = null;
    
    // Keeps the first and the last two octets of a MAC address
    private String getMac(String mac) {
        String ret = null;
        if(mac !=null)
        {
            StringBuffer macString = new StringBuffer();
            String macArr[] = mac.split(":");
            // Keeps octets 0, 4 and 5 with no separator, so "aa:bb:cc:dd:ee:ff" becomes "aaeeff".
            // A shorter address keeps only the indexes it has, and a null address returns null.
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
        // Error 204 maps to ERROR_FINISH_ACTIVITY in getErrorString. It is reported before any
        // teardown, while the download and control threads still exist.
        notifyDownloadError(204);
        
        // The download thread is flagged and the control and housekeeper threads are stopped
        // before the receiver is unregistered and the web server is stopped.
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

        // Wi-Fi Direct is put back toward its starting state only when mAction is non-zero. The
        // removal of the "WifiInitState" preference is inside the same branch.
        if (mAction != 0) {
            Log.d("[SBeam]", "DirectShareService: onDestroy : init[" + mInitWifiP2pState 
                    + "] connect[" + mInitWifiP2pConnection + "]");

            // When mInitWifiP2pState is 1, P2P is disabled only if Wi-Fi is not connected. When
            // the first test fails and mInitWifiP2pConnection is 0, only the group is removed.
            if (mInitWifiP2pState == 1 && !Utils.isWifiConnected(this)) {
                wifiDirect_disable();
            } else if (mInitWifiP2pConnection == 0) {
                wifiDirect_removeGroup();
            }

            removeSharedPreferences(DirectShareService.this, "WifiInitState");
        }

        stopPowerManager();

        removeSticky("com.sec.android.directshare.STOP_SERVICE_ACTION");

        Log.d("[SBeam]", "DirectShareService: onDestroy");
        
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // ------------------------ W I F I ( P 2 P ) -----------------------------
    // ------------------------------------------------------------------------
    private boolean getWifiOnOffState() {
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


    private void startHouseKeeper() {
        // At most one housekeeper runs; a second start while one exists does nothing.
        if (mHouseKeeper == null) {
            mHouseKeeper = new HouseKeeper();
            mHouseKeeper.start();
        }
    }

    private void stopHouseKeeper() {
        if (mHouseKeeper != null) {
            // This waits at most 100 ms after the interrupt. The reference is cleared even if the
            // thread has not ended yet.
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
                // Each entry in TMP is deleted first, because File.delete removes a directory only
                // when it is empty.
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
    
    private long mDiscoverPeersTime;
    private long mConnectTime;
    private long mRequestNfcConnectTime;
    private long mLastDownloadTime;

    class DoAction {
        /**
         * A DoAction that is never scheduled through doAction keeps action 500 and time 0.
         */
        private int mDoAction = 500;
        private long mDoActionTime = 0;
    }

    ArrayList<DoAction> mDoActionList;
    private int mAction;
    long mMaxFileSize;
    int mMaxCount;
    private SessionInfo mSessionInfo;

    private boolean mWifiDirectInit = false;
    
    // Starts the download of the first file that is not being downloaded yet
    private void downFiles(String serverAddress) {
        int i;
        
        // The download list is read and changed only while mDownloadLock is held.
        lock(mDownloadLock);
        for (i = 0; i < mDownloadInfo.file.size(); i++) {
            DownloadFile fileInfo = mDownloadInfo.file.get(i);
            
            // Entries already started are skipped, so each call starts the next unstarted file.
            // When every file has started, nothing happens.
            if (fileInfo.isDownloading) {
                continue;
            }
            
            Log.d("[SBeam]", "DirectShareService: downFiles: i=[" + i + "], fileName=[" + fileInfo.fileName + "], length=[" 
                    + fileInfo.length + "], mDownloadCount=[" + mDownloadCount + "]");
            
            // The length is the decimal string written by addDownloadList with String.valueOf, so
            // it parses back to the same long.
            long fileLen = Long.parseLong(fileInfo.length);
            downFile(serverAddress, fileInfo.subPath, fileInfo.fileName, fileLen, mDownloadInfo.mimeType, mMaxFileSize);
            fileInfo.isDownloading = true;
            mDownloadInfo.file.set(i, fileInfo);
            
            mDownloadCount++;
            mLastDownloadTime = System.currentTimeMillis();
            // At most one file is started per call.
            break;
        }       
        unlock(mDownloadLock);
    }
    
    private void downFile(String ownerip, String subPath, String filename, long filelen, String mime, long MaxFileSize) {
        // mThread always holds the newest download thread, so stopDownload can only reach that
        // one.
        mThread = new FileDownThread(ownerip, subPath, filename, filelen, mime, MaxFileSize);
        // The name lets stopDownload match this thread by threadName.
        mThread.setName(threadName);
        mThread.setFlag(false);
        mThread.start();
    }
    
    private String threadName;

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
     * Entering a state records its start time and clears any pending next state to 0.
     */
    private synchronized void setState(int state) {
        mState = state;
        mStateTime = System.currentTimeMillis();
        mNextState = 0;
        
        Log.i("[SBeam]", "DirectShareService: ----# state=[" + getStateString(mState) + "]");
    }

    /**
     * Same as setState(int), but keeps nextState as the pending state.
     */
    private synchronized void setState(int state, int nextState) {
        mState = state;
        mStateTime = System.currentTimeMillis();
        mNextState = nextState;
        
        Log.i("[SBeam]", "DirectShareService: ----# state=[" + getStateString(mState) + "], next state=[" + mNextState + "]");
    }

    
    private synchronized void stopService() {
        Log.i("[SBeam]","DirectShareService: stopService[" + getStateString(mState)+"]");

        // The sticky start broadcasts are removed first, so later receivers no longer see a
        // running transfer.
        removeSticky("com.sec.android.directshare.UPLOAD_START_ACTION");
        removeSticky("com.sec.android.directshare.DOWNLOAD_START_ACTION");
        Log.d("[SBeam]","DirectShareService: stopService: removeStickyBroadcast");
        
        // A pending connection is cancelled only in state 104 (STATE_CONNECT). NFC connect and
        // discovery are stopped only in states 101 and 102.
        if (mState == 104) {
            wifiDirect_cancelConnect();
        } else if (mState == 101 || mState == 102) {
            wifiDirect_requestNfcConnect(false);
            wifiDirect_stopPeerDiscovery();
        }

        lock(mStateLock);    
        // State 110 is set only once, so a repeated stop does not reset mStateTime.
        if (mState != 110) {
            setState(110); 
        }
        unlock(mStateLock);
        
        notifyStopService();
        
        DownLoadstopNotification();
        UpLoadstopNotification();
        stopDownload(threadName);
        stopControlThread();

        // stopSelf comes last, after the notifications are cleared and the threads are stopped.
        stopSelf();
    }
    
    private void stopDownload(String name) {
        if (mThread != null
                && mThread.getName().equals(name)) {
            mThread.setFlag(true);
        }
    }

    private String getStateString(int state) {
        // Codes without a case, such as 115 and 117, keep the numeric "STATE=[n]" form.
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
        // Only codes 201 to 206 have names; other codes keep the numeric form.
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
    
    private String getDetailStateString(NetworkInfo.DetailedState state) {
        // DetailedState values not listed here return an empty string.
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

        // Unknown status values return an empty string.
        return "";
    }

    // Fills the download list from the session info
    private void addDownloadList() {
        lock(mDownloadLock);
        mDownloadInfo.mMac = mSessionInfo.getMacAddr();
        mDownloadInfo.mimeType = mSessionInfo.getMimeType();
        // The list is replaced, not appended to. Every entry starts as not downloading.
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

        // mTotalFile holds the count at fill time and does not change when entries are removed
        // later.
        mDownloadInfo.mTotalFile= mDownloadInfo.file.size();
        unlock(mDownloadLock);
    }

    private Boolean subtitleFormat(String abspath) {
        // The extension is compared without regard to case, so "movie.SRT" matches.
        return fileFormat(abspath).equalsIgnoreCase("smi")
                || fileFormat(abspath).equalsIgnoreCase("srt")
                || fileFormat(abspath).equalsIgnoreCase("sub")
                || fileFormat(abspath).equalsIgnoreCase("vtt")
                || fileFormat(abspath).equalsIgnoreCase("xml");
    }

    private String fileFormat(String fileName) {
        // The text after the last dot is returned: "a.tar.gz" gives "gz". A name with no dot is
        // returned whole, because lastIndexOf gives -1 and the substring starts at 0.
        return (fileName.substring(fileName.lastIndexOf(".") + 1,
                fileName.length()));
    }
    
    private void startControlThread() {
        if (mControlThread == null) {
            Log.d("[SBeam]", "DirectShareService: startControlThread");                
            // The owner flag and address are captured when the thread is created, so both must be
            // set before this call.
            mControlThread  = new ControlThread(mIsGroupOwner, mOwnerAddress);
            mControlThread.start();
        }
    }

    private void stopControlThread() {
        if (mControlThread != null) {
            Log.d("[SBeam]", "DirectShareService: stopControlThread");                
            mControlThread.interrupt();
            // This waits at most 100 ms. The reference is cleared even if the thread is still
            // alive.
            try {mControlThread.join(100); } catch (Exception e) {
                Log.e("[SBeam]", "DirectShareService: stopControlThread : " + e);
            }
        }
        mControlThread = null;
    }

    
    private void sendDownloadEnd() {
        // The send runs on its own thread, so the caller never waits on the control connection.
        // mControlThread is read when that thread runs; if it has been stopped by then, nothing is
        // sent.
        new Thread() {
            public void run() {
                super.run();
                if (mControlThread != null) {
                    mControlThread.sendDownloadEnd();
                }
            }
        }.start();
    }
    
    private void sendCancel() {
        new Thread() {
            public void run() {
                super.run();
                if (mControlThread != null) {
                    mControlThread.sendCancel();
                }
            }
        }.start();
    }
    
    private void sendDownloadEndOnefile(final String filePath) {
        new Thread() {
            public void run() {
                super.run();
                if (mControlThread != null) {
                    mControlThread.sendDownloadEndOnefile(filePath);
                }
            }
        }.start();
    }
    
    private void removeDownloadList(String fileName) {
        lock(mDownloadLock);
        for (int i = 0; i < mDownloadInfo.file.size(); i++) {
            DownloadFile file = mDownloadInfo.file.get(i);
            // Only the first entry with this name is removed. If no entry matches, the count is
            // unchanged, but the size check below still runs.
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

        // The list empties only after the last file is removed. Only in state 105 does that move
        // to 119 and send the end message; in other states nothing is done.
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
            // Progress is reported only while files remain, using updateDownloadCount and
            // mMaxCount.
            downloaded(fileName, updateDownloadCount, mMaxCount);
        }   
    }

    private String updateDownloadFileName;
    private int updateDownloadCount;
    private FileDownThread mThread;

    private ControlThread mControlThread = null;


    private void doAction(int action, long delay) {
        DoAction doAction = new DoAction();
        
        doAction.mDoAction = action;
        // The time stored is absolute: with delay 3000 at time T, the action is due at T + 3000
        // ms.
        doAction.mDoActionTime = System.currentTimeMillis() + delay;

        mDoActionList.add(doAction);
    }

    /**
     * This lets callers avoid adding a second entry for an action already queued.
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
        // When the EDM check fails, error 201 is reported. Any connection, group and P2P state is
        // then torn down before the service stops.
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
            mManager.enableP2p(mChannel);
        }
    }
    
    public void wifiDirect_disable() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> diableP2p()");
            mManager.disableP2p(mChannel);
        }
    }
    
    private void wifiDirectCancelByCondition() {
        Log.d("[SBeam]", "DirectShareService: wifiDirectCancelByCondition : enabled(" + mInitWifiP2pState + ") " 
                + "connected(" + mInitWifiP2pConnection + ")");
        
        // A value of 1 in the initial P2P state takes priority; the group is removed only when
        // that test fails.
        if (1 == mInitWifiP2pState) {
            wifiDirect_disable();
        } else if (1 == mInitWifiP2pConnection) {
            wifiDirect_removeGroup();
        }
    }
    
    public void wifiDirect_discoverPeers() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> discoverPeers()");
            mManager.discoverPeers(mChannel, 1, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d("[SBeam]", "DirectShareService: onSuccess: discoverPeers()");
                    
                }
                @Override
                public void onFailure(int reason) {
                    Log.e("[SBeam]", "DirectShareService: onFailure: discoverPeers()");
                }
            });   
            
            // The time is stamped when the request is issued, not when it succeeds.
            mDiscoverPeersTime = System.currentTimeMillis();
        }
    }

    
    private void wifiDirect_Listen() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> wifiDirect_Listen()");
            mManager.requestP2pListen(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d("[SBeam]", "DirectShareService: onSuccess: requestP2pListen()");
                    
                }
                @Override
                public void onFailure(int reason) {
                    Log.e("[SBeam]", "DirectShareService: onFailure: requestP2pListen()");
                }
            });
            // This shares mRequestNfcConnectTime with wifiDirect_requestNfcConnect.
            mRequestNfcConnectTime = System.currentTimeMillis();
        } else {
            Log.e("[SBeam]", "DirectShareService: wifiDirect_Listen : no manager");
        }
    }

    private void wifiDirect_requestPeer() {
        if (mManager != null && mChannel != null) {
            // The result arrives in this service's PeerListListener callback.
            mManager.requestPeers(mChannel, this);
        }
    }
    
    private boolean wifiDirect_connect(String deviceAddress) {
        boolean ret = false;
        
        if (mManager != null && mChannel != null) {
            final WifiP2pConfig config  = new WifiP2pConfig();

            config.deviceAddress        = deviceAddress;
            // Intent 0 is the lowest group-owner preference, so the peer is favoured as group
            // owner. The setup uses WPS push button.
            config.groupOwnerIntent     = 0;
            config.wps.setup            = WpsInfo.PBC;
            
            // Only a partial MAC address is logged.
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
            // A true result means the connect request was issued, not that a connection exists.
            ret = true;
        }
        
        return ret;
    }

    private void wifiDirect_requestNfcConnect(boolean connect) {
        if (mManager != null && mChannel != null) {
            if (connect == true) {
                Log.d("[SBeam]", "DirectShareService: ----> requestNfcConnect (" + connect + ")");
                mManager.requestNfcConnect(mChannel, connect, new WifiP2pManager.ActionListener() {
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
                // Turning the request off passes no listener and leaves mRequestNfcConnectTime
                // unchanged.
                mManager.requestNfcConnect(mChannel, connect, null);
            }
        }
    }
    
    private void wifiDirect_requestGroupInfo() {
        if (mManager != null && mChannel != null) {                
            // The old client list is cleared before the request, so the GroupInfoListener callback
            // fills a fresh list. mClientList must be non-null here.
            mClientList.clear();
            Log.d("[SBeam]", "DirectShareService: ----> requestGroupInfo");
            mManager.requestGroupInfo(mChannel, this);
        }
    }

    private void wifiDirect_removeGroup() {
        if (mManager != null && mChannel != null) {
            Log.d("[SBeam]", "DirectShareService: ----> removeGroup");                
            // The result is only logged; callers do not wait for it.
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
}
