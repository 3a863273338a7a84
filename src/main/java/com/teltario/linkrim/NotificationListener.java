/*
 * Turns status-bar notifications into broadcasts that only holders of the PCLINK permission can
 * receive. A posted broadcast carries the package, id, priority, the full-screen, sound and
 * vibrate flags, the title, text lines, a PNG icon, the app name and the action labels with their
 * icons; a removed broadcast carries only the package and id. These extras are the ones
 * NotificationChannel.handleNotificationIntent() reads. A feedback receiver is registered in
 * onCreate() and removed in onDestroy(), and performAction() fires a notification's intents by
 * index.
 */
package com.teltario.linkrim;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.teltario.linkrim.pclink.BitmapUtils;

public class NotificationListener extends NotificationListenerService {

    Handler mHandler = new ListenerHandler(this);
    BroadcastReceiver mReceiver = new NotificationFeedbackReceiver(this);

    /**
     * Perform the action in the notification.
     */
    protected boolean performAction(StatusBarNotification statusBarNotification, int index) {
        // Index 3 fires the content intent and 0 to 2 fire that action. Any other index sends
        // nothing but still returns true. An index past the end of the actions array throws, is
        // caught, and returns false.
        Notification notification = statusBarNotification.getNotification();
        try {
            if (index == 3) {
                if (notification.contentIntent != null) {
                    notification.contentIntent.send();
                }
            }
            else if (index >= 0 && index < 3) {
                notification.actions[index].actionIntent.send();
            }
            return true;
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Return the currently active notifications.
     */
    @Override
    public StatusBarNotification[] getActiveNotifications() {
        return super.getActiveNotifications();
    }

    /**
     * Return the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PCLinkNotificationListener", "onBind");
        return super.onBind(intent);
    }

    /**
     * Register BroadcastReceiver.
     */
    @Override
    public void onCreate() {
        Log.d("PCLinkNotificationListener", "onCreate");
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltario.linkrim.action.notification.feedback");
        registerReceiver(mReceiver, filter, "com.teltario.linkrim.permission.PCLINK", null);
    }

    /**
     * Unregister BroadcastReceiver.
     */
    @Override
    public void onDestroy() {
        Log.d("PCLinkNotificationListener", "onDestroy");
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        Notification notification = statusBarNotification.getNotification();
        int flags = notification.flags;
        Log.d("PCLinkNotificationListener", "notification posted, flags: "+flags);

        // Ongoing notifications are never forwarded.
        if ((flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            return;
        }

        //Only Group Summary Notfication will be sent to PC
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT &&
                notification.getGroup() != null && (flags & Notification.FLAG_GROUP_SUMMARY) == 0 )
                return;

        Bundle extras = notification.extras;
        Intent intent = new Intent("com.teltario.linkrim.notification.posted");
       
        intent.putExtra("com.teltario.linkrim.extra.notification.packagename", statusBarNotification.getPackageName());
        intent.putExtra("com.teltario.linkrim.extra.notification.id", statusBarNotification.getId());
        intent.putExtra("com.teltario.linkrim.extra.notification.priority", notification.priority);
        intent.putExtra("com.teltario.linkrim.extra.notification.has_fullscreenintent", (notification.fullScreenIntent != null) ? 1 : 0 );
        // A flag is 1 when the default bit is set or an explicit sound or vibrate pattern exists,
        // and 0 otherwise.
        intent.putExtra("com.teltario.linkrim.extra.notification.has_sound", ( ((notification.defaults & Notification.DEFAULT_SOUND) != 0) || (notification.sound != null)) ? 1 : 0);
        intent.putExtra("com.teltario.linkrim.extra.notification.has_vibrate", ( ((notification.defaults & Notification.DEFAULT_VIBRATE) != 0) || (notification.vibrate != null) ) ? 1 :0);

        String titleLabel = null;
        String textLabels[] = null;
        byte iconData[] = null;
        String appName = "";

        // -1 means no resource was chosen; it stays so when a bitmap icon was found or the extras
        // are null.
        int iconResId = -1;
        if (extras != null) {
            // The title falls back to the big title. The text falls back from the inbox lines, to
            // the summary text, to the plain text, using the first one present.
            titleLabel = BitmapUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_TITLE, null));
            if (titleLabel == null) {
                titleLabel = BitmapUtils.toStringOrNull(extras.getCharSequence(Notification.EXTRA_TITLE_BIG, null));
            }

            if (null == textLabels) {
                CharSequence[] charStrings = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (null != charStrings) {
                    textLabels = new String[charStrings.length];
                    for (int i = 0; i < charStrings.length; i++) {
                        textLabels[i] = BitmapUtils.toStringOrNull(charStrings[i]);
                    }
                }
            }

            if (textLabels == null) {
                textLabels = BitmapUtils.toStringArray(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT, null));
            }

            if (textLabels == null) {
                textLabels = BitmapUtils.toStringArray(extras.getCharSequence(Notification.EXTRA_TEXT, null));
            }

            // The icon is tried as the notification's large icon, then the large icon extra, then
            // the big-picture one, and finally a small icon resource.
            iconData = BitmapUtils.bitmapToPngBytes(notification.largeIcon);
            if (iconData == null) {
                iconData = BitmapUtils.bitmapToPngBytes((Bitmap)extras.get(Notification.EXTRA_LARGE_ICON));
            }
            
            // for support big picture style
            if (iconData == null) {
                iconData = BitmapUtils.bitmapToPngBytes((Bitmap)extras.get(Notification.EXTRA_LARGE_ICON_BIG));
            }
            if (iconData == null) {
                iconResId = extras.getInt(Notification.EXTRA_SMALL_ICON, notification.icon);
            }
        }
        PackageManager packageManager = this.getPackageManager();
        try {
            // Throws NameNotFoundException for an unknown package; the catch below then skips the
            // icon, label and actions, but the broadcast is still sent.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(statusBarNotification.getPackageName(), 0);
            if (iconData == null) {
                Log.d("PCLinkNotificationListener", "icon res id: " + iconResId);
                Bitmap bitmap = BitmapFactory.decodeResource(packageManager.getResourcesForApplication(appInfo), iconResId);
                iconData = BitmapUtils.bitmapToPngBytes(bitmap);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            if (appInfo != null) {
                appName = (String)packageManager.getApplicationLabel(appInfo);
            } else {
                if (statusBarNotification.getPackageName() != null) {
                    appName = statusBarNotification.getPackageName();
                }
            }
            Log.d("PCLinkNotificationListener", "app name: " + appName);

            Notification.Action[] actions = notification.actions;
            if (actions != null) {
                Log.d("PCLinkNotificationListener", "actions length: " + actions.length);
                // Sized to all actions; any action skipped for a missing intent or title leaves a
                // null slot, which NotificationChannel skips when writing.
                String[] actionLabels = new String[actions.length];
                for (int i = 0; i < actions.length; i++) {
                    if (actions[i].actionIntent == null || actions[i].title == null) {
                       continue;
                    }
                    actionLabels[i] = actions[i].title.toString();
                    Bitmap bitmap = BitmapFactory.decodeResource(packageManager.getResourcesForApplication(appInfo), actions[i].icon);
                    byte[] icon = BitmapUtils.bitmapToPngBytes(bitmap);
                    if (bitmap != null ) {
                        bitmap.recycle();
                    }
                    // The icon is stored under the label as its extra key, so two actions with the
                    // same label keep only the later icon.
                    intent.putExtra(actionLabels[i], icon);
                }
                intent.putExtra("com.teltario.linkrim.extra.notification.actions", actionLabels);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Without a title the app name is used, which is "" when the package lookup failed.
        intent.putExtra(Notification.EXTRA_TITLE, (titleLabel != null) ? titleLabel : appName);
        intent.putExtra(Notification.EXTRA_TEXT, textLabels);
        intent.putExtra(Notification.EXTRA_LARGE_ICON, iconData);
        intent.putExtra("com.teltario.linkrim.extra.notification.appname", appName);
        sendBroadcast(intent, "com.teltario.linkrim.permission.PCLINK");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        Log.d("PCLinkNotificationListener", "on notification removed");
        Intent intent = new Intent("com.teltario.linkrim.notification.removed");
        intent.putExtra("com.teltario.linkrim.extra.notification.packagename", statusBarNotification.getPackageName());
        intent.putExtra("com.teltario.linkrim.extra.notification.id", statusBarNotification.getId());
        sendBroadcast(intent, "com.teltario.linkrim.permission.PCLINK");
    }
}
