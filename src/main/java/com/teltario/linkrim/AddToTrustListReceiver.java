package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class AddToTrustListReceiver extends BroadcastReceiver {

    final AddtoTrustListDialog dialog;

    AddToTrustListReceiver(AddtoTrustListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("AddtoTrustListDialog", "Receive intent:" + intent.getAction() + ", " + "finish()");
        dialog.finish();
    }

}
