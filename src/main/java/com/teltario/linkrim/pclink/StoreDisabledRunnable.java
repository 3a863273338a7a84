package com.teltario.linkrim.pclink;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class StoreDisabledRunnable implements Runnable {
    final RateNowClickListener listener;

    StoreDisabledRunnable(RateNowClickListener listener) {
        this.listener = listener;
    }

    // Opens the store's app settings, where it can be enabled again
    @Override
    public void run() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.android.vending"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        listener.context.startActivity(intent);
    }
}
