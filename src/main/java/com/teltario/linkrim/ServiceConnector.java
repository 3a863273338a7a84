package com.teltario.linkrim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

class ServiceConnector implements ServiceConnection {
    final LinkRimActivity activity;

    ServiceConnector(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.remoteMessenger = new Messenger(service);
        // 1: register this client, 3: start listening, 21: check notification access
        Message msg = Message.obtain(null, 1);
        msg.replyTo = activity.mMessenger;
        activity.sendMessage(msg);
        activity.sendMessage(Message.obtain(null, 3));
        activity.sendMessage(Message.obtain(null, 21));
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        activity.remoteMessenger = null;
    }
}
