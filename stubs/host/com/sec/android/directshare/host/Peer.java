/*
 * Stand-in for the other phone, running this app, on this machine's loopback. As the sender it
 * serves a folder's files at http://127.0.0.1:15000/<filepath> and listens for the control
 * connection on port 10022; as the receiver it connects to port 10022, sends DOWNLOAD_INFO, fetches
 * each file over HTTP and reports DOWNLOAD_STATE, DOWNLOAD_END_ONEFILE and DOWNLOAD_END. Control
 * messages are framed by the app's own DirectShareMessage. It prints each message it gets.
 */
package com.sec.android.directshare.host;

import com.sec.android.directshare.DirectShareMessage;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Peer {
    public static final String NAME = PhoneWifiP2p.PEER_NAME;

    /** Each control message received, as "NAME detail". */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /** The files that this peer serves, or fetched. */
    public final List<File> files = new ArrayList<>();
    /** How long the sender waits before it answers each file's request, as a slow link does. */
    public volatile long delayMillis = 0;

    private HttpServer http;
    private ServerSocketChannel server;
    private volatile SocketChannel channel;

    // ------------------------------------------------------------------ sender

    /** The other phone as the sender of a folder's files; the app downloads them. */
    public static Peer sender(File folder) throws IOException {
        Peer p = new Peer();
        File[] list = folder.listFiles(File::isFile);
        Arrays.sort(list);
        p.files.addAll(Arrays.asList(list));
        p.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 15000), 0);
        p.http.createContext("/", exchange -> {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            File f = new File(path);
            System.out.println("[peer] GET " + path);
            try {
                Thread.sleep(p.delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!p.files.contains(f)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, f.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
            }
            exchange.close();
        });
        p.http.start();
        p.server = ServerSocketChannel.open();
        p.server.socket().setReuseAddress(true);
        p.server.bind(new InetSocketAddress("127.0.0.1", 10022));
        Thread t = new Thread(() -> {
            try {
                p.channel = p.server.accept();
                DirectShareMessage.sendDeviceName(p.channel, NAME);
                p.read();
            } catch (IOException e) {
                System.out.println("[peer] control: " + e);
            }
        }, "peer-control");
        t.setDaemon(true);
        t.start();
        return p;
    }

    // ------------------------------------------------------------------ receiver

    /** The other phone as the receiver: it connects to the app's control server. */
    public static Peer receiver() {
        return new Peer();
    }

    /** Connects to port 10022, trying for a while as the app may still be binding it. */
    public boolean connect() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", 10022));
                Thread t = new Thread(this::read, "peer-control");
                t.setDaemon(true);
                t.start();
                return true;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        return false;
    }

    /** Tells the sender what this receiver is about to fetch. */
    public void info(List<File> shared) {
        DirectShareMessage.sendDownloadInfo(channel, shared.size(), shared.get(0).getName(), NAME);
    }

    /**
     * Fetches each file that the sender's record names into the folder, its path escaped for the
     * URL as the app's downloader does, telling the sender the progress, each file's end and the
     * end of all.
     */
    public void fetch(List<File> shared, File folder) throws IOException, URISyntaxException {
        long total = 0;
        long read = 0;
        for (File f : shared) {
            total += f.length();
        }
        for (File f : shared) {
            HttpURLConnection c = (HttpURLConnection) new URL(new URI("http", null, "127.0.0.1", 15000, f.getAbsolutePath(), null, null).toASCIIString()).openConnection();
            System.out.println("[peer] GET " + f.getAbsolutePath() + " -> " + c.getResponseCode());
            File got = new File(folder, f.getName());
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, got.toPath());
            }
            files.add(got);
            read += got.length();
            DirectShareMessage.sendDownloadState(channel, (int) (read * 100 / Math.max(1, total)));
            DirectShareMessage.sendDownloadEndOnefile(channel, got.getAbsolutePath());
        }
        DirectShareMessage.sendDownloadEnd(channel);
    }

    // ------------------------------------------------------------------ both

    /** Tells the sender how far the fetch has come. */
    public void progress(int percent) {
        DirectShareMessage.sendDownloadState(channel, percent);
    }

    /** Sends a message header alone. */
    public void header(int cmd, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(8).putInt(cmd).putInt(len);
        b.flip();
        channel.write(b);
    }

    private void read() {
        try {
            while (true) {
                ByteBuffer head = ByteBuffer.allocate(8);
                if (!fill(head)) {
                    break;
                }
                int cmd = head.getInt();
                ByteBuffer body = ByteBuffer.allocate(head.getInt());
                if (!fill(body)) {
                    break;
                }
                String m;
                switch (cmd) {
                    case 1: m = "DOWNLOAD_END"; break;
                    case 2: m = "DOWNLOAD_INFO " + body.getInt() + " " + DirectShareMessage.getString(body, 256) + " " + DirectShareMessage.getString(body, 64); break;
                    case 3: m = "DOWNLOAD_STATE " + body.getInt(); break;
                    case 4: m = "DEVICE_NAME " + DirectShareMessage.getString(body, 64); break;
                    case 5: m = "TTL"; break;
                    case 7: m = "CANCEL"; break;
                    case 9: m = "DOWNLOAD_END_ONEFILE " + DirectShareMessage.getString(body, body.limit()); break;
                    default: m = "command " + cmd; break;
                }
                messages.add(m);
                System.out.println("[peer] got " + m);
            }
        } catch (IOException e) {
            System.out.println("[peer] control: " + e);
        }
        System.out.println("[peer] control connection closed");
    }

    private boolean fill(ByteBuffer b) throws IOException {
        while (b.hasRemaining()) {
            if (channel.read(b) < 0) {
                return false;
            }
        }
        b.flip();
        return true;
    }

    public boolean got(String prefix) {
        synchronized (messages) {
            return messages.stream().anyMatch(m -> m.startsWith(prefix));
        }
    }

    public void close() throws IOException {
        if (http != null) {
            http.stop(0);
        }
        if (server != null) {
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
    }
}
