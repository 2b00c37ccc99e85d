/*
 * Turns NFC peer-to-peer broadcasts and S Beam cancel requests into explicit start commands for
 * DirectShareService. onReceive compares the incoming action with a fixed set of strings. On a
 * match, it builds a new intent with the service's own action, limits it to this package and the
 * service class, and starts the service. An unmatched action is only logged.
 */
package com.sec.android.directshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DirectShareBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("[SBeam]", "DirectShareBroadcastReceiver: onReceive: action=[" + action + "]");
        // A finished send becomes a DIRECT_SHARE_START request, which sendCompleteStartService
        // builds.
        if("com.samsung.nfc.action.P2P_SEND_COMPLETE".equals(action)) {
            sendCompleteStartService(context);
        } else if("com.samsung.nfc.action.P2P_DISCONNECT".equals(action)) {
            Intent i = new Intent("com.sec.android.directshare.NFC_DISCONNECT_ACTION");
            i.setPackage("com.sec.android.directshare");
            i.setClass(context, DirectShareService.class);
            context.startService(i);
        } else if("com.samsung.nfc.action.P2P_CONNECT".equals(action)) {
            Intent i = new Intent("com.sec.android.directshare.NFC_CONNECT_ACTION");
            i.setPackage("com.sec.android.directshare");
            i.setClass(context, DirectShareService.class);
            context.startService(i);
        } else if("com.sec.android.directshare.UPLOAD_CANCEL_ACTION".equals(action)) {
            // Both cancel actions map to the same STOP_THREAD action, and the "REQ" extra carries
            // the original action so the two requests stay distinguishable.
            Intent i = new Intent("com.sec.android.directshare.STOP_THREAD_ACTION");
            i.putExtra("REQ", "com.sec.android.directshare.UPLOAD_CANCEL_ACTION");
            i.setPackage("com.sec.android.directshare");
            i.setClass(context, DirectShareService.class);
            context.startService(i);
        } else if("com.sec.android.directshare.REQ_DOWNLOAD_CANCEL_ACTION".equals(action)) {
            Intent i = new Intent("com.sec.android.directshare.STOP_THREAD_ACTION");
            i.putExtra("threadName", "threadName");
            i.putExtra("REQ", "com.sec.android.directshare.REQ_DOWNLOAD_CANCEL_ACTION");
            i.setPackage("com.sec.android.directshare");
            i.setClass(context, DirectShareService.class);
            context.startService(i);
            //.. S Beam receive
        } else if("com.samsung.nfc.action.SBEAM_RECORD_DETECTED".equals(action)) {
            Intent i = new Intent(context, DirectShareService.class);
            i.setAction("com.sec.android.directshare.SBEAM_RECORD_DETECTED_ACTION");
            // Every extra of the received broadcast is copied into the service intent, so the
            // detected record data goes along unchanged.
            i.putExtras(intent);
            context.startService(i);
        }
    }
    
    private void sendCompleteStartService(Context context) {
        Intent intent = new Intent("com.sec.android.directshare.DIRECT_SHARE_START_ACTION");
        // extra_from is fixed at 1 for this start path.
        intent.putExtra("com.sec.android.directshare.extra_from", 1);
        intent.setPackage("com.sec.android.directshare");
        intent.setClass(context, DirectShareService.class);
        context.startService(intent);
    }
}
