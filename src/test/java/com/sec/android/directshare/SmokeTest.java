package com.sec.android.directshare;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.sec.android.directshare.ui.NfcDisConnectActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        NfcDisConnectActivity a = Robolectric.buildActivity(NfcDisConnectActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.img_sbeam_nfc_disconnect));
        System.out.println("target=" + a.getApplicationInfo().targetSdkVersion);
    }
}
