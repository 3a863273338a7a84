package com.teltario.linkrim;

import android.util.Log;

class TimeoutTask implements Runnable {
    final LinkRimActivity activity;

    TimeoutTask(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("LinkRimActivity", "Stop broadcast after timeout");
        activity.stopBroadcast();
    }
}
