/*
 * Callback for WifiDirectReceiver's stop-peer-discovery request: a failure logs its reason code,
 * and success does nothing.
 */
package com.teltario.linkrim;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class StopDiscoverListener implements WifiP2pManager.ActionListener {
    final WifiDirectReceiver owner;

    StopDiscoverListener(WifiDirectReceiver receiver) {
        owner = receiver;
    }

    public void onFailure(int reason) {
        Log.e(WifiDirectReceiver.TAG, "stopDiscover onFailure: " + reason);
    }

    public void onSuccess() {
    }
}
