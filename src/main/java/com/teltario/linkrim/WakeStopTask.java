/*
 * Unbinds and stops the announce broadcast on DiscoverService without restarting the listener,
 * unlike TimeoutStopTask.
 */
package com.teltario.linkrim;

import android.util.Log;

class WakeStopTask implements Runnable {
    final DiscoverService service;

    WakeStopTask(DiscoverService discoverService) {
        service = discoverService;
    }

    public void run() {
        service.unbindLinkRimService();
        Log.d("DiscoverService", "Stop broadcast after PC wakes broadcast");
        service.stopBroadcast();
    }
}
