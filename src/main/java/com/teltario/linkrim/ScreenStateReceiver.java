package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the callback when the screen turns off (true) or on (false).
 */
class ScreenStateReceiver extends BroadcastReceiver {
    private BooleanCallback callback;

    void register(Context context, BooleanCallback callback) {
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(this, filter);
    }

    void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            callback.onToggle(true);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            callback.onToggle(false);
        }
    }
}
