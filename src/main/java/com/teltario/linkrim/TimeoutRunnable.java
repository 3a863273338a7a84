/*
 * Logs a timeout and closes the channel's connection when run.
 */
package com.teltario.linkrim;

import android.util.Log;

class TimeoutRunnable implements Runnable {
    private static final String TAG = "NotificationChannel";

    final NotificationChannel channel;

    TimeoutRunnable(NotificationChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        Log.e(TAG, "time out");
        channel.closeConnection();
    }
}
