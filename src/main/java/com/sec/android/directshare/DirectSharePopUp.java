/*
 * Shows one alert dialog whose text and buttons depend on a popup mode, taken from an NDEF intent
 * through NdefParser or from the "POPUP_MODE" extra. onCreate registers a receiver for disconnect
 * broadcasts. It then finishes at once when there is no mode, when an unknown mode yields no
 * dialog, or when a P2P send is in progress and the service did not open the popup. In the two
 * disconnect modes, the receiver starts a once-per-second countdown in mHandler that cancels on
 * expiry. Buttons, the back key and expiry all report through resultAction, either to
 * DirectShareService or as the activity result.
 */
package com.sec.android.directshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.sec.android.directshare.utils.NdefParser;

public class DirectSharePopUp extends Activity {
    private IntentFilter mIntentFilter = null;
    private AlertDialog mAlertDialog = null;
    /**
     * Seconds left in the disconnect countdown, shown in the dialog text. It starts at 10, only
     * decreases and is never reset, so a repeated trigger continues from the current value.
     */
    private int mTimeoutCount = 10;
    private String mPopupMode = null;
    /**
     * Stays false for NDEF launches, since only the extras path reads "from_service".
     */
    private boolean mFromService = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.samsung.nfc.action.P2P_DISCONNECT");
        mIntentFilter.addAction("com.sec.android.directshare.STOP_DISCONNECT_UI_ACTION");
        // The receiver is registered before any early finish, so the unregister in onDestroy
        // always has a matching registration.
        registerReceiver(mReceiver, mIntentFilter);
        
         if (NdefParser.isNdef(getIntent())) {
            mPopupMode = NdefParser.getPopupMode(getIntent());

        } else {
            mPopupMode = getIntent().getStringExtra("POPUP_MODE");
            mFromService = getIntent().getBooleanExtra("from_service", false);
        }
        Log.d("[SBeam]", "DirectSharePopUp: onCreate : mode (" + mPopupMode +") from("+ mFromService+")");

        if(mPopupMode == null){
            finish();
        } else {
            // An nfc.p2p.sendstate of "1" suppresses popups the service did not launch; popups the
            // service launched show regardless.
            if(!mFromService && isP2pSendState()){
                Log.d("[SBeam]", "DirectSharePopUp: onCreate : ignore to show popup!");
                finish();
            } else {
                mAlertDialog = createDialog(mPopupMode);
    
                if(mAlertDialog == null) {
                    Log.d("[SBeam]", "DirectSharePopUp: onCreate : fail to createDialog");
                    finish();
                } else {
                    // Touching outside cannot close the dialog, so it closes only through its
                    // buttons, the back key, the countdown or the end of the activity.
                    mAlertDialog.setCanceledOnTouchOutside(false);
                    mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int mKeyCode, KeyEvent mKeyEvent) {
                            // Back is acted on only at key release, so one press reports cancel
                            // (201) once rather than on both the down and the up event.
                            if (mKeyEvent.getAction() == KeyEvent.ACTION_UP) {
                                if (mKeyCode == KeyEvent.KEYCODE_BACK) {
                                    resultAction(201);
                                    finish();
                                }
                            }
                            // Returning false leaves the key unconsumed, so the dialog's default
                            // handling of it still runs.
                            return false;
                        }
                    });
                    
                    try {
                        Log.d("[SBeam]", "DirectSharePopUp: show");
                        mAlertDialog.show();
                    } catch(Exception e) {
                        Log.e("[SBeam]","DirectSharePopUp: onCreate : "+e);
                    }
                }
            }
        }
    }
    
    protected void onDestroy() {
        super.onDestroy();
        Log.d("[SBeam]", "DirectSharePopUp:  onDestroy ");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if(mAlertDialog != null) mAlertDialog.dismiss();
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Countdown ticks start only while the dialog is showing and only in the two
            // disconnect modes. A STOP_DISCONNECT_UI broadcast also needs opt 1. A repeated
            // trigger replaces the pending tick, so only one countdown runs.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                if(action.equals("com.samsung.nfc.action.P2P_DISCONNECT")) {
                    if("allshare_disconnect".equals(mPopupMode)){
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    } else if("hotspot_disconnect".equals(mPopupMode)){
                        mHandler.removeMessages(2);
                        mHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                } else if(action.equals("com.sec.android.directshare.STOP_DISCONNECT_UI_ACTION")) {
                    int check = intent.getIntExtra("opt", 0);
                    if(check == 1){
                        if("allshare_disconnect".equals(mPopupMode)){
                            mHandler.removeMessages(1);
                            mHandler.sendEmptyMessageDelayed(1, 1000);
                        } else if("hotspot_disconnect".equals(mPopupMode)){
                            mHandler.removeMessages(2);
                            mHandler.sendEmptyMessageDelayed(2, 1000);
                        }
                    }
                }
            }
        }
    };
    
    // Message 1 counts down the AllShare popup, message 2 the hotspot popup
    private Handler mHandler = new Handler() {
        // Each tick checks again that the dialog is showing; if it is not, no further tick is
        // posted and the countdown stops. From 10, the first nine ticks show 9 down to 1. The
        // tenth tick, about ten seconds after the trigger, reports cancel (201) and finishes.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mAlertDialog != null && mAlertDialog.isShowing()) {
                if(msg.what == 1){
                    if(mTimeoutCount > 1){
                        mTimeoutCount--;
                        mAlertDialog.setMessage(String.format(
                                getString(R.string.allshare_cast_disconnect_pd), mTimeoutCount));
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        resultAction(201);
                        finish();
                    }
                } else if(msg.what == 2){
                    // Same countdown as message 1, with the hotspot text.
                    if(mTimeoutCount > 1){
                        mTimeoutCount--;
                        mAlertDialog.setMessage(String.format(
                                getString(R.string.hotspot_disconnect_pd), mTimeoutCount));
                        mHandler.sendEmptyMessageDelayed(2, 1000);
                    } else {
                        resultAction(201);
                        finish();
                    }
                }
            }
        }
    };

    /**
     * Maps the mode to a title and a message. The title stays popup_label unless the mode sets its
     * own. An unrecognized mode returns null, which makes onCreate finish.
     */
    private AlertDialog createDialog(String popupMode) {
        Log.d("[SBeam]", "DirectSharePopUp: createDialog : " + popupMode);
        String message = null;
        String lablel = getString(R.string.popup_label);
        
        if("s_beam_off".equals(popupMode)) {
            message = getString(R.string.sbeam_off_popup);
        } else if("no_file_selected".equals(popupMode)) {
            message = getString(R.string.filepath_null_popup);
            lablel = getString(R.string.popup_label_no_file);
        } else if("failed".equals(popupMode)) {
            message = getString(R.string.connect_failed_message);
        } else if("does_not_saved".equals(popupMode)) {
            message = getString(R.string.not_save);
            lablel = getString(R.string.popup_label_unable);
        } else if("disk_full".equals(popupMode)) {
            message = getString(R.string.disk_full);
            lablel = getString(R.string.popup_label_disk_full);
        } else if("from_cloud_file".equals(popupMode)) {
            message = getString(R.string.from_cloud);
            lablel = getString(R.string.popup_label_unable);
        } else if("from_drm_file".equals(popupMode)) {
            message = getString(R.string.frem_drm);
            lablel = getString(R.string.popup_label_unable);
        } else if("allshare_disconnect".equals(popupMode)) {
            // The disconnect messages are formatted with mTimeoutCount, which is still 10 when the
            // dialog is built. The handler later rewrites the text with the same format string.
            message = String.format(getString(R.string.allshare_cast_disconnect_pd), mTimeoutCount);
        } else if("hotspot_disconnect".equals(popupMode)) {
            message = String.format(getString(R.string.hotspot_disconnect_pd), mTimeoutCount);
        } else if("no_application".equals(popupMode)) {
            message = getString(R.string.no_applications_available);
        } else {
            // not support pop up
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(lablel);
        builder.setMessage(message);
        
        // Only the disconnect modes get OK and Cancel, mapped to 200 and 201. The other modes have
        // a single button that reports no result.
        if("allshare_disconnect".equals(popupMode)
                || "hotspot_disconnect".equals(popupMode)){
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //cancel
                    resultAction(201);
                    finish(); 
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //accept
                    resultAction(200);
                    finish();
                }
            });
        } else if("s_beam_off".equals(popupMode)) {
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //sbeam settings
                    try{
                        // The settings screen is requested by action within the settings package.
                        // If no activity matches, the error is logged and the popup still
                        // finishes.
                        Intent intent = new Intent("com.samsung.settings.SBEAM_SETTINGS");
                        intent.setPackage("com.android.settings");
                        startActivity(intent);
                    }catch(ActivityNotFoundException e){
                        Log.e("[SBeam]","DirectSharePopUp: createDialog : "+e);
                    }
                    finish();
                }
            });
        } else {
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
        }
        
        return builder.create();
    }
    
    // result is 200 for accept, 201 for cancel
    private void resultAction(int result){
        // When the service launched the popup, only the two disconnect modes send their result
        // back, each under its own action with the code in the "result" extra; other modes send
        // nothing. Otherwise the raw code becomes the activity result for the caller.
        if(mFromService){
            if("allshare_disconnect".equals(mPopupMode)) {
                Intent intent = new Intent("com.sec.android.directshare.WFD_POPUP_RESULT_ACTION");
                intent.setPackage("com.sec.android.directshare");
                intent.setClass(this, DirectShareService.class);
                intent.putExtra("result", result);
                startService(intent);
            } else if("hotspot_disconnect".equals(mPopupMode)) {
                Intent intent = new Intent("com.sec.android.directshare.MOBILEAP_POPUP_RESULT_ACTION");
                intent.setPackage("com.sec.android.directshare");
                intent.setClass(this, DirectShareService.class);
                intent.putExtra("result", result);
                startService(intent);
            }
        } else {
            setResult(result);
        }
    }
    
    private boolean isP2pSendState(){
        // The property defaults to "0" when unset, and only the exact value "1" counts as a send
        // in progress.
        String state = SystemProperties.get("nfc.p2p.sendstate", "0");
        return state.equals("1");
    }
}
