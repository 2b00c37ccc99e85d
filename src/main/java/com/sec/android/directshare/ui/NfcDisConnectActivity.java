/*
 * Shows an animated disconnect screen and closes itself when a broadcast says the transfer side is
 * done. onCreate loads a frame animation onto the layout's image and builds a filter for three
 * broadcast actions. onResume registers the receiver with that filter, and onDestroy unregisters
 * it and stops the animation. The animation starts from onWindowFocusChanged, once the window
 * exists, not from onCreate.
 */
package com.sec.android.directshare.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sec.android.directshare.R;

public class NfcDisConnectActivity extends Activity {

    /**
     * Holds the three actions that close this screen; it is built in onCreate and must exist
     * before onResume registers mReceiver with it.
     */
    private IntentFilter mIntentFilter;
    /**
     * Frame animation taken from the image background; started on focus change and stopped in
     * onDestroy.
     */
    private AnimationDrawable mAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("[SBeam]", "DirectShareNfcDisConnect:  onCreate ");
        setContentView(R.layout.sbeam_nfc_disconnect);

        ImageView imgAnim = (ImageView) findViewById(R.id.img_sbeam_nfc_disconnect);

        imgAnim.setVisibility(View.VISIBLE);
        imgAnim.setBackgroundResource(R.anim.sbeam_nfc_disconnect);
        // The cast holds only while R.anim.sbeam_nfc_disconnect is a frame-animation list, because
        // setBackgroundResource is what makes getBackground return it.
        mAnimation = (AnimationDrawable) imgAnim.getBackground();

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.sec.android.directshare.STOP_DISCONNECT_UI_ACTION");
        mIntentFilter.addAction("com.samsung.nfc.action.P2P_DISCONNECT");
        mIntentFilter.addAction("com.sec.android.directshare.CLIENT_SERVICE_STOP");
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            String action = intent.getAction();
            // STOP_DISCONNECT_UI_ACTION closes the screen only when its "opt" extra is 1. A
            // missing extra reads as 0 and leaves the screen open, whereas the other two actions
            // always finish.
            if ("com.sec.android.directshare.STOP_DISCONNECT_UI_ACTION".equals(action)) {
                int opt = intent.getIntExtra("opt", 0);
                Log.d("[SBeam]", "DirectShareNfcDisConnect: onReceive: FINISH_NFC_DISCONNECT_ACTIVITY, opt=[" + opt + "]");
                if (opt == 1) {
                    Log.d("[SBeam]", "DirectShareNfcDisConnect: ----> onReceive: finish");
                    finish();
                }
            }
            else if ("com.sec.android.directshare.CLIENT_SERVICE_STOP".equals(action)) {
                finish();
            }
            else if ("com.samsung.nfc.action.P2P_DISCONNECT".equals(action)) {
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Once registered here, the receiver stays registered until onDestroy.
        registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain and loss, so start() is called again each time focus changes.
        if (mAnimation != null) {
            mAnimation.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("[SBeam]", "DirectShareNfcDisConnect:  onDestroy : isFinishing() = [" + isFinishing() + "]");
        // mReceiver is assigned once at construction, so this removes the registration made in
        // onResume.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mAnimation != null) {
            mAnimation.stop();
        }
    }
}
