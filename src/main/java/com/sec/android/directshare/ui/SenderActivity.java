/*
 * Shows the sending side of a share transfer: a preparing animation until an upload starts, then
 * the file name, a count of extra files and a percentage bar driven by broadcasts. onCreate first
 * sends the user to PermissionsRequestActivity when storage permissions are missing. Otherwise it
 * inflates the layout, registers mReceiver for five upload actions, and may open the hotspot and
 * WFD popups, whose results are passed on to DirectShareService. The receiver writes mUploadState,
 * mFileName, mTotalCount and mProgress. updateUi and startUploadUi read these back after the
 * layout is rebuilt or the screen is reopened from the notification. Cancel asks the service to
 * stop and closes the screen.
 */
package com.sec.android.directshare.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.android.directshare.DirectSharePopUp;
import com.sec.android.directshare.DirectShareService;
import com.sec.android.directshare.R;
import com.sec.android.directshare.utils.Utils;

public class SenderActivity extends Activity {

    /**
     * Static, so it outlives this activity instance and is seen by later instances in the same
     * process. The receiver sets 0 on UPLOAD_START_ACTION and -1 on STOP_SERVICE_ACTION. Code here
     * tests only for 0, meaning an upload is running.
     */
    private static int mUploadState = -1;

    // UI components define
    private AccessibilityManager mAccessibilityManager;
    private IntentFilter mIntentFilter = null;

    private ImageView mImgPreparing         = null;
    private AnimationDrawable mAniPreparing = null;
    private LinearLayout mLayoutPreparingTxt = null;

    private ImageView mImgSend              = null;
    private TextView mTxtFileName           = null;
    private TextView mTxtPercent            = null;
    private TextView mTxtSharing            = null;
    private TextView mTxtFileMore           = null;

    private LinearLayout mLayoutFileInfo    = null;
    private ProgressBar mProgressBar        = null;

    /**
     * Cached copies of the last file name, progress and file count, so updateUi can repaint them
     * after onConfigurationChanged inflates fresh views that start blank.
     */
    private String mFileName                = null;
    private int mProgress                   = 0;
    private int mTotalCount                 = 0;

    /**
     * Makes the two accessibility announcements in startUploadUi happen at most once per activity
     * instance, even though startUploadUi can run several times.
     */
    private boolean mbTTSCheck = false;

    /**
     * Set only after registerReceiver succeeds. The permission branch of onCreate finishes before
     * registering, so onDestroy must not unregister in that case.
     */
    private boolean mRegisterCheck = false;

    /**
     * Both must be granted before the screen is built; isRequiredPermissionEnabled checks them in
     * order.
     */
    private final String[] REQUIRED_PERMISSION_ON_LAUNCH = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When any permission is missing, the original launch intent is handed to
        // PermissionsRequestActivity as "previousIntent" together with the permission list. This
        // screen then closes without inflating anything.
        if (!isRequiredPermissionEnabled(this, REQUIRED_PERMISSION_ON_LAUNCH)) {
            Intent intent = new Intent(this, PermissionsRequestActivity.class);
            intent.putExtra("previousIntent", getIntent());
            intent.putExtra("requestPermissions", REQUIRED_PERMISSION_ON_LAUNCH);
            // The flag and overridePendingTransition(0, 0) suppress the open and close animations,
            // so the hand-off is not visible.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            // super.onCreate must still run before finish(); an Activity that returns from
            // onCreate without calling it fails at runtime.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sbeam_sender);
        initUi();
        initIntentFilter();
        // Registered only after initUi, so a broadcast arriving at once finds the view fields
        // already set.
        registerReceiver(mReceiver, mIntentFilter);
        mRegisterCheck = true;
        mAccessibilityManager = (AccessibilityManager)getBaseContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        Intent startIntent = getIntent();
        boolean isComplete = startIntent.getBooleanExtra("complete", false);
        boolean bFromNoti  = startIntent.getBooleanExtra("fromNoti", false);
        Log.e("[SBeam]", "SenderActivity: onCreate : " + isComplete + " " + bFromNoti);

        // Reopened from the notification while an upload is running
        if( !isComplete &&
          bFromNoti &&
          mUploadState == 0 )
        {
            reqUpdateFileInfo();
            startUploadUi();
        }

        // Both checks are independent, so both popups can be launched. Each uses its own request
        // code, 100 or 200, which onActivityResult uses to route the result.
        if (Utils.isMobileAPEnabled(this)) {
            showHotspotPopup();
        }

        if (Utils.isWfdEnabled(this)) {
            showWfdPopup();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d("[SBeam]", "SenderActivity: [onUserLeaveHint]");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("[SBeam]", "SenderActivity: [onNewIntent]");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("[SBeam]", "SenderActivity:  onDestroy ");

        // Unregistering a receiver that is not registered throws IllegalArgumentException. That
        // exception is caught and logged rather than ending teardown.
        if (mRegisterCheck) {
            try {
                unregisterReceiver(mReceiver);
            } catch(IllegalArgumentException ex) {
                Log.e("[SBeam]", "SenderActivity: onDestroy : IllegalArgumentException" + ex);
            }
        }

        stopAniPreparing();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The animation is started here rather than in onCreate, because the drawable is attached
        // to a visible window once focus arrives. This restarts it on every focus change until
        // stopAniPreparing stops it.
        if (mAniPreparing != null) {
            mAniPreparing.start();
        }
    }

    /**
     * Checks if all permissions needed on launch are allowed, if all are not allowed, return false.
     * @param context The context we are checking from.
     * @param permissionsNeeded The permissions needed at launch by given class.
     * @return boolean true if enabled, other false.
     */
    private boolean isRequiredPermissionEnabled(Context context, String[] permissionsNeeded) {
        // Returns false at the first permission not granted. An empty array returns true.
        for (String permissionNeeded: permissionsNeeded) {
            if (context.checkSelfPermission(permissionNeeded)!= PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("[SBeam]", "SenderActivity:  requestCode = ["+requestCode+"], resultCode = ["+resultCode+"]");
        // 100 and 200 match the request codes used in showHotspotPopup and showWfdPopup. The raw
        // resultCode is forwarded unchanged to DirectShareService.
        if (requestCode == 100) {
            resultHotspotPopup(resultCode);
        } else if (requestCode == 200) {
            resultWfdPopup(resultCode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
        case Configuration.ORIENTATION_LANDSCAPE:
            // Re-inflating replaces every view, so initUi must fetch all the fields again. It also
            // resets progress to 0 and restarts the preparing state, which updateUi and
            // startUploadUi then overwrite from the cached values.
            setContentView(R.layout.sbeam_sender);
            initUi();
            updateUi();
            if(mUploadState == 0) {
                startUploadUi();
            }
            break;
        default:
            break;
        }
    }

    private void initUi()
    {
        mImgPreparing = (ImageView)findViewById(R.id.img_sbeam_pairing);
        mImgPreparing.setVisibility(View.VISIBLE);
        mImgPreparing.setBackgroundResource(R.drawable.sbeam_paring_1);
        // Replaces the background just set. getBackground must then return an AnimationDrawable,
        // or the cast on the next line throws.
        mImgPreparing.setBackgroundResource(R.anim.sbeam_paring);
        mAniPreparing = (AnimationDrawable)mImgPreparing.getBackground();

        mLayoutPreparingTxt  = (LinearLayout)findViewById(R.id.layout_info);

        mImgSend = (ImageView)findViewById(R.id.img_sbeam_sending);

        mTxtSharing = (TextView)findViewById(R.id.txt_appshare_help_txt2);
        mLayoutFileInfo = (LinearLayout)findViewById(R.id.layout_getfile);
        mTxtFileName = (TextView)findViewById(R.id.txt_info);
        mTxtFileMore = (TextView)findViewById(R.id.txt_more);

        mTxtPercent = (TextView)findViewById(R.id.txt_percent);
        // Every new layout starts at "0%" with a 0–100 bar; progress values are treated as
        // percentages.
        mTxtPercent.setText(String.format("%d%%", 0));
        mProgressBar = (ProgressBar)findViewById(R.id.psb_download);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        final Button btnCancel=(Button)findViewById(R.id.btn_cancel);
        // A click both requests cancellation from the service and closes the screen, without
        // waiting for any reply.
        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.btn_cancel){
                    cancel();
                    finish();
                    Log.w("[SBeam]", "SenderActivity: ----> finish...");
                }
            }
        });
        btnCancel.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch(event.getAction()){
                case KeyEvent.ACTION_DOWN:
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        btnCancel.setBackgroundResource(R.drawable.tw_btn_default_selected);
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        btnCancel.setBackgroundResource(R.drawable.tw_btn_default_normal_holo_dark);
                        cancel();
                        finish();
                        Log.w("[SBeam]", "SenderActivity: ----> finish...");
                        // Consumed, so the button's click does not cancel a second time.
                        return true;
                    }
                    break;
                default:
                    break;
                }
                // Returning false lets other key events continue to the button's default handling.
                return false;
            }
        });
    }

    private void updateUi()
    {
        mProgressBar.setProgress(mProgress);
        mTxtPercent.setText(String.format("%d%%", mProgress));
        mTxtFileName.setText(mFileName);
        // The extra-file label is only rebuilt while an upload is running. Otherwise only the name
        // and progress are restored.
        if(mUploadState == 0)
        {
            if (mTotalCount > 1)
            {
                if (!Utils.isTablet(this))
                {
                    mTxtFileMore.setVisibility(View.VISIBLE);
                    // Shows the number of additional files: with mTotalCount 3, the format string
                    // gets 2. Tablets append the same text to the file name instead of using the
                    // separate label.
                    mTxtFileMore.setText("(" + String.format(getString(R.string.noti_upload_file_count), mTotalCount - 1) + ")");
                }
                else
                {
                    mTxtFileName.setText(mTxtFileName.getText() + " ("
                        + String.format(getString(R.string.noti_upload_file_count),
                        mTotalCount - 1) + ")");
                }
            }
            else
            {
                // INVISIBLE alone would still reserve the label's space. 0 dip converts to 0 px,
                // so its width is collapsed as well.
                mTxtFileMore.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams MoreParams = (LinearLayout.LayoutParams)mTxtFileMore.getLayoutParams();
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0F, getResources().getDisplayMetrics());
                MoreParams.width = width;
                mTxtFileMore.setLayoutParams(MoreParams);
            }
        }
    }

    private void startUploadUi()
    {
        // Swaps the preparing image and text for the sending image, file info and progress bar. It
        // can be reached from onCreate, onConfigurationChanged or the receiver.
        stopAniPreparing();

        mImgPreparing.setVisibility(View.GONE);
        mImgSend.setVisibility(View.VISIBLE);
        mLayoutPreparingTxt.setVisibility(View.INVISIBLE);
        mTxtSharing.setVisibility(View.VISIBLE);
        mLayoutFileInfo.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        if( !mbTTSCheck &&
            mAccessibilityManager != null )
        {
            Log.d("[SBeam]", "SenderActivity: startUploadUi : mbTTSCheck [" + mbTTSCheck + "] AccessibilityManager [ " + mAccessibilityManager + "] ");
            if( mAccessibilityManager.isEnabled() )
            {
                // Both announcements are spoken only when accessibility is enabled. If it is off,
                // mbTTSCheck stays false, so a later call can still announce.
                mTxtSharing.announceForAccessibility(getString(R.string.send_pairing_tts));
                mTxtSharing.announceForAccessibility(getString(R.string.sender_tts));
                mbTTSCheck = true;
            }
        }
    }

    private void updateProgress(int progress)
    {
        // Stored as well as shown, so a rebuilt layout can restore it.
        mProgress = progress;
        mProgressBar.setProgress(progress);
        mTxtPercent.setText(String.format("%d%%", progress));
    }

    private void updateFileName(String FileName)
    {
        mFileName = FileName;
        mTxtFileName.setText(FileName);
    }

    private void updateFileMore(int TotalCount)
    {
        mTotalCount = TotalCount;

        // Same rule as in updateUi. On tablets the count text is appended to whatever the name
        // view currently holds, so updateFileName must run first, as the receiver does.
        if( TotalCount > 1 )
        {
            if( !Utils.isTablet(this) )
            {
                mTxtFileMore.setVisibility(View.VISIBLE);
                mTxtFileMore.setText("(" + String.format(getString(R.string.noti_upload_file_count), TotalCount - 1) + ")");
            }
            else
            {
                mTxtFileName.setText(mTxtFileName.getText() + " ("
                        + String.format(getString(R.string.noti_upload_file_count),
                        TotalCount - 1) + ")");
            }
        }
        else
        {
            mTxtFileMore.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams MoreParams = (LinearLayout.LayoutParams)mTxtFileMore.getLayoutParams();
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0F, getResources().getDisplayMetrics());
            MoreParams.width = width;
            mTxtFileMore.setLayoutParams(MoreParams);
        }
    }

    private void stopAniPreparing()
    {
        if( mAniPreparing != null )
        {
            mAniPreparing.stop();
        }
    }

    private void initIntentFilter()
    {
        // These five actions are the ones mReceiver tests; an action added here without a branch
        // there is ignored.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.sec.android.directshare.UPLOAD_START_ACTION");
        mIntentFilter.addAction("com.sec.android.directshare.UPLOAD_STATE_ACTION");
        mIntentFilter.addAction("com.sec.android.directshare.UPLOAD_COMPLETED_ACTION");
        mIntentFilter.addAction("com.sec.android.directshare.UPLOAD_FILEINFO_ACTION");
        mIntentFilter.addAction("com.sec.android.directshare.STOP_SERVICE_ACTION");
    }


    private void cancel()
    {
        // setPackage confines the service lookup to this app's package. The "REQ" extra carries
        // the cancel request the service is to act on.
        Intent i = new Intent("com.sec.android.directshare.STOP_THREAD_ACTION");
        i.putExtra("REQ", "com.sec.android.directshare.UPLOAD_CANCEL_ACTION");
        i.setPackage("com.sec.android.directshare");
        startService(i);
    }

    private void reqUpdateFileInfo()
    {
        Intent i = new Intent("com.sec.android.directshare.REQ_UPLOAD_INFO_ACTION");
        i.setPackage("com.sec.android.directshare");
        // setClass makes the intent explicit to DirectShareService.
        i.setClass(this, DirectShareService.class);
        startService(i);
    }

    private void resultHotspotPopup(int resultCode)
    {
        // Forwards the popup's result code to the service under the "result" extra.
        Intent i = new Intent("com.sec.android.directshare.MOBILEAP_POPUP_RESULT_ACTION");
        i.setPackage("com.sec.android.directshare");
        i.putExtra("result", resultCode);
        i.setClass(this, DirectShareService.class);
        startService(i);
    }

    private void resultWfdPopup(int resultCode)
    {
        Intent i = new Intent("com.sec.android.directshare.WFD_POPUP_RESULT_ACTION");
        i.setPackage("com.sec.android.directshare");
        i.putExtra("result", resultCode);
        i.setClass(this, DirectShareService.class);
        startService(i);
    }

    private void showHotspotPopup()
    {
        Intent i = new Intent("com.sec.android.directshare.DirectSharePopUp");
        // "POPUP_MODE" selects which popup DirectSharePopUp shows. showWfdPopup differs only in
        // mode and request code.
        i.putExtra("POPUP_MODE", "hotspot_disconnect");
        i.putExtra("from_service", true);
        i.setPackage("com.sec.android.directshare");
        i.setClass(this, DirectSharePopUp.class);
        startActivityForResult(i, 100);
    }

    private void showWfdPopup()
    {
        Intent i = new Intent("com.sec.android.directshare.DirectSharePopUp");
        i.putExtra("POPUP_MODE", "allshare_disconnect");
        i.putExtra("from_service", true);
        i.setPackage("com.sec.android.directshare");
        i.setClass(this, DirectSharePopUp.class);
        startActivityForResult(i, 200);
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String strAction = intent.getAction();
            Log.d("[SBeam]", "SenderActivity: onReceive > " + strAction);
            // The start event stops the preparing animation, marks the upload as running, stores
            // the name and count, then shows the upload views. A missing "count" extra becomes 0
            // and hides the extra-file label.
            if("com.sec.android.directshare.UPLOAD_START_ACTION".equals(strAction)) {
                stopAniPreparing();
                mUploadState = 0;
                String fileName = intent.getStringExtra("filename");
                int totalCount = intent.getIntExtra("count", 0);
                updateFileName(fileName);
                updateFileMore(totalCount);
                startUploadUi();
            } else if("com.sec.android.directshare.UPLOAD_STATE_ACTION".equals(strAction)) {
                int progress = intent.getIntExtra("progress", 0);
                updateProgress(progress);
            } else if("com.sec.android.directshare.UPLOAD_COMPLETED_ACTION".equals(strAction)) {
                // The bar is set to 100 before the screen closes.
                updateProgress(100);
                finish();
            } else if("com.sec.android.directshare.STOP_SERVICE_ACTION".equals(strAction)) {
                mUploadState = -1;
                finish();
            } else if("com.sec.android.directshare.UPLOAD_FILEINFO_ACTION".equals(strAction)) {
                int progress = intent.getIntExtra("progress", 0);
                updateProgress(progress);
                String fileName = intent.getStringExtra("filename");
                int totalCount = intent.getIntExtra("totalCount", 0);
                updateFileName(fileName);
                updateFileMore(totalCount);
            }
        }
    };
}
