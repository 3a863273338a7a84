/*
 * Reacts to three broadcast actions by writing coded messages to the PC through the shared
 * NotificationChannel. A refusal sends the trust flag under code 83. An allowed connection marks
 * the channel as allowed, which lets ServerAcceptRunnable stop discarding incoming frames, then
 * sends the handshake values and starts the output thread. A request for the platform state sends
 * it under code 85.
 */
package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.linkrim.pclink.AnalyticsTracker;
import com.teltario.linkrim.pclink.FeatureInfo;

import java.io.IOException;

class NotificationChannelReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationChannel";

    final NotificationChannel channel;

    NotificationChannelReceiver(NotificationChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing "trusted" extra counts as false, which also skips the UUID write below.
        Boolean isTrusted = intent.getBooleanExtra("trusted", false);

        if (action.equals("com.teltario.linkrim.aciton.ACTION_DO_NOT_ALLOW_SERVICE_CONNECTION")) {
            Log.w(TAG, "OnReceive ACTION_DO_NOT_ALLOW_SERVICE_CONNECTION");
            try {
                channel.writeString(83, isTrusted.toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (action.equals("com.teltario.linkrim.action.CONNECT_WIRELESS_SERVICE")) {
            Log.w(TAG, "OnReceive ACTION_ACTION_CONNECT_SERVICE_AFTER_TRUSTED");
            // Set before any write, so it stays true even if a later write fails.
            channel.connectionAllowed = true;
            try {
                channel.writeString(82, isTrusted.toString());

                boolean isLogEnabled = AnalyticsTracker.isAnalyticsEnabled(channel.mContext);
                boolean isUuidNeeded = isTrusted;
                // Sends 0 when analytics tracking is enabled and the FeatureInfo version
                // otherwise, under code 66.
                int gaVersion = isLogEnabled ? 0 : FeatureInfo.getVersion();
                Log.w(TAG, "get ga support features" + gaVersion);
                if (isUuidNeeded) {
                    channel.writeString(87, channel.getOrCreateUuid());
                }
                channel.writeInt(66, gaVersion);
                channel.writeInt(86, channel.supportedFeatures);
                // Starts the output thread only if none exists, so repeated allow broadcasts do
                // not start a second consumer of the notification queue.
                if ( channel.outputThread == null ) {
                    channel.outputThread = new Thread(channel.outputTask);
                    channel.outputThread.start();
                }

                boolean isShowToast = intent.getBooleanExtra("trusted", false);
                Intent toastIntent = new Intent("com.teltario.linkrim.action.PCLINK_CONNECTED");
                toastIntent.putExtra("trusted", isShowToast);
                channel.mContext.sendBroadcast(toastIntent);
            } catch (IOException ex) {
                // An IOException skips the remaining writes and the connected broadcast.
                ex.printStackTrace();
            }

        } else if (action.equals("com.teltario.linkrim.action.ACTION_SEND_NOTIFICATION_FIRST_TO_PC")) {
            Log.d(TAG, "OnReceive ACTION_SEND_NOTIFICATION_FIRST_TO_PC, has pclink manager: " + channel.hasPCLinkManager);
            try {
                channel.writeString(85, channel.platformState.toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
