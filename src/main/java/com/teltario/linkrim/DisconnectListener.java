/*
 * Callback for WifiDirectReceiver's removeGroup request: a failure logs its reason code under the
 * receiver's tag, and success does nothing.
 */
package com.teltario.linkrim;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class DisconnectListener implements WifiP2pManager.ActionListener {
    final WifiDirectReceiver owner;

    DisconnectListener(WifiDirectReceiver receiver) {
        owner = receiver;
    }

    public void onFailure(int reason) {
        Log.e(WifiDirectReceiver.TAG, "disconnect onFailure: " + reason);
    }

    public void onSuccess() {
    }
}
