/*
 * Handler bound to a notification listener; no message code gets special handling, so each message
 * goes straight to the base Handler's handling.
 */
package com.teltario.linkrim;

import android.os.Handler;
import android.os.Message;

class ListenerHandler extends Handler {
    final NotificationListener listener;

    ListenerHandler(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        int message = msg.what;
        switch (message) {
        default:
            break;
        }
        super.handleMessage(msg);
    }
}
