/*
 * Shared base for the app-level tests. Each test builds a Phone, which runs the app under
 * Robolectric with the Wi-Fi, display and Wi-Fi Direct shadows listed below. When a test needs a
 * sender, it also builds a Peer that serves files over loopback. Helpers make random files and
 * turn them into the tag JSON the app reads. Other helpers read back what the app did: the
 * notifications it posted, the broadcasts it sent and the texts it showed. The phone and peer are
 * kept in fields so the @After step can stop both, however a test ends.
 */
package com.sec.android.directshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.sec.android.directshare.host.Peer;
import com.sec.android.directshare.host.Phone;
import com.sec.android.directshare.host.PhoneDisplay;
import com.sec.android.directshare.host.PhoneWifi;
import com.sec.android.directshare.host.PhoneWifiP2p;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tests that run the app on the phone stand-in, with the other phone on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneWifi.class, PhoneDisplay.class, PhoneWifiP2p.class})
public abstract class PhoneTest {
    // Prefix for the app's intent actions and extras; tests append a bare name, as in PKG +
    // "STOP_DISCONNECT_UI_ACTION".
    static final String PKG = "com.sec.android.directshare.";

    // Each test gets fresh folders that JUnit deletes afterwards, so generated files never carry
    // over from one test to another.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Phone phone;
    Peer peer;

    // Either field may still be null when a test fails early or never needs a peer, hence the
    // checks; the phone is stopped before the peer is closed.
    @After
    public void shutDown() throws IOException {
        if (phone != null) {
            phone.shutDown();
        }
        if (peer != null) {
            peer.close();
        }
    }

    /** Files of the given names and sizes, of random bytes. */
    List<File> files(Object... nameAndSize) throws IOException {
        // Arguments alternate name and size: files("a.bin", 10, "b.txt", 5) writes a 10-byte and a
        // 5-byte file. A size that is not an Integer, or a name with no size, throws. Every call
        // writes into a new folder, so names can repeat across calls.
        File dir = tmp.newFolder();
        List<File> out = new ArrayList<>();
        for (int i = 0; i < nameAndSize.length; i += 2) {
            byte[] data = new byte[(Integer) nameAndSize[i + 1]];
            // Seeding with the pair's index (0, 2, 4, ...) gives each file the same bytes on every
            // run, so a failure repeats.
            new Random(i).nextBytes(data);
            File f = new File(dir, (String) nameAndSize[i]);
            Files.write(f.toPath(), data);
            out.add(f);
        }
        return out;
    }

    /** The other phone sends these files; returns the tag's JSON. */
    String peerSends(String type, List<File> files) throws IOException {
        // The peer serves the folder of the first file, which covers all of them because files()
        // puts one call's files in one folder; storing the peer lets shutDown close it.
        peer = Peer.sender(files.get(0).getParentFile());
        // The JSON carries the MAC held by the Wi-Fi Direct shadow, so the app connects back to
        // this peer.
        return Phone.json(PhoneWifiP2p.peerMac, type, peer.files);
    }

    Notification notification(int id) {
        // Reads what the app posted under this id from Robolectric's notification manager shadow;
        // the result is null if nothing was posted.
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        // Keeps the order in which the app sent the intents, so a test can pick, for example, the
        // second broadcast of an action.
        for (Intent i : shadowOf(phone.app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    void assertShown(String text) {
        // A substring match against every recorded text; on failure the message lists them all.
        assertTrue(text + " not in " + phone.shown, phone.shown.stream().anyMatch(s -> s.contains(text)));
    }
}
