package com.teltario.linkrim;

import android.content.DialogInterface;

class GetStartedListener implements DialogInterface.OnClickListener {
    final LinkRimActivity activity;

    GetStartedListener(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.getStartedDialog.dismiss();
    }
}
