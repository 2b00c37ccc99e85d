/*
 * Stand-in for the phone around the app, under Robolectric, which lacks these parts of a phone:
 * it starts the services and activities that the app's intents resolve to through the manifest
 * and destroys a service that stopped itself, grants storage as a user would, reports free
 * storage, the hotspot and the screen-mirroring state, and plays the NFC stack and the Wi-Fi
 * Direct framework: their broadcasts go out in the order that the app waits for them. It prints
 * what the app shows: screen texts, toasts, notifications and popups.
 */
package com.sec.android.directshare.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    public static final String PACKAGE = "com.sec.android.directshare";
    public static final String SERVICE = PACKAGE + ".DirectShareService";
    public static final String MAC = "02:00:00:00:00:01";
    public static final String NAME = "This phone";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> otherApps = new ArrayList<>();
    public final List<String> shown = new ArrayList<>();
    /** What the user answers when the storage permission is asked for. */
    public boolean grantOnRequest = true;

    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Object, String> printed = new HashMap<>();
    private final List<Object> answered = new ArrayList<>();
    private int toasts = 0;
    private int startId = 0;

    public Phone() {
        this(true);
    }

    /** A phone whose user has or has not granted storage already. */
    public Phone(boolean storageGranted) {
        // A new process: the app's static state starts over, as the classes are loaded once here.
        ReflectionHelpers.setStaticField(load(SERVICE, Service.class), "mNfcState", 0);
        ReflectionHelpers.setStaticField(load(PACKAGE + ".ui.ReceiverActivity", Activity.class), "mServiceStartCheck", true);
        ReflectionHelpers.setStaticField(load(PACKAGE + ".ui.ReceiverActivity", Activity.class), "mDownloadState", -1);
        ReflectionHelpers.setStaticField(load(PACKAGE + ".ui.SenderActivity", Activity.class), "mUploadState", -1);
        PhoneWifiP2p.calls.clear();
        PhoneWifiP2p.peerStatus = WifiP2pDevice.AVAILABLE;
        ShadowApplication shadow = shadowOf(app);
        if (storageGranted) {
            shadow.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        PhoneWifi.apState = 11;
        PhoneDisplay.activeDisplayState = 0;
        // The framework's own sticky broadcasts: Wi-Fi Direct is on, and this phone's name.
        Intent state = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        state.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        app.sendStickyBroadcast(state);
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceName = NAME;
        self.deviceAddress = MAC;
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
    }

    /** Free storage in bytes, as StatFs reports it. */
    public void freeStorage(long bytes) {
        int blocks = (int) Math.min(Integer.MAX_VALUE, bytes / 4096);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1, blocks, blocks);
    }

    /** The mobile hotspot as the user has set it. */
    public void hotspot(boolean on) {
        PhoneWifi.apState = on ? 13 : 11;
        System.out.println("[phone] mobile hotspot " + (on ? "on" : "off"));
    }

    public void mirroring(boolean on) {
        PhoneDisplay.activeDisplayState = on ? 2 : 0;
    }

    /** Whether an app outside this one can open what the app hands on (a viewer, Settings). */
    public void otherAppsInstalled(boolean installed) {
        shadowOf(app).checkActivities(!installed);
    }

    // ------------------------------------------------------------------ the phone's loop

    /** Lets the main looper and the app's threads run for a moment, and does the phone's part. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            Service s = services.get(name).get();
            if (shadowOf(s).isStoppedBySelf()) {
                services.remove(name).destroy();
                System.out.println("[phone] " + simple(name) + " stopped");
            }
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            startService(i);
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(i);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity a = c.get();
            if (a.isFinishing()) {
                activities.remove(c);
                c.pause().stop().destroy();
                shown.add(a.getClass().getSimpleName() + " closed");
                System.out.println("[screen] " + a.getClass().getSimpleName() + " closed");
            } else {
                answerPermissions(a);
                show(a, a.getClass().getSimpleName(), texts(a.getWindow().getDecorView()));
            }
        }
        showDialogs();
        showToasts();
        showNotifications();
    }

    /** Runs the phone until the condition holds; false when it did not within the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public void run(long millis) {
        waitFor(() -> false, millis);
    }

    private void startService(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
            if (r == null) {
                otherApp(intent);
                return;
            }
            c = new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
        }
        ServiceController<? extends Service> controller = services.get(c.getClassName());
        if (controller == null) {
            controller = Robolectric.buildService(load(c.getClassName(), Service.class), intent).create();
            services.put(c.getClassName(), controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void startActivity(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (r != null && PACKAGE.equals(r.activityInfo.packageName)) {
                c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            }
        }
        if (c == null || !c.getClassName().startsWith(PACKAGE + ".")) {
            otherApp(intent);
            return;
        }
        ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        boolean reuse = (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0
                || launchMode(c) == ActivityInfo.LAUNCH_SINGLE_TOP;
        if (reuse && top != null && top.get().getClass().getName().equals(c.getClassName())) {
            top.newIntent(intent);
            return;
        }
        activities.add(Robolectric.buildActivity(load(c.getClassName(), Activity.class), intent).setup());
    }

    private int launchMode(ComponentName c) {
        try {
            return app.getPackageManager().getActivityInfo(c, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private void otherApp(Intent intent) {
        otherApps.add(intent);
        System.out.println("[phone] handed to another app: " + intent);
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The user's answer to a storage permission request. */
    private void answerPermissions(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null || answered.contains(request)) {
            return;
        }
        answered.add(request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grantOnRequest ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grantOnRequest) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        System.out.println("[phone] user " + (grantOnRequest ? "allows" : "denies") + " storage");
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // ------------------------------------------------------------------ what the app shows

    private void show(Object key, String what, String text) {
        if (!text.equals(printed.get(key))) {
            printed.put(key, text);
            shown.add(what + ": " + text);
            System.out.println("[screen] " + what + ": " + text);
        }
    }

    private static String texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return String.join(" | ", out);
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private void showDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                StringBuilder buttons = new StringBuilder();
                for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                    if (((AlertDialog) d).getButton(which).getVisibility() == View.VISIBLE) {
                        buttons.append(" [").append(((AlertDialog) d).getButton(which).getText()).append("]");
                    }
                }
                show(d, "popup", s.getTitle() + " | " + s.getMessage() + buttons);
            }
        }
    }

    /** The popup that is showing, or null. */
    public AlertDialog popup() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The user presses a popup button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    public void press(int which) {
        AlertDialog d = popup();
        System.out.println("[phone] user presses [" + d.getButton(which).getText() + "]");
        d.getButton(which).performClick();
        pump();
    }

    private void showToasts() {
        List<Toast> all = shadowOf(app).getShownToasts();
        for (; toasts < all.size(); toasts++) {
            String text = ReflectionHelpers.getField(shadowOf(all.get(toasts)), "text");
            shown.add("toast: " + text);
            System.out.println("[toast] " + text);
        }
    }

    private void showNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            show("notification " + sbn.getId(), "notification",
                    n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    // ------------------------------------------------------------------ the app's parts

    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> type) {
        for (ActivityController<? extends Activity> c : activities) {
            if (type.isInstance(c.get())) {
                return (T) c.get();
            }
        }
        return null;
    }

    public Service service(String name) {
        ServiceController<? extends Service> c = services.get(name);
        return c == null ? null : c.get();
    }

    /** DirectShareService's state, or -1 while it is not running. */
    public int state() {
        Service s = service(SERVICE);
        return s == null ? -1 : (Integer) ReflectionHelpers.getField(s, "mState");
    }

    /** An app outside this one calls startService, as a sharing app does. */
    public void startService(String action, String key, int value) {
        Intent i = new Intent(action).setPackage(PACKAGE);
        if (key != null) {
            i.putExtra(key, value);
        }
        app.startService(i);
        pump();
    }

    // ------------------------------------------------------------------ NFC and Wi-Fi Direct

    /** The NFC stack delivers a tag whose record carries this JSON, with this MIME type. */
    public void tag(String type, String json) {
        System.out.println("[phone] NFC touch: " + type + " " + json);
        Intent i = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(type);
        i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {record(type, json)});
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(i);
        pump();
    }

    /** The JSON record of shared files that an NFC touch hands over. */
    public static String json(String mac, String mimeType, List<File> files) {
        StringBuilder b = new StringBuilder("{\"mac\":\"" + mac + "\",\"mimeType\":\"" + mimeType + "\",\"list\":[");
        for (File f : files) {
            b.append(f == files.get(0) ? "" : ",").append("{\"fileName\":\"").append(f.getName())
                    .append("\",\"filepath\":\"").append(f.getAbsolutePath())
                    .append("\",\"fileLen\":").append(f.length()).append('}');
        }
        return b.append("]}").toString();
    }

    static NdefMessage record(String type, String json) {
        return new NdefMessage(new NdefRecord[] {NdefRecord.createMime(type, json.getBytes())});
    }

    /** One of the NFC stack's broadcasts; a record, where given, rides along as NDEF messages. */
    public void nfc(String action, String type, String json) {
        System.out.println("[phone] NFC: " + action);
        Intent i = new Intent("com.samsung.nfc.action." + action);
        if (json != null) {
            i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {record(type, json)});
        }
        app.sendBroadcast(i);
        pump();
    }

    public void nfc(String action) {
        nfc(action, null, null);
    }

    public void peersChanged() {
        System.out.println("[phone] Wi-Fi Direct: peers changed");
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        pump();
    }

    /** A Wi-Fi Direct connection change; when connected, the group's owner is at loopback. */
    public void connection(boolean connected, boolean groupOwner) {
        System.out.println("[phone] Wi-Fi Direct: " + (connected ? "connected" + (groupOwner ? " as group owner" : " to the peer") : "not connected"));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = connected;
        info.isGroupOwner = connected && groupOwner;
        info.groupOwnerAddress = connected ? InetAddress.getLoopbackAddress() : null;
        NetworkInfo network = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
        pump();
    }

    private boolean await(int state) {
        boolean[] seen = {false};
        if (!waitFor(() -> (seen[0] |= state() >= 0) && (state() == state || state() == -1), 30000) || state() == -1) {
            System.out.println("[phone] the app did not reach state " + state);
            return false;
        }
        return true;
    }

    /**
     * A receive after the NFC touch of a tag: the Wi-Fi Direct events and the separation of the
     * phones, each when the app waits for it. The peer, in Wi-Fi Direct's peer list, answers to
     * the tag's MAC address.
     */
    public boolean receive(String type, String json) {
        tag(type, json);
        return linkAsClient();
    }

    public boolean linkAsClient() {
        if (!await(100)) {
            return false;
        }
        connection(false, false);
        if (!await(112)) {
            return false;
        }
        nfc("P2P_DISCONNECT");
        if (!await(101)) {
            return false;
        }
        peersChanged();
        if (!await(104)) {
            return false;
        }
        connection(true, false);
        return true;
    }

    /**
     * A send: the sharing app's start, then the NFC touch that hands the peer the record of the
     * shared files, and the Wi-Fi Direct group that this phone owns.
     */
    public boolean send(String json) {
        System.out.println("[phone] a sharing app starts the send");
        startService(PACKAGE + ".DIRECT_SHARE_START_ACTION", PACKAGE + ".extra_from", 0);
        if (!await(100)) {
            return false;
        }
        connection(false, false);
        if (!await(112)) {
            return false;
        }
        nfc("SBEAM_RECORD_DETECTED", "text/DirectShareFile", json);
        nfc("P2P_SEND_COMPLETE");
        nfc("P2P_DISCONNECT");
        if (!await(102)) {
            return false;
        }
        connection(true, true);
        return await(108);
    }

    /** The phone shuts down: every screen closes and every service is destroyed. */
    public void shutDown() {
        for (ActivityController<? extends Activity> c : activities) {
            c.pause().stop().destroy();
        }
        activities.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
    }

    /** Runs until DirectShareService has stopped. */
    public boolean serviceStops(long millis) {
        return waitFor(() -> service(SERVICE) == null, millis);
    }

    private static String simple(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
