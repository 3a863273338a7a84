/*
 * Ends announcing by unbinding and stopping the broadcast, then restarts listening if no listener
 * thread exists. mActive is set and the discover packets are rebuilt before the new worker thread
 * starts, so the thread sees both from its first step.
 */
package com.teltario.linkrim;

import android.util.Log;

class TimeoutStopTask implements Runnable {
    final DiscoverService service;

    TimeoutStopTask(DiscoverService discoverService) {
        service = discoverService;
    }

    public void run() {
        service.unbindLinkRimService();
        Log.d("DiscoverService", "Stop broadcast after 3min");
        service.stopBroadcast();
        if (service.mThread == null) {
            Log.d("DiscoverService", "Start Listening after broadcast 3 min...");
            service.mActive = true;
            service.buildDiscoverPackets();
            service.mThread = new Thread(service.workerTask);
            service.mThread.start();
        }
    }
}
