/*
 * Carries out on the phone a click made on the PC on a notification. On the feedback broadcast it
 * finds the active notification with the sent package name and id and asks the listener to perform
 * the action at the sent index. When no package name was sent, nothing matches or the action
 * fails, it opens the notification panel through StatusBarManager's expandNotificationsPanel,
 * found by reflection.
 */
package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.lang.reflect.Method;

class NotificationFeedbackReceiver extends BroadcastReceiver {
    private static final String TAG = "PCLinkNotificationListener";

    final NotificationListener listener;

    NotificationFeedbackReceiver(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean result = false;
        String action = intent.getAction();
        Log.d(TAG, "action=" + action);
        if (action.compareTo("com.teltario.linkrim.action.notification.feedback") == 0) {
            String packageName ;
            int id ;
            int actionIndex;
            packageName = intent.getStringExtra("com.teltario.linkrim.extra.notification.packagename");
            // Missing id and action index extras both default to 0.
            id = intent.getIntExtra("com.teltario.linkrim.extra.notification.id", 0);
            actionIndex = intent.getIntExtra("com.teltario.linkrim.extra.notification.action.index", 0);
            if (packageName != null) {
                Log.d(TAG, "package name: " + packageName + ", id: " + id);
                // Only the first notification matching both package name and id is acted on.
                for (StatusBarNotification statusBarNotification: listener.getActiveNotifications()) {
                    if (statusBarNotification.getPackageName().compareTo(packageName) == 0
                        && statusBarNotification.getId() == id) {
                        result = listener.performAction(statusBarNotification, actionIndex);
                        break;
                    }
                }
            }

            if (!result) {
                // A broadcast without extras, as ServerAcceptRunnable sends for type 11, always
                // lands here and just expands the panel.
                Object statusBarManager = listener.getSystemService("statusbar");
                try {
                    Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");
                    Method expand = statusBarManagerClass.getMethod("expandNotificationsPanel");
                    expand.invoke(statusBarManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
