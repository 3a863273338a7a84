package com.teltario.linkrim;

import android.content.DialogInterface;

class CtaAllowListener implements DialogInterface.OnClickListener {
    final LinkRimActivity activity;

    CtaAllowListener(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.useNetwork = true;
        if (activity.ctaRemembered) {
            activity.saveCtaSettings();
        }
        activity.bindToService();
        activity.startBroadcast();
    }
}
