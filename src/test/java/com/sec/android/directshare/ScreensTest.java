/*
 * Exercises the app's screens and popups on a Phone. It covers the NFC disconnect screen and what
 * closes it, each popup mode's texts and buttons, and the mirroring and hotspot popups. It also
 * covers the storage permission request, the delayed Wi-Fi Direct restore service, and the older
 * receive and disconnect activities. Screens are opened by tags, NFC events, explicit intents or
 * broadcasts, and each step is followed by pump or run so queued main-thread work happens before
 * the checks. Results are read from the Phone: its recorded texts, live activities and services,
 * its state, and the other apps it launched.
 */
package com.sec.android.directshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NfcAdapter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.widget.TextView;
import com.sec.android.directshare.host.Phone;
import com.sec.android.directshare.host.PhoneWifiP2p;
import com.sec.android.directshare.ui.NfcDisConnectActivity;
import com.sec.android.directshare.ui.PermissionsRequestActivity;
import com.sec.android.directshare.ui.ReceiverActivity;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The disconnect screen, popups, permission, Wi-Fi restore, older screens. */
public class ScreensTest extends PhoneTest {
    /**
     * A two-file tag: big.bin of 900 bytes and small.txt of 20, 920 bytes in all.
     */
    static final String TAG_JSON = "{\"mac\":\"02:00:00:00:00:02\",\"mimeType\":\"text/DirectShareFile\",\"list\":["
            + "{\"fileName\":\"big.bin\",\"filepath\":\"/p/big.bin\",\"fileLen\":900},"
            + "{\"fileName\":\"small.txt\",\"filepath\":\"/p/small.txt\",\"fileLen\":20}]}";

    @Test
    public void disconnectScreenClosesWhenTheNfcLinkDrops() {
        phone = new Phone();
        // The connect event comes first, and the test waits for state 118 before starting the
        // service.
        phone.nfc("P2P_CONNECT");
        assertTrue(phone.waitFor(() -> phone.state() == 118, 2000));
        // Starts the service with SendTest's start action and extra_from 0, after which the
        // disconnect screen must be up.
        phone.startService(SendTest.START, PKG + "extra_from", 0);
        phone.pump();
        assertNotNull(phone.activity(NfcDisConnectActivity.class));

        phone.nfc("P2P_DISCONNECT");
        phone.run(300);
        assertNull(phone.activity(NfcDisConnectActivity.class));
        // The second STOP_DISCONNECT_UI_ACTION broadcast must carry opt 1, so at least two must
        // have been sent.
        assertEquals(1, broadcasts(PKG + "STOP_DISCONNECT_UI_ACTION").get(1).getIntExtra("opt", 0));
    }

    @Test
    public void disconnectScreenClosesOnTheServicesWord() {
        phone = new Phone();
        phone.tag("text/DirectShareFile", TAG_JSON);
        phone.pump();
        NfcDisConnectActivity screen = phone.activity(NfcDisConnectActivity.class);
        // opt 0 alone must not close the screen.
        phone.app.sendBroadcast(new Intent(PKG + "STOP_DISCONNECT_UI_ACTION").putExtra("opt", 0));
        phone.pump();
        assertFalse(screen.isFinishing());

        // The word that the service sends as it stops closes both screens.
        ReceiverActivity receiver = phone.activity(ReceiverActivity.class);
        // Sent to the app's package only.
        phone.app.sendBroadcast(new Intent(PKG + "CLIENT_SERVICE_STOP").setPackage(Phone.PACKAGE));
        phone.pump();
        assertTrue(screen.isFinishing());
        assertTrue(receiver.isFinishing());
    }

    Intent popup(String mode) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        return new Intent(PKG + "DirectSharePopUp").setPackage(Phone.PACKAGE).putExtra("POPUP_MODE", mode)
                .putExtra("from_service", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void everyPopupModeShowsItsTexts() {
        phone = new Phone();
        // Each row pairs a mode with the exact text the popup records: title | message, then its
        // buttons. Of these rows, only the two countdown modes have Cancel.
        String[][] modes = {
            {"s_beam_off", "Direct Share | Direct Share is turned off. Turn it on in Settings? [OK]"},
            {"no_file_selected", "No file selected | Select a file to share first. [OK]"},
            {"failed", "Direct Share | Could not connect to the other device. [OK]"},
            {"does_not_saved", "Unable to share | This content has not been saved and cannot be shared. [OK]"},
            {"disk_full", "Not enough storage | There is not enough storage space to receive the files. [OK]"},
            {"from_cloud_file", "Unable to share | Files stored in the cloud cannot be shared. Download them first. [OK]"},
            {"from_drm_file", "Unable to share | Files protected by DRM cannot be shared. [OK]"},
            {"allshare_disconnect", "Direct Share | Screen mirroring will be disconnected to share files. It disconnects in 10 seconds. [Cancel] [OK]"},
            {"hotspot_disconnect", "Direct Share | The mobile hotspot will be turned off to share files. It turns off in 10 seconds. [Cancel] [OK]"},
            {"no_application", "Direct Share | No application can open this content. [OK]"},
        };
        for (String[] mode : modes) {
            phone.app.startActivity(popup(mode[0]));
            phone.pump();
            assertTrue(mode[0], phone.shown.contains("popup: " + mode[1]));
            // OK must close the popup before the next mode is opened.
            phone.press(AlertDialog.BUTTON_POSITIVE);
            assertNull(phone.activity(DirectSharePopUp.class));
        }
        // The settings popup hands its OK on to Settings.
        assertEquals("com.samsung.settings.SBEAM_SETTINGS", phone.otherApps.get(0).getAction());
        // An unknown mode shows nothing.
        phone.app.startActivity(popup("unknown"));
        phone.pump();
        assertNull(phone.popup());
    }

    @Test
    public void ndefPopupTakesItsModeFromThePayload() {
        phone = new Phone();
        // The payload "failed" is taken as the popup mode.
        phone.tag("text/DirectSharePopUp", "failed");
        assertShown("popup: Direct Share | Could not connect to the other device. [OK]");
    }

    @Test
    public void mirroringPopupsOkDisconnectsTheDisplay() {
        phone = new Phone();
        phone.mirroring(true);
        phone.tag("text/DirectShareFile", TAG_JSON);
        // Waits for both the popup and a state of 0 or more.
        assertTrue(phone.waitFor(() -> phone.popup() != null && phone.state() >= 0, 3000));
        assertShown("Screen mirroring will be disconnected");
        phone.press(AlertDialog.BUTTON_POSITIVE);
        // After OK the state reaches 115, and the Wi-Fi display's active state reads 0.
        assertTrue(phone.waitFor(() -> phone.state() == 115, 2000));
        assertEquals(0, phone.app.getSystemService(android.hardware.display.DisplayManager.class).getWifiDisplayStatus().getActiveDisplayState());
    }

    @Test
    public void hotspotPopupCountsDownAfterNfcDisconnectAndCancels() {
        phone = new Phone();
        phone.hotspot(true);
        phone.tag("text/DirectShareFile", TAG_JSON);
        assertTrue(phone.waitFor(() -> phone.state() == 116 && phone.popup() != null, 3000));
        // The NFC link drops while the popup is up, which lets the countdown run.
        phone.nfc("P2P_DISCONNECT");
        // Moving the main looper clock on by 1.5 seconds lets the countdown tick without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        phone.pump();
        // The count goes down from 10 (the service's own word after the disconnect may speed it up).
        assertTrue(phone.shown.toString(), phone.shown.stream().anyMatch(t -> t.matches(".*It turns off in [1-9] seconds.*")));
        // Ten more seconds run the countdown out; then the service must stop and the popup be
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(phone.serviceStops(3000));
        assertNull(phone.popup());
    }

    @Test
    public void storagePermissionGrantedStartsTheTagAgain() {
        phone = new Phone(false);
        phone.tag("text/DirectShareFile", TAG_JSON);
        assertTrue(phone.waitFor(() -> phone.state() >= 0, 3000));
        // The permission screen is gone and the receive screen is up, so the granted request led
        // to the tag being handled again.
        assertNotNull(phone.activity(ReceiverActivity.class));
        assertNull(phone.activity(PermissionsRequestActivity.class));
    }

    @Test
    public void storagePermissionDeniedCloses() {
        phone = new Phone(false);
        // With the request refused, the permission screen, the receive screen and the service must
        // all close.
        phone.grantOnRequest = false;
        phone.tag("text/DirectShareFile", TAG_JSON);
        phone.run(300);
        assertNull(phone.activity(PermissionsRequestActivity.class));
        assertNull(phone.activity(ReceiverActivity.class));
        assertNull(phone.service(Phone.SERVICE));
    }

    @Test
    public void wifiDirectIsRestoredAfterAMinute() {
        phone = new Phone();
        phone.connection(true, false);
        // Saves "1" under WifiInitState, which the restore service must clear by the end.
        DirectShareService.setSharedPreferences(phone.app, "WifiInitState", "1");
        phone.app.startService(new Intent(PKG + "DIRECT_SHARE_DISABLE_WIFI_ACTION").setPackage(Phone.PACKAGE)
                .putExtra("set_wifi_state", WifiP2pManager.WIFI_P2P_STATE_DISABLED).putExtra("set_wifi_connection", 0));
        phone.run(300);
        String name = PKG + "DirectShareDisableWifiService";
        // Within the first 300 the group has not yet been removed.
        assertFalse(PhoneWifiP2p.calls.contains("removeGroup"));

        // The minute has passed.
        ReflectionHelpers.setField(phone.service(name), "mStartTime", System.currentTimeMillis() - 60001);
        assertTrue(phone.waitFor(() -> phone.service(name) == null, 2000));
        assertTrue(PhoneWifiP2p.calls.contains("removeGroup"));
        assertTrue(ShadowLog.getLogsForTag("[SBeam]").stream().anyMatch(l -> l.msg.contains("disableP2p: errmsg")));
        // The saved state reads as cleared once the restore is done.
        assertEquals("", DirectShareService.getSharedPreferences(phone.app, "WifiInitState"));
    }

    Intent olderTag(String json) {
        // Opens the older DirectShareActivity directly, with the same NDEF shape a tag gives.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClassName(phone.app, PKG + "DirectShareActivity")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
                    new NdefMessage(new NdefRecord[] {NdefRecord.createMime("text/DirectShareFile", json.getBytes())})})
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void olderReceiveScreenRefusesAnEmptyTagAndCountsEachFileOnce() {
        phone = new Phone();
        phone.app.startActivity(olderTag("{\"mac\":\"02:00:00:00:00:02\",\"list\":[]}"));
        phone.pump();
        // An empty list closes the older screen at once.
        assertShown("DirectShareActivity closed");

        phone.app.startActivity(olderTag(TAG_JSON));
        phone.pump();
        Activity older = phone.activity(DirectShareActivity.class);
        // A pause and resume in between must not make the completion broadcast count twice.
        ReflectionHelpers.callInstanceMethod(older, "onPause");
        ReflectionHelpers.callInstanceMethod(older, "onResume");
        phone.app.sendBroadcast(new Intent(PKG + "CLIENT_DOWNLOAD_COMPLETED_ACTION").putExtra("extra_file_path", "/d/small.txt"));
        phone.pump();
        // Opened at 1/2, one completion makes the count 2/2.
        assertEquals("2/2", ((TextView) older.findViewById(R.id.txt_appshare_help_txt2)).getText().toString());
        older.finish();
        phone.pump();

        // Reopened from its notification, it has no tag's type when the scan ends.
        phone.app.startActivity(new Intent().setClassName(phone.app, PKG + "DirectShareActivity")
                .putExtra("notiFlag", "notiFlag").putExtra("complete", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.pump();
        // The scan-done broadcast supplies the type, after which the screen closes and the file
        // viewer opens.
        phone.app.sendBroadcast(new Intent(PKG + "CLIENT_MEDIA_SCANNER_ACTION").putExtra("extra_file_path", "/d/small.txt")
                .putExtra("extra_download_mimetype", "text/DirectShareFile"));
        phone.pump();
        assertNull(phone.activity(DirectShareActivity.class));
        assertEquals("com.sec.android.app.myfiles", phone.otherApps.get(phone.otherApps.size() - 1).getComponent().getPackageName());
    }

    @Test
    public void olderScreensOpenFromAnExplicitIntent() {
        phone = new Phone();
        phone.app.startActivity(olderTag(TAG_JSON));
        phone.pump();
        Activity older = phone.activity(DirectShareActivity.class);
        // On a two-file tag, the info line names small.txt and the count reads 1/2.
        assertEquals("small.txt", ((TextView) older.findViewById(R.id.txt_info)).getText().toString());
        assertEquals("1/2", ((TextView) older.findViewById(R.id.txt_appshare_help_txt2)).getText().toString());

        // Opened as if from a completed notification with the file type, this screen must launch
        // the file viewer at its own start folder.
        phone.app.startActivity(new Intent().setClassName(phone.app, PKG + "DirectShareActionGet")
                .putExtra("notiFlag", "notiFlag").putExtra("complete", true).putExtra("putMimeType", "text/DirectShareFile")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.pump();
        Intent files = phone.otherApps.get(phone.otherApps.size() - 1);
        assertEquals("com.sec.android.app.myfiles", files.getComponent().getPackageName());
        assertEquals("sdcard/SBeamShare", files.getStringExtra("START_FOLDER"));

        phone.app.startActivity(new Intent().setClassName(phone.app, PKG + "DirectShareNfcDisConnect").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.pump();
        // extra_opt 1 closes the older disconnect screen, which is recorded as
        // "DirectShareNfcDisConnect closed".
        phone.app.sendBroadcast(new Intent(PKG + "FINISH_NFC_DISCONNECT_ACTIVITY").putExtra("extra_opt", 1));
        phone.pump();
        assertShown("DirectShareNfcDisConnect closed");
    }
}
