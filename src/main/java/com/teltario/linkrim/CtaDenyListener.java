package com.teltario.linkrim;

import android.content.DialogInterface;

class CtaDenyListener implements DialogInterface.OnClickListener {
    final LinkRimActivity activity;

    CtaDenyListener(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.useNetwork = false;
        if (activity.ctaRemembered) {
            activity.saveCtaSettings();
        }
        activity.finish();
    }
}
