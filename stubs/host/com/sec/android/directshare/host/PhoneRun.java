/*
 * The app started in its host as a phone starts it, with the user's input (the README names the
 * command): -Dphone.receive=<folder> [-Dphone.type=text/DirectShare...] receives the folder's files
 * from the peer after a tag's NFC touch; -Dphone.send=<folder> sends them as a sharing app asks.
 */
package com.sec.android.directshare.host;

import android.os.Environment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneWifi.class, PhoneDisplay.class, PhoneWifiP2p.class})
public class PhoneRun {
    @Test
    public void run() throws Exception {
        // Robolectric reports each broadcast's receivers on standard error; only the app's part is shown.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new FilterOutputStream(err) {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                line.write(b);
                if (b == '\n') {
                    if (!line.toString().startsWith("Intent = ")) {
                        err.print(line);
                    }
                    line.reset();
                }
            }
        }, true));
        String receive = System.getProperty("phone.receive");
        String send = System.getProperty("phone.send");
        if (receive != null) {
            receive(new File(receive), System.getProperty("phone.type", "text/DirectShareFile"));
        }
        if (send != null) {
            send(new File(send));
        }
    }

    private static void receive(File folder, String type) throws Exception {
        Phone phone = new Phone();
        Peer peer = Peer.sender(folder);
        try {
            phone.receive(type, Phone.json(PhoneWifiP2p.peerMac, type, peer.files));
            phone.serviceStops(60000);
            phone.run(300);
        } finally {
            peer.close();
        }
        File[] got = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).listFiles(File::isFile);
        Arrays.sort(got);
        for (File f : got) {
            System.out.println("[received] " + f.getAbsolutePath() + " " + f.length() + " bytes" + same(f, new File(folder, f.getName())));
        }
    }

    private static void send(File folder) throws Exception {
        Phone phone = new Phone();
        Peer peer = Peer.receiver();
        List<File> shared = Arrays.asList(folder.listFiles(File::isFile));
        File saved = Files.createTempDirectory("peer").toFile();
        try {
            if (phone.send(Phone.json(Phone.MAC, "text/DirectShareFile", shared)) && peer.connect()) {
                Thread fetch = new Thread(() -> {
                    try {
                        peer.info(shared);
                        peer.fetch(shared, saved);
                    } catch (Exception e) {
                        System.out.println("[peer] " + e);
                    }
                });
                fetch.start();
                phone.serviceStops(60000);
                phone.run(300);
            }
        } finally {
            peer.close();
        }
        for (File f : peer.files) {
            System.out.println("[peer received] " + f.getAbsolutePath() + " " + f.length() + " bytes" + same(f, new File(folder, f.getName())));
        }
    }

    private static String same(File got, File sent) throws Exception {
        return sent.isFile() && Arrays.equals(Files.readAllBytes(got.toPath()), Files.readAllBytes(sent.toPath()))
                ? ", the same bytes as " + sent : ", differs from " + sent;
    }
}
