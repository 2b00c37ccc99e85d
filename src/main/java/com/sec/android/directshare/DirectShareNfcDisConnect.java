/*
 * Shows an animated disconnect screen during an NFC peer-to-peer share and closes it when a
 * matching broadcast arrives. onCreate sets up the animation and a filter for four actions. The
 * receiver is registered in onResume and unregistered only in onDestroy. It finishes the activity
 * on a client service stop, on a P2P disconnect, or on a finish request whose extra_opt is 1.
 */
package com.sec.android.directshare;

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
import android.widget.TextView;

public class DirectShareNfcDisConnect extends Activity {
    
    private ImageView img_pairing;
    private TextView txt_nfc_disconnect;
    private AnimationDrawable frameAnimation;
    
    private BroadcastReceiver mReceiver = null;
    private IntentFilter mIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("[SBeam]","DirectShareNfcDisConnect:  onCreate ");
        setContentView(R.layout.sbeam_nfc_disconnect);
        
        img_pairing = (ImageView)findViewById(R.id.img_sbeam_nfc_disconnect);
        img_pairing.setVisibility(View.VISIBLE);
        // The frame animation resource is set as the background so that getBackground returns it
        // as an AnimationDrawable.
        img_pairing.setBackgroundResource(R.anim.sbeam_nfc_disconnect);
        frameAnimation = (AnimationDrawable) img_pairing.getBackground();

        txt_nfc_disconnect = (TextView)findViewById(R.id.txt_sbeam_nfc_disconnect1);
        
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.sec.android.directshare.FINISH_NFC_DISCONNECT_ACTIVITY");
        // CREATE_NFC_DISCONNECT_ACTIVITY is in the filter, but onReceive has no branch for it, so
        // it is received and ignored.
        mIntentFilter.addAction("com.sec.android.directshare.CREATE_NFC_DISCONNECT_ACTIVITY");
        mIntentFilter.addAction("android.nfc.action.P2P_DISCONNECT");
        mIntentFilter.addAction("com.sec.android.directshare.CLIENT_SERVICE_STOP");
        
        mReceiver = new NfcP2pBroadcastReceiver();
    }
    
    @Override
    protected void onResume() {
        super.onResume();       
        registerReceiver(mReceiver, mIntentFilter);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
           super.onWindowFocusChanged(hasFocus);
           // The animation starts here rather than in onCreate because an AnimationDrawable needs
           // the window to be attached; this runs on both focus gain and focus loss, and start
           // does nothing more on an animation that is already running.
           frameAnimation.start();
    }
    
    @Override
    protected void onPause() {
        // The receiver stays registered while the activity is paused, so finish broadcasts are
        // still handled in the background.
        super.onPause();          
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("[SBeam]","DirectShareNfcDisConnect:  onDestroy ");
        Log.d("[SBeam]","DirectShareNfcDisConnect:  isFinishing() = ["+ isFinishing() + "]");
        // mReceiver is always created in onCreate, so this unregisters the receiver that onResume
        // registered.
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }

        if(frameAnimation != null){
            frameAnimation.stop();
        }        
    }
    
    public class NfcP2pBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
    	    String action = intent.getAction();
    	    if ("com.sec.android.directshare.FINISH_NFC_DISCONNECT_ACTIVITY".equals(action)) {
    	            int opt = intent.getIntExtra("extra_opt", 0);
    	            Log.d("[SBeam]","DirectShareNfcDisConnect: onReceive: FINISH_NFC_DISCONNECT_ACTIVITY, opt=["+opt+"]");
               
                // Any other extra_opt value, including the default 0 when the extra is missing,
                // keeps the screen open.
                if (opt == 1) {
        	        Log.d("[SBeam]","DirectShareNfcDisConnect: ----> onReceive: finish");
                    finish();
                }
            }else if("com.sec.android.directshare.CLIENT_SERVICE_STOP".equals(action)){
		    	DirectShareNfcDisConnect.this.finish();
		    }else if ("android.nfc.action.P2P_DISCONNECT".equals(action)) {	         
			   DirectShareNfcDisConnect.this.finish();
		    }
	    }

    }    
}
