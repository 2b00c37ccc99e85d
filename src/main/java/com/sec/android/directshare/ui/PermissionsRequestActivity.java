/*
 * Requests any of a caller-listed set of runtime permissions that are not yet granted, then
 * relaunches the intent that was waiting on them. The launching intent must carry "previousIntent"
 * and "requestPermissions" extras. onCreate keeps only the ungranted permissions and requests them
 * under code 101. In the result, any denial finishes the activity without relaunching; otherwise
 * it finishes and starts the previous intent without animation. When nothing is missing, onCreate
 * neither requests nor finishes.
 */
package com.sec.android.directshare.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class PermissionsRequestActivity extends Activity {
	
	Intent mSBeamPreviousIntent = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Both extras are dereferenced without checks, so getExtras must be non-null and
        // "requestPermissions" must be present.
        mSBeamPreviousIntent = (Intent) bundle.get("previousIntent");
        String[] requestedPermission = (String[]) bundle.get("requestPermissions");
        ArrayList<String> permissionsList = new ArrayList<>();
        ArrayList<String> requestPermissionsList = getDisabledPermissionList(this, requestedPermission);
        if (requestPermissionsList.size() > 0) {
            requestPermissions(requestPermissionsList.toArray(new String[requestPermissionsList.size()]), 101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101 : {
                // One denial ends the flow. An empty result array skips the loop and falls through
                // to the relaunch.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finish();
                        return;
                    } else {
                        continue;
                    }
                }
            }
            // Reached only from case 101 after every result was granted; the default case skips
            // it.
            startSBeamActivity();
            break;

            default:
                break;
        }
    }

    private void startSBeamActivity() {
    	// finish only schedules the close, so the launch below still runs.
    	finish();
    	// setFlags replaces every flag the previous intent carried with NO_ANIMATION alone, and
    	// overridePendingTransition(0, 0) also suppresses this switch's transition.
    	mSBeamPreviousIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(mSBeamPreviousIntent);
    	overridePendingTransition(0,  0); 
	}
    
    private ArrayList<String> getDisabledPermissionList(Context context, String[] permissionList) {
        ArrayList<String> requestPermissionsList = new ArrayList<String>();
        for (String permission : permissionList) {
          // checkSelfPermission returns a grant status, not an index. Any status other than
          // GRANTED is added, in input order and with duplicates kept.
          int indexOfPermission = context.checkSelfPermission(permission);
          if(indexOfPermission != PackageManager.PERMISSION_GRANTED)
              requestPermissionsList.add(permission);
        }
        return requestPermissionsList;
    }
}
