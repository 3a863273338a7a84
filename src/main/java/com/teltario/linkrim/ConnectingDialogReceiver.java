/*
 * Closes the ConnectingDialog it was built with whenever it receives a broadcast. It does not
 * check the action, so the filter used at registration decides which broadcasts end the dialog.
 */
package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ConnectingDialogReceiver extends BroadcastReceiver {

    final ConnectingDialog dialog;

    ConnectingDialogReceiver(ConnectingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(ConnectingDialog.TAG, "Receive intent:" + intent.getAction() + ", " + "finish()");
        dialog.finish();
    }

}
