/*
 * Drives the app as the sending phone under the Robolectric phone harness, with a loopback peer as
 * the receiver. Each test checks one outcome: the files served, a refused start, a cancel, or the
 * notifications. Most tests first call sendUntilPeerConnects, which fills the inherited phone and
 * peer fields and leaves the service in state 103. The tests then read the service state, screens,
 * toasts and notifications through the phone, and what the app sent through the peer's message
 * list.
 */
package com.sec.android.directshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.sec.android.directshare.host.Peer;
import com.sec.android.directshare.host.Phone;
import com.sec.android.directshare.ui.ReceiverActivity;
import com.sec.android.directshare.ui.SenderActivity;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

/** Sending, cancelling, and reopening a transfer from its notification. */
public class SendTest extends PhoneTest {
    /**
     * The action that Phone.send also uses when a sharing app begins a send.
     */
    static final String START = PKG + "DIRECT_SHARE_START_ACTION";

    /** A send up to the peer's control connection, which leaves the service in state 103. */
    List<File> sendUntilPeerConnects() throws Exception {
        phone = new Phone();
        // Two files of 90000 and 700 bytes, so the send has more than one file to count, as the
        // "(and 1 more)" text later shows.
        List<File> shared = files("photo.jpg", 90000, "memo.txt", 700);
        assertTrue(phone.send(Phone.json(Phone.MAC, "text/DirectShareFile", shared)));
        peer = Peer.receiver();
        assertTrue(peer.connect());
        // Phone.send returns once the service reaches 108; the peer's connect to port 10022 is
        // what moves it on to 103.
        assertTrue(phone.waitFor(() -> phone.state() == 103, 5000));
        return shared;
    }

    @Test
    public void sendsTheFilesThatThePeerFetches() throws Exception {
        List<File> shared = sendUntilPeerConnects();
        File got = tmp.newFolder();
        // Only the files of the NFC record are served.
        File other = new File(shared.get(0).getParentFile(), "private.txt");
        Files.write(other.toPath(), new byte[] {1});
        // The request uses the file's absolute path, the same form Peer.fetch uses for shared
        // files, so the 404 comes from the file being absent from the record.
        assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:15000" + other.getPath()).openConnection()).getResponseCode());
        // DOWNLOAD_INFO goes first, then each file with its progress and end messages, then
        // DOWNLOAD_END; the service is expected to stop after the last of these.
        peer.info(shared);
        peer.fetch(shared, got);
        assertTrue(phone.serviceStops(10000));

        for (File f : shared) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(got, f.getName()).toPath()));
        }
        // The app introduced itself with the name from the harness's sticky this-device broadcast.
        assertTrue(peer.got("DEVICE_NAME This phone"));
        Notification sent = notification(121208);
        assertEquals("File sent", sent.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The peer's name reached the app in the DOWNLOAD_INFO message that peer.info sent.
        assertEquals("To Peer phone", sent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(phone.activity(SenderActivity.class));
    }

    @Test
    public void refusesDuringACall() throws Exception {
        phone = new Phone();
        // The call is already in progress before the start, so the refusal is decided when the
        // start arrives.
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.startService(START, PKG + "extra_from", 0);
        phone.run(200);
        assertShown("toast: Files cannot be shared during a call.");
        assertNull(phone.activity(SenderActivity.class));
        // Null means the harness destroyed the service after it stopped itself.
        assertNull(phone.service(Phone.SERVICE));
    }

    @Test
    public void refusesASecondStartWhileBusy() throws Exception {
        phone = new Phone();
        phone.startService(START, PKG + "extra_from", 0);
        assertTrue(phone.waitFor(() -> phone.state() == 100, 5000));
        // A second start with the same action while the first is still waiting in state 100.
        phone.startService(START, PKG + "extra_from", 0);
        phone.run(200);
        assertShown("toast: Direct Share is already in use.");
        assertEquals(100, phone.state());
    }

    @Test
    public void aLengthLongerThanAnyMessageEndsTheSend() throws Exception {
        sendUntilPeerConnects();
        // Command 3 is DOWNLOAD_STATE in Peer.read's numbering; the header claims a body of
        // 2147483647 bytes, and none follows.
        peer.header(3, Integer.MAX_VALUE);
        assertTrue(phone.serviceStops(5000));
    }

    @Test
    public void cancelButtonTellsThePeer() throws Exception {
        sendUntilPeerConnects();
        phone.activity(SenderActivity.class).findViewById(R.id.btn_cancel).performClick();
        // CANCEL is command 7 on the control connection.
        assertTrue(phone.waitFor(() -> peer.got("CANCEL"), 5000));
        assertTrue(phone.serviceStops(5000));
    }

    @Test
    public void notificationCancelStopsAReceiveAndClosesItsScreen() throws Exception {
        phone = new Phone();
        // The inherited peerSends serves the files and gives their record; the tag starts a
        // receive.
        phone.tag("text/DirectShareFile", peerSends("text/DirectShareFile", files("a.bin", 100)));
        assertTrue(phone.waitFor(() -> phone.state() == 100, 5000));
        phone.connection(false, false);
        // The receive is left waiting in 112, before any Wi-Fi Direct link exists.
        assertTrue(phone.waitFor(() -> phone.state() == 112, 5000));

        notification(842376).actions[0].actionIntent.send();
        assertTrue(phone.serviceStops(5000));
        // One more pump lets the harness destroy ReceiverActivity once it is finishing.
        phone.run(100);
        assertNull(phone.activity(ReceiverActivity.class));
    }

    @Test
    public void uploadNotificationRestoresTheSendScreen() throws Exception {
        List<File> shared = sendUntilPeerConnects();
        peer.info(shared);
        // Reports 40 percent to the app as a single DOWNLOAD_STATE message.
        peer.progress(40);
        // The harness records a screen as its visible texts joined by " | "; this waits until the
        // sender screen shows the progress.
        assertTrue(phone.waitFor(() -> phone.shown.contains("SenderActivity: Sending files. | photo.jpg | (and 1 more) | 40% | Cancel | Direct Share"), 5000));
        phone.activity(SenderActivity.class).finish();
        // A pump destroys a finishing activity and drops it from the harness's list.
        phone.run(100);
        assertNull(phone.activity(SenderActivity.class));

        // Fires the content intent of the upload notification, id 842375.
        notification(842375).contentIntent.send();
        assertTrue(phone.waitFor(() -> phone.activity(SenderActivity.class) != null, 2000));
        // Gives the reopened screen time to fill in the transfer state before its views are read.
        phone.run(200);
        SenderActivity reopened = phone.activity(SenderActivity.class);
        assertEquals("photo.jpg", ((TextView) reopened.findViewById(R.id.txt_info)).getText().toString());
        assertEquals("(and 1 more)", ((TextView) reopened.findViewById(R.id.txt_more)).getText().toString());
        assertEquals("40%", ((TextView) reopened.findViewById(R.id.txt_percent)).getText().toString());
    }
}
