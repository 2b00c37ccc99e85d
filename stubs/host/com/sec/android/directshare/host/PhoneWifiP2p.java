/*
 * Part of the phone stand-in: the Wi-Fi Direct calls that Robolectric's WifiP2pManager lacks.
 * requestPeers answers with the other phone, known by the MAC address that its NFC record gave;
 * cancelConnect and stopPeerDiscovery succeed. It keeps the calls made, for the phone to print.
 */
package com.sec.android.directshare.host;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class PhoneWifiP2p extends ShadowWifiP2pManager {
    public static final String PEER_NAME = "Peer phone";
    public static volatile String peerMac = "02:00:00:00:00:02";
    /** The peer's status in the list, as when its connection fails (WifiP2pDevice.FAILED). */
    public static volatile int peerStatus = WifiP2pDevice.AVAILABLE;
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void call(String name) {
        calls.add(name);
        System.out.println("[phone] Wi-Fi Direct: " + name);
    }

    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        call("requestPeers");
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = PEER_NAME;
        peer.deviceAddress = peerMac;
        peer.status = peerStatus;
        WifiP2pDeviceList list = new WifiP2pDeviceList();
        list.update(peer);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        call("cancelConnect");
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        call("stopPeerDiscovery");
        succeed(listener);
    }

    @Override
    @Implementation
    protected void connect(WifiP2pManager.Channel channel, android.net.wifi.p2p.WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        call("connect " + config.deviceAddress);
        super.connect(channel, config, listener);
    }

    @Override
    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        call("removeGroup");
        super.removeGroup(channel, listener);
    }
}
