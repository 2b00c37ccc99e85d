/*
 * Drives the receive path end to end. A Peer serves files, and the tag JSON it yields is fed to
 * the phone. The tests then check the bytes in Downloads, the notification, the messages the peer
 * got and the viewer that opens. Other tests set a condition before the tag: low storage, a call,
 * a device-policy provider, an active hotspot, a missing MAC or an empty list. For each, they
 * check that the receive screen and service are not left running, or that the transfer waits until
 * the condition clears.
 */
package com.sec.android.directshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import com.sec.android.directshare.host.MediaProvider;
import com.sec.android.directshare.host.Phone;
import com.sec.android.directshare.ui.ReceiverActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Receiving files from an NFC tag, and opening what was received. */
public class ReceiveTest extends PhoneTest {

    /**
     * Where received files are expected to land: the Downloads folder under external storage.
     */
    static File downloads() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void receivesTheTagsFilesIntoDownloads() throws Exception {
        phone = new Phone();
        // A 70000-byte and a 1234-byte file, so the transfer covers two files of different sizes.
        List<File> sent = files("report.bin", 70000, "note.txt", 1234);
        assertTrue(phone.receive("text/DirectShareFile", peerSends("text/DirectShareFile", sent)));
        // The service stopping within 20000 is the sign that the transfer has ended, and the
        // checks below rely on it.
        assertTrue(phone.serviceStops(20000));

        for (File f : sent) {
            // Each sent file must match its namesake in Downloads byte for byte.
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(downloads(), f.getName()).toPath()));
        }
        // The received notification is looked up by id 121207, the same id every receive test
        // reads.
        Notification received = notification(121207);
        assertEquals("File received", received.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("From Peer phone", received.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The peer must have logged a DOWNLOAD_INFO message whose text begins with "2 ", and a
        // DOWNLOAD_END message.
        assertTrue(peer.got("DOWNLOAD_INFO 2 "));
        assertTrue(peer.messages.contains("DOWNLOAD_END"));
        // The viewer for received files is opened, and the receive screen closes.
        assertEquals("com.sec.android.app.myfiles", phone.otherApps.get(phone.otherApps.size() - 1).getComponent().getPackageName());
        assertNull(phone.activity(ReceiverActivity.class));
    }

    @Test
    public void receivedNotificationOpensTheViewer() throws Exception {
        phone = new Phone();
        String json = peerSends("text/DirectShareGallery", files("a.jpg", 5000, "b.jpg", 3000));
        assertTrue(phone.receive("text/DirectShareGallery", json));
        assertTrue(phone.serviceStops(20000));
        // Cleared so that index 0 below is the app the notification opens, not the viewer opened
        // when the transfer ended.
        phone.otherApps.clear();

        notification(121207).contentIntent.send();
        // pump runs the queued main-thread work, so the pending intent's activity actually starts.
        phone.pump();

        Intent view = phone.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("com.sec.android.gallery3d", view.getPackage());
        // Gallery content opens through a media store image URI rather than a file path.
        assertTrue(view.getData().toString().startsWith("content://media/external/images/media/"));
    }

    @Test
    public void withNoViewerItShowsTheNoApplicationPopup() throws Exception {
        phone = new Phone();
        // With no other apps installed, nothing can view the received song, so the app must show
        // its popup instead.
        phone.otherAppsInstalled(false);
        String json = peerSends("text/DirectShareMusic", files("song.mp3", 4000));
        assertTrue(phone.receive("text/DirectShareMusic", json));
        // Waits for the popup rather than for the service to stop, since here the transfer's end
        // shows a dialog.
        assertTrue(phone.waitFor(() -> phone.popup() != null, 20000));
        assertShown("No application can open this content.");
    }

    @Test
    public void refusesWhenStorageIsShort() throws Exception {
        phone = new Phone();
        // 1000 bytes free against a 50000-byte file, so the app must refuse before it starts the
        // service.
        phone.freeStorage(1000);
        phone.tag("text/DirectShareFile", peerSends("text/DirectShareFile", files("big.bin", 50000)));
        // tag only delivers the intent; run gives the app time to react before the checks.
        phone.run(200);
        assertShown("Not enough storage | There is not enough storage space to receive the files.");
        assertNull(phone.service(Phone.SERVICE));
    }

    @Test
    public void refusesDuringACall() throws Exception {
        phone = new Phone();
        // A call in progress, set through Robolectric's telephony shadow.
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.tag("text/DirectShareFile", peerSends("text/DirectShareFile", files("a.bin", 10)));
        phone.run(200);
        assertShown("toast: Files cannot be shared during a call.");
        assertNull(phone.activity(ReceiverActivity.class));
        assertNull(phone.service(Phone.SERVICE));
    }

    @Test
    public void aTagWithoutMacStartsNoDownload() throws Exception {
        phone = new Phone();
        // The JSON has a list but no "mac" key, so there is no peer to connect to.
        phone.tag("text/DirectShareFile", "{\"mimeType\":\"text/DirectShareFile\",\"list\":[{\"fileName\":\"a\",\"filepath\":\"/a\",\"fileLen\":1}]}");
        phone.run(300);
        // The service is left running, but in state 0 and with its mManager field never set.
        assertEquals(0, phone.state());
        assertNull(ReflectionHelpers.getField(phone.service(Phone.SERVICE), "mManager"));
    }

    @Test
    public void aTagThatNamesNoFileClosesTheScreen() throws Exception {
        phone = new Phone();
        // A MAC but an empty list: the screen must close and no service be left running.
        phone.tag("text/DirectShareFile", "{\"mac\":\"02:00:00:00:00:02\",\"mimeType\":\"text/DirectShareFile\",\"list\":[]}");
        phone.run(300);
        assertNull(phone.activity(ReceiverActivity.class));
        assertNull(phone.service(Phone.SERVICE));
    }

    /** The device policy provider as a managed phone has it, refusing Wi-Fi. */
    public static class PolicyProvider extends MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {selection});
            c.addRow(new Object[] {"false"});
            return c;
        }
    }

    @Test
    public void refusesWhenDevicePolicyForbidsWifi() throws Exception {
        phone = new Phone();
        // Registered under the authority the app queries for its policy, so the refusal below
        // comes from this provider.
        Robolectric.setupContentProvider(PolicyProvider.class, "com.sec.knox.provider");
        phone.tag("text/DirectShareFile", peerSends("text/DirectShareFile", files("a.bin", 10)));
        phone.run(200);
        assertShown("toast: Security policy does not allow Wi-Fi.");
        assertNull(phone.activity(ReceiverActivity.class));
        assertNull(phone.service(Phone.SERVICE));
    }

    @Test
    public void withTheHotspotOnItWaitsForThePopupAndTheHotspotToGoOff() throws Exception {
        phone = new Phone();
        phone.hotspot(true);
        List<File> sent = files("a.bin", 2000);
        phone.tag("text/DirectShareFile", peerSends("text/DirectShareFile", sent));
        // With the hotspot on, the tag leads to a popup and state 116 instead of a transfer.
        assertTrue(phone.waitFor(() -> phone.popup() != null, 5000));
        assertEquals(116, phone.state());
        assertShown("The mobile hotspot will be turned off to share files. It turns off in 10 seconds.");

        // After OK the state moves to 117, and run(300) shows it stays there as long as the
        // hotspot is on.
        phone.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.waitFor(() -> phone.state() == 117, 5000));
        phone.run(300);
        assertEquals(117, phone.state());
        // Only once the hotspot is off can the phone link as a client and finish the transfer.
        phone.hotspot(false);
        assertTrue(phone.linkAsClient());
        assertTrue(phone.serviceStops(20000));
        assertArrayEquals(Files.readAllBytes(sent.get(0).toPath()), Files.readAllBytes(new File(downloads(), "a.bin").toPath()));
    }
}
