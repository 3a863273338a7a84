package com.teltario.linkrim;

import android.content.DialogInterface;

class NotificationDenyListener implements DialogInterface.OnClickListener {
    final LinkRimActivity activity;

    NotificationDenyListener(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.notificationWarningDialog.dismiss();
    }
}
