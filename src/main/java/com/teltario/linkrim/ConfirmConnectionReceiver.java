package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ConfirmConnectionReceiver extends BroadcastReceiver {

    final ConfirmConnectionDialog dialog;

    ConfirmConnectionReceiver(ConfirmConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("ConfirmConnnectionDialog", "Receive intent:" + intent.getAction() + ", " + "finish()");
        dialog.finish();
    }

}
