/*
 * Part of the phone stand-in: the screen-mirroring state, which Robolectric's DisplayManager does
 * not report. 2 is a connected display; disconnecting it turns mirroring off.
 */
package com.sec.android.directshare.host;

import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;

@Implements(DisplayManager.class)
public class PhoneDisplay extends ShadowDisplayManager {
    static volatile int activeDisplayState = 0;

    @Implementation
    protected WifiDisplayStatus getWifiDisplayStatus() {
        return new WifiDisplayStatus(0, 0, activeDisplayState, null, new WifiDisplay[0], null);
    }

    @Implementation
    protected void disconnectWifiDisplay() {
        System.out.println("[phone] screen mirroring disconnected");
        activeDisplayState = 0;
    }
}
