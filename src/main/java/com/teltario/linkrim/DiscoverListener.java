/*
 * Callback for WifiDirectReceiver's peer-discovery request. Only a failure is acted on, by logging
 * its reason code.
 */
package com.teltario.linkrim;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class DiscoverListener implements WifiP2pManager.ActionListener {
    final WifiDirectReceiver owner;

    DiscoverListener(WifiDirectReceiver receiver) {
        owner = receiver;
    }

    public void onFailure(int reason) {
        Log.e(WifiDirectReceiver.TAG, "discover onFailure: " + reason);
    }

    public void onSuccess() {
    }
}
