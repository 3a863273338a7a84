/*
 * Tracks this device's Wi-Fi Direct state from system broadcasts and lets callers start or stop
 * peer discovery. It can also drop a P2P connection that appeared after tracking began. The
 * constructor registers the object for five P2P actions and opens a channel on the main looper.
 * onReceive then updates the enabled flag, the device's P2P address and its status. It also
 * requests peer and connection details, and those results come back through the two listener
 * callbacks, which only log them. start, stop, disconnectIfNeeded and getMacAddress act on the
 * state gathered so far, and release must be called to unregister. Instances come from create,
 * which returns null on devices without the feature.
 */
package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Log;

public class WifiDirectReceiver extends BroadcastReceiver implements WifiP2pManager.ConnectionInfoListener,
        WifiP2pManager.PeerListListener {
    private Context mContext;
    /**
     * Stays false until a state broadcast reports P2P enabled. While false, start, stop and
     * disconnectIfNeeded do nothing, and getMacAddress returns null.
     */
    private boolean p2pEnabled;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel p2pChannel;
    /**
     * Starts as the Wi-Fi MAC read from WifiManager and is replaced by the P2P device address on
     * each this-device broadcast.
     */
    private String macAddress;
    /**
     * Follows each reported status while it is still UNAVAILABLE, then stays fixed at the first
     * other value seen.
     */
    private int initialStatus;
    /**
     * Latest status taken from a this-device broadcast.
     */
    private int deviceStatus;

    static final String TAG = WifiDirectReceiver.class.getSimpleName();

    public WifiDirectReceiver(Context context) {
        mContext = context;

        // for receive wifi direct event handler
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        // The object is registered from here on, so each instance needs one release() call.
        // Unregistering a receiver twice throws IllegalArgumentException.
        mContext.registerReceiver(this, mIntentFilter);

        wifiP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks for requests made on this channel, such as onPeersAvailable and
        // onConnectionInfoAvailable, are delivered on the main thread's looper.
        p2pChannel = wifiP2pManager.initialize(mContext, Looper.getMainLooper(), null);

        macAddress = WifiDirectReceiver.readMacAddress(mContext);

        // UNAVAILABLE here marks "no status seen yet", which lets onReceive capture the first real
        // status into initialStatus.
        initialStatus = WifiP2pDevice.UNAVAILABLE;
        deviceStatus = WifiP2pDevice.UNAVAILABLE;

        p2pEnabled = false;
    }

    /**
     * Maps a WifiP2pDevice status to a log label; any unrecognised value gives "Unknown".
     */
    private static String statusToString(int status) {
        String str = "Unknown";
        switch (status) {
            case WifiP2pDevice.AVAILABLE:
                str = "Available";
                break;
            case WifiP2pDevice.CONNECTED:
                str = "Connected";
                break;
            case WifiP2pDevice.FAILED:
                str = "Failed";
                break;
            case WifiP2pDevice.INVITED:
                str = "Invited";
                break;
            case WifiP2pDevice.UNAVAILABLE:
                str = "Unavailable";
                break;
            default:
                break;
        }
        return str;
    }

    private void discoverPeers() {
        Log.d(TAG, "discover");
        // Only the request's acceptance is reported, to DiscoverListener. Found peers are
        // signalled later by a PEERS_CHANGED broadcast, which onReceive handles.
        wifiP2pManager.discoverPeers(p2pChannel, new DiscoverListener(this));
    }

    private void stopDiscoverPeers() {
        Log.d(TAG, "stopDiscover");
        wifiP2pManager.stopPeerDiscovery(p2pChannel, new StopDiscoverListener(this));
    }

    private void disconnect() {
        Log.d(TAG, "disconnect");
        wifiP2pManager.removeGroup(p2pChannel, new DisconnectListener(this));
    }

    public static String readMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        return info.getMacAddress();
    }

    public void disconnectIfNeeded() {
        Log.d(TAG, "disconnectIfNeed");
        // If this device was already CONNECTED when first seen, initialStatus is CONNECTED and the
        // existing group is left alone.
        if (p2pEnabled && initialStatus != WifiP2pDevice.CONNECTED
                && deviceStatus == WifiP2pDevice.CONNECTED) {
            Log.v(TAG, "disconnect the p2p connection that we created");
            disconnect();
        }
    }

    public String getMacAddress() {
        // Null while P2P is disabled, even if an address was read earlier.
        return p2pEnabled ? macAddress : null;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        Log.d(TAG, "onConnectionInfoAvailable");
        if (info == null) {
            Log.v(TAG, "onConnectionInfoAvailable is empty");
        } else if (info.groupFormed && info.isGroupOwner) {
            Log.v(TAG, "onConnectionInfoAvailable: GO ip is " + info.groupOwnerAddress.getHostAddress());
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        if (peers == null) {
            Log.d(TAG, "onPeersAvailable is empty");
        } else {
            Log.d(TAG, "onPeersAvailable ++");
            // Each peer's P2P address is logged; the list itself is not kept.
            for (WifiP2pDevice device : peers.getDeviceList()) {
                Log.v(TAG, "+ p2p: " + device.deviceAddress);
            }
            Log.d(TAG, "onPeersAvailable --");
        }
    }

    private static boolean isWifiDirectSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    public static WifiDirectReceiver create(Context context) {
        // Nothing is registered when the feature is absent, and callers must handle the null
        // result.
        if (!isWifiDirectSupported(context)) {
            Log.v(TAG, "device is not support wifi direct feature");
            return null;
        }
        return new WifiDirectReceiver(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        WifiP2pDevice device;

        Log.d(TAG, "onReceive: " + action);

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1, so it counts as disabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Log.v(TAG, "wifi p2p enabled");
            } else {
                Log.v(TAG, "wifi p2p disabled");
            }
            p2pEnabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            if (wifiP2pManager != null) {
                // Peers are fetched asynchronously, and the list comes back in onPeersAvailable.
                wifiP2pManager.requestPeers(p2pChannel, this);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            if (wifiP2pManager != null) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                // Connection details are requested only when connected; a disconnect changes no
                // field here.
                if (networkInfo.isConnected()) {
                    // we are connected with the other device, request connection
                    // info to find group owner IP
                    wifiP2pManager.requestConnectionInfo(p2pChannel, this);
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            Log.v(TAG, "device status: " + statusToString(device.status));
            macAddress = device.deviceAddress;
            deviceStatus = device.status;
            // Example: this-device events reporting AVAILABLE and then CONNECTED leave
            // initialStatus at AVAILABLE and deviceStatus at CONNECTED. That is the case in which
            // disconnectIfNeeded removes the group.
            if (WifiP2pDevice.UNAVAILABLE == initialStatus) {
                initialStatus = device.status;
                Log.v(TAG, "device init status: " + statusToString(initialStatus));
            }
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as stopped. Both discovery states are only logged, and no
            // field changes.
            switch (intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE,
                    WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED)) {
                case WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED:
                    Log.v(TAG, "discover started");
                    break;
                case WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED:
                    Log.v(TAG, "discover stopped");
                    break;
            }
        }
    }

    public void release() {
        Log.d(TAG, "release");
        // After this, no further broadcasts reach onReceive; the P2P channel is not closed here.
        mContext.unregisterReceiver(this);
    }

    public void start() {
        Log.d(TAG, "start");
        // Discovery is not requested while P2P is off or while this device is already connected.
        if (p2pEnabled && deviceStatus != WifiP2pDevice.CONNECTED) {
            discoverPeers();
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
        // Uses the same check as start() on the current state, so a stop request is sent only
        // while P2P is on and this device is not connected.
        if (p2pEnabled && deviceStatus != WifiP2pDevice.CONNECTED) {
            stopDiscoverPeers();
        }
    }
}
