/*
 * Part of the phone stand-in: the mobile hotspot's state, which Robolectric's WifiManager does not
 * report. 11 is off and 13 on; the phone's user switches it.
 */
package com.sec.android.directshare.host;

import android.net.wifi.WifiManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {
    static volatile int apState = 11;

    @Implementation
    protected int getWifiApState() {
        return apState;
    }
}
