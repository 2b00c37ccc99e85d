/*
 * Drives receives into chosen service states and checks how each one ends: the code in the
 * DOWNLOAD_ERROR_ACTION broadcast, the toast, the closed receive screen and the service stop.
 * Timeouts are forced without real waiting by moving one of the service's time fields back through
 * reflection. receiveUntil plays the Wi-Fi Direct and NFC events in the order the service waits
 * for them. A few tests instead check refusals, a switch to sending, and popup answers.
 */
package com.sec.android.directshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import com.sec.android.directshare.host.Phone;
import com.sec.android.directshare.host.PhoneWifiP2p;
import com.sec.android.directshare.ui.ReceiverActivity;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The service's state changes on Wi-Fi Direct and NFC events, its error codes, and popup results. */
public class ServiceRulesTest extends PhoneTest {

    /**
     * Collects the errorcode extra of every DOWNLOAD_ERROR_ACTION broadcast so far, in order; a
     * broadcast without that extra counts as 0.
     */
    List<Integer> errors() {
        List<Integer> out = new java.util.ArrayList<>();
        for (Intent i : broadcasts(PKG + "DOWNLOAD_ERROR_ACTION")) {
            out.add(i.getIntExtra("errorcode", 0));
        }
        return out;
    }

    /** A receive brought to the given state, with the peer's files served. */
    void receiveUntil(int state, String json) {
        // The states run 100 after the tag, 112 after a not-connected report, 101 after NFC
        // P2P_DISCONNECT, and 104 after the peers change. The asked state is then expected after
        // connecting as a client. Each stop returns early; a state off this path must follow the
        // client connection, or the last assert fails.
        phone.tag("text/DirectShareFile", json);
        assertTrue(phone.waitFor(() -> phone.state() == 100, 5000));
        phone.connection(false, false);
        assertTrue(phone.waitFor(() -> phone.state() == 112, 5000));
        if (state == 112) {
            return;
        }
        phone.nfc("P2P_DISCONNECT");
        assertTrue(phone.waitFor(() -> phone.state() == 101, 5000));
        if (state == 101) {
            return;
        }
        phone.peersChanged();
        assertTrue(phone.waitFor(() -> phone.state() == 104, 5000));
        if (state == 104) {
            return;
        }
        phone.connection(true, false);
        assertTrue(phone.waitFor(() -> phone.state() == state, 5000));
    }

    void assertReceiveFailed(int code) {
        assertTrue(phone.serviceStops(5000));
        phone.run(100);
        // The list is passed as the assertion message, so a failure shows the codes that did
        // arrive.
        assertTrue(errors().toString(), errors().contains(code));
        assertShown("toast: Receiving failed.");
        assertNull(phone.activity(ReceiverActivity.class));
    }

    /**
     * Runs the phone briefly, then sets the service's time field to now minus millis, so the
     * service sees that much time as already gone. Each test uses one millisecond over a round
     * figure, as 5001 over 5000.
     */
    void expire(String field, long millis) {
        phone.run(200);
        ReflectionHelpers.setField(phone.service(Phone.SERVICE), field, System.currentTimeMillis() - millis);
    }

    @Test
    public void controlConnectionNeverMadeIs201() throws Exception {
        phone = new Phone();
        receiveUntil(109, ScreensTest.TAG_JSON);
        expire("mStateTime", 5001);
        assertReceiveFailed(201);
    }

    @Test
    public void peerDiscoveryTimeoutIs202() throws Exception {
        phone = new Phone();
        receiveUntil(101, ScreensTest.TAG_JSON);
        expire("mDiscoverPeersTime", 20001);
        assertReceiveFailed(202);
    }

    @Test
    public void failedPeerWhileConnectingIs203() throws Exception {
        phone = new Phone();
        receiveUntil(104, ScreensTest.TAG_JSON);
        // Sets the status that the stub Wi-Fi Direct reports for the peer; the next peers-changed
        // event carries it.
        PhoneWifiP2p.peerStatus = WifiP2pDevice.FAILED;
        phone.peersChanged();
        assertReceiveFailed(203);
        // The harness logs each Wi-Fi Direct call by its method name.
        assertTrue(PhoneWifiP2p.calls.contains("cancelConnect"));
    }

    @Test
    public void noConnectionWithinAMinuteIs204() throws Exception {
        phone = new Phone();
        receiveUntil(112, ScreensTest.TAG_JSON);
        expire("mStartTime", 60001);
        // Only the stop and the error code are checked here, not the toast or the screen.
        assertTrue(phone.serviceStops(5000));
        assertTrue(errors().contains(204));
    }

    @Test
    public void aDownloadRightAfterAStartIsTheSameTouch() throws Exception {
        phone = new Phone();
        // The NFC send-complete broadcast comes straight before the tag, with no step between
        // them.
        phone.nfc("P2P_SEND_COMPLETE");
        phone.tag("text/DirectShareFile", ScreensTest.TAG_JSON);
        assertTrue(phone.serviceStops(3000));
        assertTrue(errors().contains(204));
    }

    @Test
    public void theOnlyFileFailingIs205() throws Exception {
        phone = new Phone();
        List<File> sent = files("a.bin", 100);
        // The returned record is dropped; the call is made only so the peer serves a.bin from that
        // folder.
        peerSends("text/DirectShareFile", sent);
        // The record names a file that the peer does not serve.
        receiveUntil(105, Phone.json(PhoneWifiP2p.peerMac, "text/DirectShareFile", List.of(new File(sent.get(0).getParentFile(), "gone.bin"))));
        assertReceiveFailed(205);
    }

    @Test
    public void aTagAgainWhileDownloadingIsRefusedAndTheDownloadGoesOn() throws Exception {
        phone = new Phone();
        List<File> sent = files("a.bin", 100);
        String json = peerSends("text/DirectShareFile", sent);
        // The peer waits a second before answering each file request, so the download is still
        // running when the second tag arrives.
        peer.delayMillis = 1000;
        receiveUntil(105, json);
        phone.tag("text/DirectShareFile", json);
        phone.run(200);
        assertShown("toast: Direct Share is already in use.");
        assertTrue(phone.serviceStops(10000));
        // The first download still completes into the downloads folder.
        assertTrue(new File(ReceiveTest.downloads(), "a.bin").exists());
    }

    @Test
    public void connectedAsGroupOwnerWhileDiscoveringTurnsToSending() throws Exception {
        phone = new Phone();
        receiveUntil(101, ScreensTest.TAG_JSON);
        // While discovering in 101, the link comes up with this phone as the group owner.
        phone.connection(true, true);
        assertTrue(phone.waitFor(() -> phone.state() == 108, 2000));
        assertTrue(errors().contains(204));
        assertEquals(1, (int) ReflectionHelpers.getField(phone.service(Phone.SERVICE), "mAction"));
    }

    @Test
    public void nfcDisconnectInTheWaitStateStopsTheService() {
        phone = new Phone();
        // P2P_CONNECT arrives with no service running and brings it to the wait state 118.
        phone.nfc("P2P_CONNECT");
        assertTrue(phone.waitFor(() -> phone.state() == 118, 2000));
        phone.nfc("P2P_DISCONNECT");
        assertTrue(phone.serviceStops(3000));
    }

    @Test
    public void hotspotPopupCancelStopsTheReceive() {
        phone = new Phone();
        // The hotspot is on before the touch, so the receive stops at 116 with a popup showing.
        phone.hotspot(true);
        phone.tag("text/DirectShareFile", ScreensTest.TAG_JSON);
        assertTrue(phone.waitFor(() -> phone.state() == 116 && phone.popup() != null, 3000));
        phone.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(phone.serviceStops(3000));
    }

    @Test
    public void popupNotFromTheServiceAnswersItsCaller() {
        phone = new Phone();
        // Starts the popup activity from an outside intent in hotspot_disconnect mode, not from
        // the service.
        phone.app.startActivity(new Intent(PKG + "DirectSharePopUp").setPackage(Phone.PACKAGE)
                .putExtra("POPUP_MODE", "hotspot_disconnect").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.pump();
        Activity popup = phone.activity(DirectSharePopUp.class);
        phone.press(AlertDialog.BUTTON_POSITIVE);
        // The positive answer goes back to the caller as result code 200, and no service is
        // started.
        assertEquals(200, shadowOf(popup).getResultCode());
        assertNull(phone.service(Phone.SERVICE));
    }
}
