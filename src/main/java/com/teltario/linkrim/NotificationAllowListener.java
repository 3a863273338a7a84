package com.teltario.linkrim;

import android.content.DialogInterface;
import android.content.Intent;

class NotificationAllowListener implements DialogInterface.OnClickListener {
    final LinkRimActivity activity;

    NotificationAllowListener(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }
}
