package com.teltario.linkrim;

import android.os.Handler;
import android.os.Message;

class ReplyHandler extends Handler {
    final LinkRimActivity activity;

    ReplyHandler(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 34:
                if (msg.arg1 == 0) {
                    activity.showNotificationWarning();
                }
                break;
            case 35:
                activity.onPCLinkConnected();
                break;
            case 36:
                activity.onPCLinkDisconnected();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
