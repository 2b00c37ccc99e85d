/*
 * Unit-level checks of the pieces that transfers depend on, run against the real classes under
 * Robolectric without a Phone. Wire messages are captured over a real loopback socket pair and
 * parsed back with DirectShareMessage.getString. Tag JSON is wrapped in an NDEF intent, parsed
 * into a SessionInfo and also sent through a Parcel. A service built by Robolectric supplies the
 * inner download thread and HTTP handler; their naming, folder and serving rules are tested,
 * partly by reflection on private members. The last tests cover size text and the viewer intent
 * that Launcher builds for each content type.
 */
package com.sec.android.directshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Parcel;
import com.sec.android.directshare.utils.Launcher;
import com.sec.android.directshare.utils.NdefParser;
import com.sec.android.directshare.utils.SessionInfo;
import com.sec.android.directshare.utils.Utils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.function.Consumer;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules that transfers rest on: framing, session parsing, names and paths, sizes, viewers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Robolectric application, used as the Context for size formatting and viewer intents.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** What one DirectShareMessage send puts on the wire. */
    static ByteBuffer sent(Consumer<SocketChannel> send) throws Exception {
        // Port 0 lets the system pick a free loopback port, so no fixed port can clash.
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            try (SocketChannel out = SocketChannel.open(server.getLocalAddress()); SocketChannel in = server.accept()) {
                // The send writes on the client end, and the bytes are read from the accepted end.
                send.accept(out);
                // Closing the output makes the read below return -1 once everything sent has
                // arrived; without it the loop would block forever.
                out.shutdownOutput();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ByteBuffer b = ByteBuffer.allocate(1024);
                // Each chunk is copied out and the buffer cleared, so messages longer than 1024
                // bytes are still read whole.
                while (in.read(b) >= 0) {
                    bytes.write(b.array(), 0, b.position());
                    b.clear();
                }
                return ByteBuffer.wrap(bytes.toByteArray());
            }
        }
    }

    @Test
    public void messagesAreFramedAsCommandLengthAndBody() throws Exception {
        ByteBuffer info = sent(ch -> DirectShareMessage.sendDownloadInfo(ch, 3, "a.jpg", "Tab"));
        // A DOWNLOAD_INFO frame has an 8-byte header: command 2, then body length 324. The body is
        // a 4-byte int, a 256-byte name field and a 64-byte device field: 4 + 256 + 64 = 324, and
        // 8 + 324 = 332.
        assertEquals(332, info.limit());
        assertEquals(2, info.getInt());
        assertEquals(324, info.getInt());
        assertEquals(3, info.getInt());
        assertEquals("a.jpg", DirectShareMessage.getString(info, 256));
        // getString consumes the whole fixed field even for a short name: 8 + 4 + 256 = 268.
        assertEquals(268, info.position());
        assertEquals("Tab", DirectShareMessage.getString(info, 64));

        ByteBuffer oneFile = sent(ch -> DirectShareMessage.sendDownloadEndOnefile(ch, "a.jpg"));
        // This body is sized to the name: one byte more than the 5 bytes of "a.jpg" gives length
        // 6, and 8 + 6 = 14 in all.
        assertEquals(14, oneFile.limit());
        assertEquals(9, oneFile.getInt());
        assertEquals(6, oneFile.getInt());
        assertEquals("a.jpg", DirectShareMessage.getString(oneFile, 6));
        // The length counts bytes: two 3-byte characters make the body 11 bytes.
        ByteBuffer wide = sent(ch -> DirectShareMessage.sendDownloadEndOnefile(ch, "\uC0AC\uC9C4.jpg"));
        // Reads the length at absolute offset 4, right after the command int.
        assertEquals(11, wide.getInt(4));
        wide.position(8);
        assertEquals("\uC0AC\uC9C4.jpg", DirectShareMessage.getString(wide, 11));

        ByteBuffer state = sent(ch -> DirectShareMessage.sendDownloadState(ch, 42));
        // A state message is command 3, length 4, then the int value.
        assertArrayEquals(new int[] {3, 4, 42}, new int[] {state.getInt(), state.getInt(), state.getInt()});
        // Commands 7, 1 and 5 go out as a bare header with length 0; the third value, the bytes
        // remaining, shows nothing follows.
        assertArrayEquals(new int[] {7, 0, 0}, ints(sent(DirectShareMessage::sendCancel)));
        assertArrayEquals(new int[] {1, 0, 0}, ints(sent(DirectShareMessage::sendDownloadEnd)));
        assertArrayEquals(new int[] {5, 0, 0}, ints(sent(DirectShareMessage::sendTtl)));
    }

    static int[] ints(ByteBuffer b) {
        // Command, length, and the count of bytes left after the 8-byte header.
        return new int[] {b.getInt(), b.getInt(), b.remaining()};
    }

    @Test
    public void fixedFieldsAreCutOrPaddedAndReadBack() throws Exception {
        // 70 characters, six more than the 64-byte device-name field holds.
        String longName = "0123456789012345678901234567890123456789012345678901234567890123456789";
        ByteBuffer name = sent(ch -> DirectShareMessage.sendDeviceName(ch, longName));
        // Still 8 + 64 bytes: the field has a fixed size whatever the name's length.
        assertEquals(72, name.limit());
        assertEquals(4, name.getInt());
        assertEquals(64, name.getInt());
        // Cut to the field with no terminator.
        assertEquals(longName.substring(0, 64), DirectShareMessage.getString(name, 64));

        ByteBuffer shortName = sent(ch -> DirectShareMessage.sendDeviceName(ch, "Tab"));
        assertEquals(72, shortName.limit());
        shortName.position(8);
        assertEquals("Tab", DirectShareMessage.getString(shortName, 64));
        // The reader moves past the padding to the end of the field: 8 + 64 = 72.
        assertEquals(72, shortName.position());

        // Nothing goes out for a missing name or path.
        assertEquals(0, sent(ch -> DirectShareMessage.sendDeviceName(ch, null)).limit());
        // A null name in DOWNLOAD_INFO also sends nothing, even with a device name given.
        assertEquals(0, sent(ch -> DirectShareMessage.sendDownloadInfo(ch, 1, null, "x")).limit());
    }

    static Intent tag(String json) {
        // Wraps the JSON as the payload of one MIME record in one NDEF message, the shape
        // NdefParser reads from a discovered tag.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(new NdefRecord[] {NdefRecord.createMime("text/DirectShareFile", json.getBytes())})});
    }

    @Test
    public void tagJsonBecomesASession() {
        // The second entry has no fileLen.
        SessionInfo s = NdefParser.getSessionInfo(tag("{\"mac\":\"aa:bb\",\"mimeType\":\"text/DirectShareMusic\",\"list\":["
                + "{\"fileName\":\"a.mp3\",\"filepath\":\"/m/a.mp3\",\"fileLen\":100},"
                + "{\"fileName\":\"b.mp3\",\"filepath\":\"/m/b.mp3\"}]}"));
        assertEquals("aa:bb", s.getMacAddr());
        assertEquals("text/DirectShareMusic", s.getMimeType());
        // With two entries, the total below is 100 + (-1) = 99.
        assertEquals(2, s.getFileCount());
        assertEquals("/m/b.mp3", s.getFileInfo(1).getFilePath());
        // A missing length counts as -1.
        assertEquals(99, s.getTotalSize());
        // exist compares against the entries' filepath values.
        assertTrue(s.exist("/m/a.mp3"));
        assertFalse(s.exist("/m/c.mp3"));

        // With no "mac" key the address is null, and with an empty list no path exists.
        SessionInfo noMac = NdefParser.getSessionInfo(tag("{\"list\":[]}"));
        assertNull(noMac.getMacAddr());
        assertFalse(noMac.exist("/m/a.mp3"));
        // Unparsable JSON, and an intent with no NDEF messages, both give an empty session rather
        // than an exception.
        SessionInfo bad = NdefParser.getSessionInfo(tag("not json"));
        assertEquals(0, bad.getFileCount());
        assertEquals(0, bad.getTotalSize());
        assertEquals(0, NdefParser.getSessionInfo(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)).getFileCount());
        // For a popup tag, the raw payload text is the mode.
        assertEquals("failed", NdefParser.getPopupMode(tag("failed")));
    }

    @Test
    public void sessionSurvivesAParcel() {
        SessionInfo s = NdefParser.getSessionInfo(tag("{\"mac\":\"aa\",\"mimeType\":\"t\",\"list\":["
                + "{\"fileName\":\"a\",\"filepath\":\"/a\",\"fileLen\":7},{\"fileName\":\"b\",\"filepath\":\"/b\",\"fileLen\":5}]}"));
        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0);
        // Writing leaves the position at the end, so it must be rewound before the parcel is read
        // back.
        p.setDataPosition(0);
        SessionInfo back = SessionInfo.CREATOR.createFromParcel(p);
        assertEquals("aa", back.getMacAddr());
        assertEquals("t", back.getMimeType());
        // 7 + 5 = 12 survives the parcel.
        assertEquals(12, back.getTotalSize());
        assertEquals(2, back.getFileCount());
        assertEquals("b", back.getFileInfo(1).getFileName());
        assertEquals(5, back.getFileInfo(1).getFilelen());
        assertTrue(back.exist("/b"));
    }

    DirectShareService service() {
        // A created service, needed as the outer instance for the inner classes below.
        return Robolectric.buildService(DirectShareService.class).create().get();
    }

    @Test
    public void receivedNamesTakeTheNextFreeNumber() {
        // Only FileCheck is used, and it works on the name passed to it.
        DirectShareService.FileDownThread t = service().new FileDownThread("h", "/a.jpg", "a.jpg", 1, "t", 1);
        // FileCheck gives the next name to try: "(1)" goes before the last extension, and a number
        // already in brackets is raised by one, so 9 becomes 10.
        assertEquals("a(1).jpg", t.FileCheck("a.jpg"));
        assertEquals("a(2).jpg", t.FileCheck("a(1).jpg"));
        assertEquals("a(10).jpg", t.FileCheck("a(9).jpg"));
        // "(x)" is not a number, so a new "(1)" is added; only the last dot starts the extension,
        // so "a.b.tar" becomes "a.b(1).tar".
        assertEquals("a(x)(1).jpg", t.FileCheck("a(x).jpg"));
        assertEquals("a.b(1).tar", t.FileCheck("a.b.tar"));
    }

    @Test
    public void receivedNamesStayInsideTheirFolder() throws Exception {
        DirectShareService.FileDownThread t = service().new FileDownThread("h", "/a", "a", 1, "t", 1);
        File base = tmp.newFolder("Download");
        assertTrue(isInside(t, base, new File(base, "a.jpg")));
        assertTrue(isInside(t, base, new File(base, "TMP/a.jpg.tmp")));
        // A ".." step out of the folder is refused even though the path text begins with the base.
        assertFalse(isInside(t, base, new File(base, "../a.jpg")));
        // A sibling folder whose name merely begins with the base's name counts as outside, so a
        // plain string prefix test would not pass.
        assertFalse(isInside(t, base, new File(base.getPath() + "2", "a.jpg")));
    }

    static boolean isInside(Object thread, File base, File f) {
        // isInside is called by reflection with its declared File parameter types.
        return ReflectionHelpers.callInstanceMethod(thread, "isInside",
                ReflectionHelpers.ClassParameter.from(File.class, base), ReflectionHelpers.ClassParameter.from(File.class, f));
    }

    static int serve(DirectShareService.HttpFileHandler handler, String path) throws Exception {
        // The status starts at 200, so the code read back is whatever the handler set, or 200 if
        // it set none.
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        handler.handle(new BasicHttpRequest("GET", path), response, null);
        return response.getStatusLine().getStatusCode();
    }

    @Test
    public void servedFilesMustExistBeSharedAndStayInside() throws Exception {
        DirectShareService service = service();
        File root = tmp.newFolder("root");
        File shared = new File(root, "a.bin");
        Files.write(shared.toPath(), new byte[] {1, 2, 3});
        File other = new File(root, "b.bin");
        Files.write(other.toPath(), new byte[] {4});
        File dir = new File(root, "dir");
        dir.mkdir();
        File outside = tmp.newFolder("root2");
        Files.write(new File(outside, "x").toPath(), new byte[] {5});
        // The handler serves from root; its second argument is null here.
        DirectShareService.HttpFileHandler handler = service.new HttpFileHandler(root.getPath(), null);

        assertEquals(200, serve(handler, "/a.bin"));
        assertEquals(404, serve(handler, "/missing.bin"));
        // A ".." path into the sibling folder root2 is answered 404, the same as a missing file.
        assertEquals(404, serve(handler, "/../" + root.getName() + "2/x"));
        // A directory inside the root is refused with 403.
        assertEquals(403, serve(handler, "/dir"));
        // Once a send's record is known, only the files it names are served.
        SessionInfo session = NdefParser.getSessionInfo(tag("{\"mac\":\"m\",\"list\":[{\"fileName\":\"a.bin\",\"filepath\":\""
                + shared.getPath() + "\",\"fileLen\":3}]}"));
        // Setting the service's sender session by reflection turns on the listed-files rule.
        ReflectionHelpers.setField(service, "mSessionInfoForSender", session);
        assertEquals(200, serve(handler, "/a.bin"));
        // b.bin exists but is not in the session, so it is now 404.
        assertEquals(404, serve(handler, "/b.bin"));
    }

    @Test
    public void fileSizesAreShownInTheirUnit() {
        // Sizes up to 1024 bytes show as a bare number with no unit.
        assertEquals("500", Utils.getFileSizeFormat(app, 500));
        assertEquals("1024", Utils.getFileSizeFormat(app, 1024));
        // 1536 / 1024 = 1.5 shows with two decimals, while 2048 / 1024 = 2 drops them.
        assertEquals("1.50KB", Utils.getFileSizeFormat(app, 1536));
        assertEquals("2KB", Utils.getFileSizeFormat(app, 2048));
        // 1310720 / 1048576 = 1.25MB, but exactly 1048576 stays in KB as 1,024KB with a grouping
        // comma, so a unit is used only above its base size.
        assertEquals("1.25MB", Utils.getFileSizeFormat(app, 1310720));
        assertEquals("1,024KB", Utils.getFileSizeFormat(app, 1048576));
        assertEquals("3GB", Utils.getFileSizeFormat(app, 3L * 1073741824));
        // 2147483647 / 1073741824 is just under 2 and shows as 1.99GB, so the digits are cut
        // rather than rounded.
        assertEquals("1.99GB", Utils.getFileSizeFormat(app, 2147483647L));
    }

    Intent view(String type, String path) {
        // Builds the viewer intent for a content type and a received name, with the same media URI
        // each time.
        return new Launcher(app, type, Uri.parse("content://media/external/file/media/1"), path).build();
    }

    @Test
    public void eachContentTypeHasItsViewer() {
        assertEquals("image/*", view("text/DirectShareGallery", "a.jpg").getType());
        assertEquals("com.sec.android.gallery3d", view("text/DirectShareGallery", "a.jpg").getPackage());
        assertEquals("video/*", view("text/DirectShareVideos", "a.mp4").getType());
        assertEquals("audio/*", view("text/DirectShareMusic", "a.mp3").getType());
        assertEquals("com.samsung.android.app.memo", view("text/DirectShareKMemo", "a.memo").getPackage());
        assertEquals("application/snb", view("text/DirectShareSNote", "a.snb").getType());
        // A .spd name gets a different type from the .snb one under the same content type.
        assertEquals("application/spd",
                new Launcher(app, "text/DirectShareSNote", Uri.fromFile(new File("/n/a.spd")), "a.spd").build().getType());
        Intent files = view("text/DirectShareFile", "a.bin");
        assertEquals("com.sec.android.app.myfiles", files.getComponent().getPackageName());
        // The file viewer opens at the Downloads folder through its START_FOLDER extra.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, files.getStringExtra("START_FOLDER"));
        Intent office = view("text/DirectSharePolarisViewer", "doc.hwp");
        assertEquals("application/hwp", office.getType());
        // Office types open the received file by its path under Downloads, not by the given
        // content URI.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/doc.hwp").getPath(),
                office.getData().getPath());
        // An unknown content type gives no intent, so callers must handle null.
        assertNull(view("text/Unknown", "a"));
    }

    @Test
    public void officeFilesOutsideDownloadsAreNotOpened() {
        // A path that leaves Downloads gives no intent, whether by ".." or into a sibling folder
        // whose name begins with Downloads' own.
        assertNull(view("text/DirectSharePolarisEditor", "../secret.doc"));
        assertNull(view("text/DirectSharePolarisEditor", "../Download2/a.doc"));
        // A ".." that still ends inside Downloads after normalising is allowed.
        assertEquals(Intent.ACTION_VIEW, view("text/DirectSharePolarisEditor", "sub/../a.doc").getAction());
    }
}
