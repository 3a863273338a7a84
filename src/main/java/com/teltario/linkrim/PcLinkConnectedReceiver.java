/*
 * On a PCLINK_CONNECTED broadcast, releases the service binding and then stops the announce
 * broadcast on DiscoverService. A broadcast with any other action is ignored.
 */
package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PcLinkConnectedReceiver extends BroadcastReceiver {
    final DiscoverService service;

    PcLinkConnectedReceiver(DiscoverService discoverService) {
        service = discoverService;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.teltario.linkrim.action.PCLINK_CONNECTED") == true) {
            Log.d("DiscoverService", "Stop broadcast when pclink connected");
            service.unbindLinkRimService();
            service.stopBroadcast();
        }
    }
}
