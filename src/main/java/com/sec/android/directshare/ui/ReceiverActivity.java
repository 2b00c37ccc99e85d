/*
 * Shows the receiving side of a file transfer that starts from an NFC NDEF intent. onCreate first
 * checks storage permissions and an ongoing call. It then parses the tag into a SessionInfo,
 * checks device policy, airplane mode, file count and free storage, and asks DirectShareService to
 * start downloading. The service reports back through broadcasts handled by mReceiver, which
 * update the file count, name and progress. On the last scan broadcast the receiver opens the file
 * through Launcher and finishes. Two static flags outlive any single instance: mDownloadState
 * marks a running download, and mServiceStartCheck decides whether a new tag may send a download
 * request.
 */
package com.sec.android.directshare.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.directshare.DirectSharePopUp;
import com.sec.android.directshare.DirectShareService;
import com.sec.android.directshare.R;
import com.sec.android.directshare.utils.Launcher;
import com.sec.android.directshare.utils.NdefParser;
import com.sec.android.directshare.utils.SessionInfo;
import com.sec.android.directshare.utils.Utils;

public class ReceiverActivity extends Activity {
    private static final String TAG = "[SBeam]";
    private static final String PACKAGE_NAME = "com.sec.android.directshare";
    /**
     * Fallback used by the START, SCANNER and STATE handlers when a broadcast has no device_name
     * extra.
     */
    private static final String DEFAULT_DEVICE_NAME = "android_23a8";
    /**
     * Compared with the session's MIME type, not the broadcast's, on the final scan broadcast; a
     * match sends the file through viewSNote instead of the generic launch.
     */
    private static final String SNOTE_MIMETYPE = "text/DirectShareSNote";

    /**
     * The only non-idle value of mDownloadState; every finishing path writes -1, which means no
     * download is running.
     */
    private static final int DOWNLOAD_STATE_START = 0;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to decide which result
     * to forward to the service.
     */
    private static final int POPUP_MODE_HOTSPOT = 100;
    private static final int POPUP_MODE_ALLSHARE = 200;

    /**
     * Extra key and values that tell DirectSharePopUp which dialog to show.
     */
    private static final String EXTRA_POPUP_MODE = "POPUP_MODE";
    private static final String POPUP_MODE_DIALOG_HOTSPOT_OFF = "hotspot_disconnect";
    private static final String POPUP_MODE_DIALOG_ALLSHARE_OFF = "allshare_disconnect";
    private static final String POPUP_MODE_DIALOG_STORAGE_FULL = "disk_full";

    /**
     * Broadcast actions from the service; only those added in initIntentFilter reach mReceiver.
     */
    private static final String ACTION_DOWNLOAD_START_ACTION = "com.sec.android.directshare.DOWNLOAD_START_ACTION";
    private static final String ACTION_DOWNLOAD_INFO_ACTION = "com.sec.android.directshare.DOWNLOAD_INFO_ACTION";
    private static final String ACTION_DOWNLOAD_COMPLETED_ACTION = "com.sec.android.directshare.DOWNLOAD_COMPLETED_ACTION";
    private static final String ACTION_DOWNLOAD_SCANNER_ACTION = "com.sec.android.directshare.DOWNLOAD_SCANNER_ACTION";
    private static final String ACTION_DOWNLOAD_STATE_ACTION = "com.sec.android.directshare.DOWNLOAD_STATE_ACTION";
    private static final String ACTION_CLIENT_SERVICE_STOP = "com.sec.android.directshare.CLIENT_SERVICE_STOP";
    private static final String ACTION_DOWNLOAD_CANCELED_ACTION = "com.sec.android.directshare.DOWNLOAD_CANCELED_ACTION";
    private static final String ACTION_DOWNLOAD_ERROR_ACTION = "com.sec.android.directshare.DOWNLOAD_ERROR_ACTION";
    /**
     * Actions sent to the service or popup as intents rather than received as broadcasts.
     */
    private static final String ACTION_STOP_THREAD_ACTION = "com.sec.android.directshare.STOP_THREAD_ACTION";
    private static final String ACTION_REQ_DOWNLOAD_INFO_ACTION = "com.sec.android.directshare.REQ_DOWNLOAD_INFO_ACTION";
    private static final String ACTION_MOBILEAP_POPUP_RESULT_ACTION = "com.sec.android.directshare.MOBILEAP_POPUP_RESULT_ACTION";
    private static final String ACTION_WFD_POPUP_RESULT_ACTION = "com.sec.android.directshare.WFD_POPUP_RESULT_ACTION";
    private static final String ACTION_DIRECTSHARE_POPUP_ACTION = "com.sec.android.directshare.DirectSharePopUp";
    private static final String ACTION_DIRECT_SHARE_DOWNLOAD_ACTION = "com.sec.android.directshare.DIRECT_SHARE_DOWNLOAD_ACTION";

    /**
     * Static, so it is shared by every instance in the process. True lets NdefMessageDistinction
     * send a download request; the method clears it after sending, and the finish paths set it
     * back to true.
     */
    static private boolean         mServiceStartCheck = true;
    /**
     * Static so an instance opened from the notification can tell whether a transfer started by an
     * earlier instance is still running.
     */
    static private int             mDownloadState     = -1;
    private String                 mDeviceName;

    private AccessibilityManager   mAccessibilityManager;

    private IntentFilter           mIntentFilter       = null;
    private Activity               mActivity           = null;

    private ImageView              mImgPreparing       = null;
    private AnimationDrawable      mAniPreparing       = null;
    private LinearLayout           mLayoutPreparingTxt = null;

    private ImageView              mImgReceive         = null;
    private TextView               mTxtFileCount       = null;

    private TextView               mTxtFileName        = null;
    private TextView               mTxtPercent         = null;
    private LinearLayout           mLayoutFileInfo     = null;
    private ProgressBar            mProgressBar        = null;

    /**
     * Set only when the activity is opened from the notification while the transfer is incomplete;
     * only then does a not-ready DOWNLOAD_INFO broadcast close the screen.
     */
    private boolean                mInitCheck          = false;
    /**
     * True once mSessionInfo holds usable data, either parsed from the tag or received in a ready
     * DOWNLOAD_INFO broadcast; while false, the START, SCANNER and STATE broadcasts call
     * requestFileInfo instead of reading mSessionInfo.
     */
    private boolean                mSessionCheck       = false;
    /**
     * Set when the user leaves the screen and cleared on resume or a new intent; while true the
     * received file is not opened, though the activity still finishes.
     */
    private boolean                mIsHome             = false;
    /**
     * Both flags are set only when the matching popup was shown, and are passed to the service in
     * the download request.
     */
    private boolean                mWiFiHotspotCheck   = false;
    private boolean                mWiFiDisplayChack   = false;
    /**
     * onCreate can return early before registering the receiver, so onDestroy unregisters only
     * when this flag is set.
     */
    private boolean                mRegisterCheck      = false;
    /**
     * Keeps the accessibility announcements in startDownloadUi to once per instance.
     */
    private boolean                mTTSCheck           = false;

    /**
     * Kept across calls: getSnbType only overwrites it when the extension matches.
     */
    private String                 mSnbTypePath        = null;
    private SessionInfo            mSessionInfo        = null;

    private int                    mDownloadCount      = 0;
    private int                    mDownloadTotalCount = 0;

    // For exception and Activity recreate
    private String                 mFileName           = null;
    /**
     * These fields mirror what the update methods last displayed, so updateUi can repaint new view
     * objects after a layout change.
     */
    private int                    mProgress           = 0;
    private int                    mCount              = 0;
    private int                    mTotalCount         = 0;

    /**
     * Every entry must be granted; a single missing one sends the user to
     * PermissionsRequestActivity.
     */
    private final String[] REQUIRED_PERMISSION_ON_LAUNCH = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //This activity must need storage permission.
        if (!isRequiredPermissionEnabled(this, REQUIRED_PERMISSION_ON_LAUNCH)) {
            // Passes the launching intent and the permission list to the permission screen.
            Intent intent = new Intent(this, PermissionsRequestActivity.class);
            intent.putExtra("previousIntent", getIntent());
            intent.putExtra("requestPermissions", REQUIRED_PERMISSION_ON_LAUNCH);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Together with FLAG_ACTIVITY_NO_ANIMATION this suppresses the transition in both
            // directions.
            overridePendingTransition(0,0);
            // super.onCreate must still run before returning, because an Activity whose onCreate
            // skips it throws.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        // The content view must be set before initUi, since initUi looks views up in it.
        Configuration conf = getResources().getConfiguration();
        setLayout(conf);

        Intent intent = getIntent();
        // A launch from the notification skips the call check, so a running transfer can still be
        // shown during a call.
        boolean fromNoti = intent.getBooleanExtra("fromNoti", false);
        if (!fromNoti && Utils.isCalling(this)) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_not_calling) , Toast.LENGTH_LONG).show();
            // Resets both shared flags so the next launch starts from idle.
            mDownloadState = -1;
            finish();
            mServiceStartCheck = true;
            return;
        }

        initUi();
        initIntentFilter();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these broadcasts to this
        // receiver.
        registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        mRegisterCheck = true;
        mActivity = this;
        mIsHome = false;
        mSessionCheck = false;
        mAccessibilityManager = (AccessibilityManager) getBaseContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        // A notification launch only rejoins an existing transfer. With complete set to true, the
        // preparing view stays up and mInitCheck stays false.
        if (fromNoti) {
            boolean bComplete = intent.getBooleanExtra("complete", false);
            Log.e(TAG, "ReceiverActivity: onCreate : " + bComplete);

            if (!bComplete) {
                // Asks the service for the current state and switches straight to the progress
                // views.
                if (mDownloadState == DOWNLOAD_STATE_START) {
                    requestFileInfo();
                    startDownloadUi();
                }

                mInitCheck = true;
            }
        } else {
            // A fresh launch treats the transfer as idle. It passes false, so mServiceStartCheck
            // keeps whatever value the shared static holds.
            mDownloadState = -1;
            NdefMessageDistinction(intent, false);
        }
    }

    /**
     * Called when the user leaves by choice, for example with Home. The scan handler and viewSNote
     * use the flag to skip opening the file.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(TAG, "ReceiverActivity: [ onUserLeaveHint]");
        mIsHome = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "ReceiverActivity:  onDestroy ");

        if (mRegisterCheck) {
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "ReceiverActivity: onDestroy : IllegalArgumentException" +e);
            }
        }
        // Stops the animation so it does not keep running after the views are gone.
        stopAniPreparing();
        // Lets the next tag send a new download request.
        mServiceStartCheck = true;
    }

    /**
     * The layout is set once for any configuration. For portrait and landscape it is set again,
     * the new views are bound by initUi and repainted from the cached fields, and the progress
     * views are restored when a download is running.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "ReceiverActivity: onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        setLayout(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_LANDSCAPE:
                setLayout(newConfig);
                initUi();
                updateUi();

                if (mDownloadState == DOWNLOAD_STATE_START) {
                    startDownloadUi();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsHome = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * While a download runs, a new tag is ignored. Otherwise the tag is handled with bOnNewIntent
     * true, which forces a fresh download request.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "ReceiverActivity:  onNewIntent : " + mDownloadState);

        if (mDownloadState != DOWNLOAD_STATE_START) {
            NdefMessageDistinction(intent, true);
        }
        mIsHome = false;
    }

    /**
     * Forwards the popup's result code unchanged to the service through resultHotspotPopup or
     * resultWfdPopup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "ReceiverActivity:  requestCode = [" + requestCode + "]" + ", resultCode = [" + resultCode + "]");

        if (requestCode == POPUP_MODE_HOTSPOT) {
            resultHotspotPopup(resultCode);
        } else if (requestCode == POPUP_MODE_ALLSHARE) {
            resultWfdPopup(resultCode);
        }
    }

    /**
     * The animation is started on focus changes, when the view is attached to a window, rather
     * than in initUi.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mAniPreparing != null) {
            mAniPreparing.start();
        }
    }

    /**
     * Handles each service broadcast by action. Some actions only refresh the display; SCANNER,
     * CLIENT_SERVICE_STOP, CANCELED and error codes 201 to 205 end the screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "ReceiverActivity: onReceive > " + action);

            // Marks the download as running, asks for session details if none are known yet, and
            // swaps the preparing view for the progress views.
            if (ACTION_DOWNLOAD_START_ACTION.equals(action)) {
                mDownloadState = DOWNLOAD_STATE_START;
                mDeviceName = intent.getStringExtra("device_name");

                if (mDeviceName == null) {
                    mDeviceName = DEFAULT_DEVICE_NAME;
                }

                if (!mSessionCheck) {
                    Log.e(TAG, "ReceiverActivity: mSessionInfo is null");
                    requestFileInfo();
                }

                startDownloadUi();
            } else if (ACTION_DOWNLOAD_INFO_ACTION.equals(action)) {
                boolean bReady = intent.getBooleanExtra("state", false);

                // A not-ready state ends only a notification-launched instance. Otherwise it is
                // ignored.
                if (!bReady) {
                    if (mInitCheck) {
                        mDownloadState = -1;
                        mActivity.finish();
                        mServiceStartCheck = true;
                    }
                } else {
                    // A ready reply fills the counts and session. When the broadcast has no
                    // filename, the name of the first file in the session is shown.
                    mDownloadCount = intent.getIntExtra("count", 0);
                    mDownloadTotalCount = intent.getIntExtra("totalCount", 0);
                    mSessionInfo = (SessionInfo) intent.getParcelableExtra("session");

                    String fileName = intent.getStringExtra("filename");

                    if (fileName == null) {
                        fileName = mSessionInfo.getFileInfo(0).getFileName();
                    } else {
                        fileName = intent.getStringExtra("filename");
                    }

                    // From here on, later broadcasts use mSessionInfo directly instead of
                    // requesting info.
                    mSessionCheck = true;
                    udpateFileCount(mDownloadCount, mDownloadTotalCount);
                    updateFileName(fileName);
                    updateProgress(intent.getIntExtra("progress", 0));
                }
            } else if (ACTION_DOWNLOAD_COMPLETED_ACTION.equals(action)) {
                // Updates the count and name only; progress is left as it was.
                String fileName = intent.getStringExtra("filename");
                mDownloadCount = intent.getIntExtra("count", 0);
                mDownloadTotalCount = intent.getIntExtra("totalCount", 0);

                udpateFileCount(mDownloadCount, mDownloadTotalCount);
                updateFileName(fileName);
            } else if (ACTION_DOWNLOAD_SCANNER_ACTION.equals(action)) {
                // Arrives once per scanned file. For example, scancount 1 with totalCount 3
                // returns early, and only 3 of 3 goes on to open the file and finish.
                if (!mSessionCheck) {
                    Log.e(TAG, "ReceiverActivity: mSessionInfo is null");
                    requestFileInfo();
                } else {
                    final String filePath = intent.getStringExtra("filepath");
                    final String mimetype = intent.getStringExtra("mimetype");
                    final Uri uri = (Uri) intent.getParcelableExtra("uri");
                    mDeviceName = intent.getStringExtra("device_name");
                    int scanCount = intent.getIntExtra("scancount",0);
                    // The total is also stored in mDownloadTotalCount.
                    int totolCount = mDownloadTotalCount = intent.getIntExtra("totalCount", 0);
                    if (mDeviceName == null) {
                        mDeviceName = DEFAULT_DEVICE_NAME;
                    }
                    if (scanCount < totolCount) {
                        return;
                    }
                    if (mSessionInfo.getMimeType().equals(SNOTE_MIMETYPE)) {
                        viewSNote(intent);
                    }else {
                        // The file is opened only while the user is still on this screen. The
                        // activity finishes either way.
                        if (!mIsHome) {
                            Launcher launcher = new Launcher(mActivity, mimetype, uri, filePath);
                            Intent viewIntent = launcher.build();
                            // A null intent from Launcher or a missing handler both end in
                            // Launcher's not-found message.
                            if (viewIntent == null) {
                                launcher.showActivityNotFound();
                            } else {
                                try {
                                    startActivity(viewIntent);
                                } catch (ActivityNotFoundException e) {
                                    launcher.showActivityNotFound();
                                }
                            }
                        }

                        mDownloadState = -1;
                        finish();
                        mServiceStartCheck = true;
                    }
                }
            } else if (ACTION_DOWNLOAD_STATE_ACTION.equals(action)) {
                // Progress broadcasts are ignored for display until session info is known; a
                // request is sent instead.
                if (!mSessionCheck) {
                    Log.e(TAG, "ReceiverActivity: mSessionInfo is null");
                    requestFileInfo();
                } else {
                    int progress = intent.getIntExtra("progress", 0);
                    mDeviceName = intent.getStringExtra("device_name");
                    if (mDeviceName == null) {
                        mDeviceName = DEFAULT_DEVICE_NAME;
                    }
                    updateProgress(progress);
                }
            } else if (ACTION_CLIENT_SERVICE_STOP.equals(action)) {
                mDownloadState = -1;
                finish();
                mServiceStartCheck = true;
            } else if (ACTION_DOWNLOAD_CANCELED_ACTION.equals(action)) {
                Log.d(TAG, "DIRECT_SHARE_RECEIVER_TRANSFER_CANCEL");
                mDownloadState = -1;
                stopThread();
                finish();
                Log.w(TAG, "ReceiverActivity: ----> finish...");

                mServiceStartCheck = true;
            } else if (ACTION_DOWNLOAD_ERROR_ACTION.equals(action)) {
                // Codes 201 to 205 close the screen. Code 206 asks for info again and shows the
                // progress views. Any other code, including the default 0, changes nothing.
                int errcode = intent.getIntExtra("errorcode", 0);

                Log.d(TAG, "ReceiverActivity:   DIRECT_SHARE_ERROR_ACTION > " + errcode);

                switch (errcode)
                {
                    case 201:
                    case 202:
                    case 203:
                        mActivity.finish();
                        mDownloadState = -1;
                        mServiceStartCheck = true;
                        break;
                    case 204:
                        mActivity.finish();
                        mDownloadState = -1;
                        mServiceStartCheck = true;
                        break;
                    case 205:
                        mActivity.finish();
                        mDownloadState = -1;
                        mServiceStartCheck = true;
                        break;
                    case 206:
                        requestFileInfo();
                        startDownloadUi();
                        break;
                }
            }
        }
    };

    /**
     * Returns false at the first permission not granted; an empty array yields true.
     */
    private boolean isRequiredPermissionEnabled(Context context, String[] permissionArray) {
        for (String permission : permissionArray) {
            if (context.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds the views of the current content view, so it must run after setLayout and again after
     * each layout change. It also hooks the cancel button's click and key handling.
     */
    private void initUi() {
        mImgPreparing = (ImageView) findViewById(R.id.img_sbeam_pairing);
        mImgPreparing.setVisibility(View.VISIBLE);
        // frame image : 1
        mImgPreparing.setBackgroundResource(R.drawable.sbeam_paring_1);
        // The cast below expects this resource to inflate to an AnimationDrawable.
        mImgPreparing.setBackgroundResource(R.anim.sbeam_paring);
        mAniPreparing = (AnimationDrawable) mImgPreparing.getBackground();

        mLayoutPreparingTxt = (LinearLayout) findViewById(R.id.layout_info);
        mImgReceive = (ImageView) findViewById(R.id.img_sbeam_pairing2);
        mTxtFileCount  = (TextView)findViewById(R.id.txt_appshare_help_txt2);
        mLayoutFileInfo = (LinearLayout) findViewById(R.id.layout_getfile);
        mTxtFileName = (TextView) findViewById(R.id.txt_info);
        mTxtPercent = (TextView) findViewById(R.id.txt_percent);
        // Views start at 0%; the maximum of 100 means progress values are used as percentages.
        mTxtPercent.setText(String.format("%d%%", 0));
        mProgressBar = (ProgressBar) findViewById(R.id.psb_download);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        final Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling tells the service to stop, finishes, and resets the shared flags.
                if (v.getId() == R.id.btn_cancel) {
                    mDownloadState = -1;
                    stopThread();
                    finish();
                    Log.w(TAG, "ReceiverActivity: ----> finish...");
                    mServiceStartCheck = true;
                }
            }
        });

        // ENTER down only shows the pressed background; ENTER up restores it and cancels the same
        // way as a click.
        btnCancel.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            btnCancel.setBackgroundResource(R.drawable.tw_btn_default_selected);
                        }
                        break;
                    case KeyEvent.ACTION_UP:
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            mDownloadState = -1;
                            btnCancel.setBackgroundResource(R.drawable.tw_btn_default_normal_holo_dark);
                            stopThread();
                            finish();
                            Log.w(TAG, "ReceiverActivity: ----> finish...");
                            mServiceStartCheck = true;
                            // Consumed, so the button's click does not cancel a second time.
                            return true;
                        }
                        break;
                }

                // Returning false leaves other key events unconsumed, so default handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * Uses the cached fields, not live service data. For example, mCount 2 and mTotalCount 5 are
     * formatted into nfcget_center as 2 and 5.
     */
    private void updateUi() {
        mProgressBar.setProgress(mProgress);
        mTxtPercent.setText(String.format("%d%%", mProgress));
        mTxtFileName.setText(mFileName);
        mTxtFileCount.setText(String.format(getString(R.string.nfcget_center), mCount, mTotalCount));
    }

    /**
     * Hides the preparing animation and shows the count, file info and progress bar. When
     * accessibility is enabled, two announcements are made once per instance.
     */
    private void startDownloadUi() {
        stopAniPreparing();
        mImgPreparing.setVisibility(View.GONE);
        mImgReceive.setVisibility(View.VISIBLE);
        mLayoutPreparingTxt.setVisibility(View.INVISIBLE);
        mLayoutFileInfo.setVisibility(View.VISIBLE);
        mTxtFileCount.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        if (!mTTSCheck && mAccessibilityManager != null) {
            Log.d(TAG, "ReceiverActivity: startUploadUi : mbTTSCheck [" + mTTSCheck +
                    "] AccessibilityManager [ " + mAccessibilityManager+ "] ");
            if (mAccessibilityManager.isEnabled()) {
                mTxtFileCount.announceForAccessibility(getString(R.string.nfcget_pairing_tts));
                mTxtFileCount.announceForAccessibility(getString(R.string.receiver_tts));
                mTTSCheck = true;
            }
        }
    }

    /**
     * Stores the value for updateUi and shows it on the bar and as text, for example 42 as "42%".
     */
    private void updateProgress(int progress) {
        mProgress = progress;
        mProgressBar.setProgress(progress);
        mTxtPercent.setText(String.format("%d%%", progress));
    }

    private void updateFileName(String FileName) {
        mFileName = FileName;
        mTxtFileName.setText(FileName);
    }

    /**
     * index is the number of the current file; both values are cached for updateUi.
     */
    private void udpateFileCount(int index, int totalCount) {
        mCount = index;
        mTotalCount = totalCount;
        mTxtFileCount.setText(String.format(getString(R.string.nfcget_center), index, totalCount));
    }

    private void stopAniPreparing() {
        if (mAniPreparing != null) {
            mAniPreparing.stop();
        }
    }

    /**
     * Uses the covered layout only when Utils reports both isSupportMobileKeyboard and isCovered
     * for this configuration.
     */
    private void setLayout(Configuration conf) {
        if (Utils.isSupportMobileKeyboard() && Utils.isCovered(conf)) {
            Log.d(TAG ,"ReceiverActivity:  changeLayout : Support MobileKeyboard, isCovered : ");
            setContentView(R.layout.sbeam_receiver_covered);
        } else {
            Log.d(TAG ,"ReceiverActivity:  changeLayout : isNotCovered : ");
            setContentView(R.layout.sbeam_receiver);
        }
    }

    /**
     * Only these service broadcasts are registered; the stop, request and popup-result actions are
     * sent to the service instead.
     */
    private void initIntentFilter() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ACTION_DOWNLOAD_INFO_ACTION);
        mIntentFilter.addAction(ACTION_DOWNLOAD_CANCELED_ACTION);
        mIntentFilter.addAction(ACTION_DOWNLOAD_START_ACTION);
        mIntentFilter.addAction(ACTION_DOWNLOAD_STATE_ACTION);
        mIntentFilter.addAction(ACTION_DOWNLOAD_COMPLETED_ACTION);
        mIntentFilter.addAction(ACTION_DOWNLOAD_SCANNER_ACTION);
        mIntentFilter.addAction(ACTION_DOWNLOAD_ERROR_ACTION);
        mIntentFilter.addAction(ACTION_CLIENT_SERVICE_STOP);
    }

    /**
     * Explicit service intent; the threadName extra is a fixed string.
     */
    private void stopThread() {
        Intent intent = new Intent(ACTION_STOP_THREAD_ACTION);
        intent.putExtra("threadName","threadName");
        intent.setPackage("com.sec.android.directshare");
        intent.setClass(this, DirectShareService.class);
        startService(intent);
    }

    /**
     * Sets only the package, not a class. mSessionCheck becomes true only when a tag is parsed or
     * a ready DOWNLOAD_INFO broadcast arrives.
     */
    private void requestFileInfo() {
        Intent i = new Intent(ACTION_REQ_DOWNLOAD_INFO_ACTION);
        i.setPackage(PACKAGE_NAME);
        startService(i);
    }

    /**
     * Both result methods pass the popup's resultCode to the service as the result extra.
     */
    private void resultHotspotPopup(int result) {
        Intent i = new Intent(ACTION_MOBILEAP_POPUP_RESULT_ACTION);
        i.setPackage(PACKAGE_NAME);
        i.putExtra("result", result);
        i.setClass(this, DirectShareService.class);
        startService(i);
    }

    private void resultWfdPopup(int result) {
        Intent i = new Intent(ACTION_WFD_POPUP_RESULT_ACTION);
        i.setPackage(PACKAGE_NAME);
        i.putExtra("result", result);
        i.setClass(this, DirectShareService.class);
        startService(i);
    }

    /**
     * The result returns to onActivityResult under POPUP_MODE_HOTSPOT.
     */
    private void showHotspotPopup() {
        Intent i = new Intent(ACTION_DIRECTSHARE_POPUP_ACTION);
        i.putExtra(EXTRA_POPUP_MODE, POPUP_MODE_DIALOG_HOTSPOT_OFF);
        i.setPackage(PACKAGE_NAME);
        i.setClass(this, DirectSharePopUp.class);
        i.putExtra("from_service", true);
        startActivityForResult(i, POPUP_MODE_HOTSPOT);
    }

    /**
     * The result returns to onActivityResult under POPUP_MODE_ALLSHARE.
     */
    private void showWfdPopup() {
        Intent i = new Intent(ACTION_DIRECTSHARE_POPUP_ACTION);
        i.putExtra(EXTRA_POPUP_MODE, POPUP_MODE_DIALOG_ALLSHARE_OFF);
        i.putExtra("from_service", true);
        i.setPackage(PACKAGE_NAME);
        i.setClass(this, DirectSharePopUp.class);
        startActivityForResult(i, POPUP_MODE_ALLSHARE);
    }

    /**
     * Started without a result, since the activity finishes right after showing it.
     */
    private void showStorageFullPopup() {
        Intent i = new Intent(ACTION_DIRECTSHARE_POPUP_ACTION);
        i.putExtra(EXTRA_POPUP_MODE, POPUP_MODE_DIALOG_STORAGE_FULL);
        i.putExtra("from_service", true);
        i.setPackage(PACKAGE_NAME);
        i.setClass(this, DirectSharePopUp.class);
        startActivity(i);
    }

    /**
     * Returns false for a non-NDEF intent, a policy or airplane-mode refusal, or zero files.
     * Returns true otherwise, including the storage-full case. A download request is sent only
     * when mServiceStartCheck allows it.
     */
    public Boolean NdefMessageDistinction(Intent intent, boolean bOnNewIntent) {
        boolean size_check = false;

        if (!NdefParser.isNdef(intent)) {
            return false;
        }

        // A tag arriving at a live instance always re-opens the gate for a new request.
        if (bOnNewIntent) {
            mServiceStartCheck = true;
        }

        Log.d(TAG, "ReceiverActivity:  NdefMessageDistinction ");

        // On either refusal it calls Utils.turnOn with false, shows a toast and finishes before
        // the session is parsed.
        if (!Utils.isAllowWifiByDevicePolicy(this)) {
            mDownloadState = -1;
            Utils.turnOn(this, false);
            Toast.makeText(getApplicationContext(), getString(R.string.it_policy_not_allow_wifi) , Toast.LENGTH_LONG).show();
            finish();
            return false;
        }

        if (!Utils.isAllowSBeamOnOperatorAirplaneMode(this)) {
            mDownloadState = -1;
            Utils.turnOn(this, false);
            Toast.makeText(getApplicationContext(), getString(R.string.in_airplane_mode) , Toast.LENGTH_LONG).show();
            finish();
            return false;
        }

        // Marked as known so broadcasts can use the parsed session without asking the service.
        mSessionInfo = NdefParser.getSessionInfo(intent);
        mSessionCheck = true;

        // A tag that names no file has nothing to download.
        if (mSessionInfo.getFileCount() == 0) {
            mDownloadState = -1;
            finish();
            return false;
        }

        // Compares the session's total size with the free space reported by Utils.
        size_check = Utils.isAvailableStorage(mSessionInfo.getTotalSize());

        if (!size_check) {
            mDownloadState = -1;
            Log.d(TAG, "ReceiverActivity: NdefMessageDistinction: size_check is false");

            // Shows the popup and finishes, resetting the gate so a later tag can try again.
            showStorageFullPopup();

            mActivity.finish();
            mServiceStartCheck = true;
            return true;
        }

        Log.d(TAG, "ReceiverActivity: NdefMessageDistinction: service_start_check=[" + mServiceStartCheck + "]");

        // Sends at most one request per open gate. For example, a second tag handled in onCreate
        // while the gate is false is parsed, but starts nothing new.
        if (mServiceStartCheck) {
            // Each popup is shown only when its feature is on, and the flag tells the service
            // which one was shown.
            if (Utils.isMobileAPEnabled(mActivity)) {
                showHotspotPopup();
                mWiFiHotspotCheck = true;
            }

            if (Utils.isWfdEnabled(mActivity)) {
                showWfdPopup();
                mWiFiDisplayChack = true;
            }
            // Shows the first file as 1 of N before the service reports anything.
            updateFileName(mSessionInfo.getFileInfo(0).getFileName());
            udpateFileCount(1, mSessionInfo.getFileCount());

            // The download request names the service class and carries the parsed session and both
            // popup flags.
            Intent i = new Intent(ACTION_DIRECT_SHARE_DOWNLOAD_ACTION);
            i.putExtra("session", mSessionInfo);
            i.putExtra("WiFiDisplayChack", mWiFiDisplayChack);
            i.putExtra("WiFiHotspotChack", mWiFiHotspotCheck);
            i.setPackage(PACKAGE_NAME);
            i.setClass(this, DirectShareService.class);
            startService(i);

            // Asks for current info right away, then closes the gate until a finish path or a new
            // tag opens it again.
            requestFileInfo();
            mServiceStartCheck = false;
        }

        return true;
    }

    /**
     * Same launch-then-finish flow as the generic scan path, but the path goes through getSnbType
     * first.
     */
    private void viewSNote(Intent intent) {
        final String filePath = getSnbType(intent.getStringExtra("filepath"));
        final String mimetype = intent.getStringExtra("mimetype");
        final Uri uri = (Uri) intent.getParcelableExtra("uri");
        mDeviceName = intent.getStringExtra("device_name");

        if (!mIsHome) {
            Launcher launcher = new Launcher(mActivity, mimetype, uri, filePath);
            Intent viewIntent = launcher.build();
            if (viewIntent == null) {
                launcher.showActivityNotFound();
            } else {
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    launcher.showActivityNotFound();
                }
            }
        }
        mDownloadState = -1;
        mActivity.finish();
        mServiceStartCheck = true;
    }

    // Remembers the path when it has an S Note extension (snb/spd); returns the last such path.
    private String getSnbType(String filePath) {
        Log.d(TAG, "ReceiverActivity: getSnbType : " + filePath);
        // Takes the text after the last dot. With no dot, lastIndexOf gives -1 and the whole path
        // is used. For example, "a/note.SNB" gives "SNB", which matches after lowercasing.
        String fileExt = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
        if (!fileExt.toLowerCase().equals("snb") && !fileExt.toLowerCase().equals("spd")) {
            Log.d(TAG, "ReceiverActivity: checkSnbType : exception! " + filePath);
        } else {
            mSnbTypePath = filePath;
        }
        return mSnbTypePath != null ? mSnbTypePath : null;
    }
}
