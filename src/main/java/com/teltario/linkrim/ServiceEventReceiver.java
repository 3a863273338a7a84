/*
 * Dispatches each broadcast by its action string, changing shared fields on LinkRimService and
 * calling its methods or the helpers it holds: clipboardSync, notificationChannel, fileChannel and
 * networkThread. USB, Wi-Fi and display broadcasts drive connect and disconnect, while screen
 * actions turn screen-off on or off through clipboardSync. Screenshot, send and notification
 * actions forward data to the PC, and battery actions keep the last level and post or withdraw a
 * low-battery notification. The only state the receiver keeps itself is screenshotCount, which
 * pairs TAKE_SCREENSHOT with SCREENSHOT_SAVED.
 */
package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltario.linkrim.pclink.ReflectionHelper;

import java.util.ArrayList;

class ServiceEventReceiver extends BroadcastReceiver {
    /**
     * Incremented for each screenshot request while clipboardSync exists and decremented for each
     * saved file, so a saved screenshot is forwarded only if it was requested here; it never drops
     * below zero.
     */
    private int screenshotCount = 0;
    final LinkRimService service;

    ServiceEventReceiver(LinkRimService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean onWifi;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("android.hardware.usb.action.USB_STATE")) {
            this.service.usbConnected = intent.getBooleanExtra("connected", false);
            Log.w("LinkRimService", "ACTION_USB_STATE = " + this.service.usbConnected);
            // A USB attach while the display is still only INITIALIZED turns on the PC Link
            // driver; a detach drops PC Link only if the current link runs over USB.
            if (this.service.usbConnected) {
                if (this.service.displayState == LinkRimService.State.INITIALIZED) {
                    Log.d("LinkRimService", "ADB is not available, enable PC Link driver");
                    ReflectionHelper.enablePCLinkDriver(this.service.getApplicationContext(), true);
                }
            } else if (this.service.interfaceType == LinkRimService.Interface.USB) {
                Log.i("LinkRimService", "USB disconnected. Disconnect PC Link.");
                this.service.disconnectPCLink();
            }
            // Any USB change during a Wi-Fi link with USB screen-off active unblanks the display
            // and restarts the screen-off countdown.
            if ((this.service.interfaceType == LinkRimService.Interface.WIFI || this.service.interfaceType == LinkRimService.Interface.WIFI_RX) && this.service.isUsbScreenOff()) {
                Log.i("LinkRimService", "USB state changed. Unblank display. mInterface == " + String.valueOf(this.service.interfaceType));
                this.service.updateDisplayBlanking(false);
                this.service.showScreenOffCountdown();
            }
        } else if (action.equals("android.hardware.display.action.USB_DISPLAY_CONNECTED")) {
            // USB and wireless display broadcasts share the same connected and disconnected
            // handlers.
            Log.w("LinkRimService", "ACTION_USB_DISPLAY_CONNECTED");
            this.service.onDisplayConnected();
        } else if (action.equals("android.hardware.display.action.USB_DISPLAY_DISCONNECTED")) {
            Log.w("LinkRimService", "ACTION_USB_DISPLAY_DISCONNECTED");
            this.service.onDisplayDisconnected();
        } else if (action.equals("android.hardware.display.action.WIRELESS_DISPLAY_CONNECTED")) {
            Log.w("LinkRimService", "ACTION_WIRELESS_DISPLAY_CONNECTED");
            this.service.onDisplayConnected();
        } else if (action.equals("android.hardware.display.action.WIRELESS_DISPLAY_DISCONNECTED")) {
            Log.w("LinkRimService", "ACTION_WIRELESS_DISPLAY_DISCONNECTED");
            this.service.onDisplayDisconnected();
        } else if (action.equals("android.hardware.display.action.ACTION_DISPLAY_UNBLANKED")) {
            Log.w("LinkRimService", "ACTION_DISPLAY_UNBLANKED");
            this.service.restoreBrightnessMode();
        } else if (action.equals("android.intent.action.SCREEN_ON")) {
            Log.w("LinkRimService", "ACTION_SCREEN_ON");
            if (this.service.clipboardSync != null) {
                this.service.clipboardSync.onScreenStateChanged(true);
                // A screen-off that was lifted for a ringing call is reapplied with the argument
                // 1500 once the screen comes back on. The pending flag is then cleared, so the
                // call going idle does not replay it a second time.
                if (this.service.screenOffPending) {
                    this.service.clipboardSync.setScreenOff(true, 1500);
                    this.service.screenOffPending = false;
                }
            }
        } else if (action.equals("android.intent.action.SCREEN_OFF")) {
            Log.w("LinkRimService", "ACTION_SCREEN_OFF");
            if (this.service.clipboardSync != null) {
                this.service.clipboardSync.onScreenStateChanged(false);
            }
        } else if (action.equals("android.intent.action.INPUT_METHOD_CHANGED")) {
            String inputMethodId = ReflectionHelper.getDefaultInputMethod(context);
            Log.i("LinkRimService", "ACTION_INPUT_METHOD_CHANGED, id = " + inputMethodId);
            // When the default IME becomes this app's soft keyboard, the connecting dialog is
            // dismissed and an IME dialog is kept in genericDialog; any other IME is remembered
            // through saveDefaultInputMethod.
            if (inputMethodId.indexOf("com.teltario.linkrim/.softkeyboard.SoftKeyboard") != -1) {
                this.service.sendBroadcast(new Intent("com.teltario.linkrim.action.DISMISS_CONNECTING"));
                this.service.genericDialog = ReflectionHelper.showImeDialog(context);
            } else {
                ReflectionHelper.saveDefaultInputMethod(context);
            }
        } else if (action.equals("com.teltario.linkrim.action.DISCONNECT_USB_DISPLAY")) {
            Log.w("LinkRimService", "ACTION_DISCONNECT_USB_DISPLAY");
            // The disconnect is not done inside the receiver call; it is queued on serviceHandler
            // as message 18.
            this.service.serviceHandler.sendEmptyMessage(18);
        } else if (action.equals("com.teltario.linkrim.action.DISCONNECT_PCLINK")) {
            Log.w("LinkRimService", "ACTION_DISCONNECT_PCLINK");
            this.service.disconnectPCLink();
        } else if (action.equals("com.teltario.linkrim.action.PCLINK_CONNECTED")) {
            Log.w("LinkRimService", "ACTION_PCLINK_CONNECTED");
            // A PCLINK_CONNECTED that arrives after the notification channel is gone is ignored,
            // so connectionState is not set to CONNECTED for a dead link.
            if (this.service.notificationChannel == null || !this.service.notificationChannel.isConnected()) {
                Log.w("LinkRimService", "Notification already died, receive delayed intent, do not change state.");
            } else {
                this.service.startForegroundNotification();
                this.service.startService(new Intent(this.service.getApplicationContext(), LinkRimService.class));
                this.service.startFileChannel();
                this.service.saveSsid();
                this.service.connectionState = LinkRimService.State.CONNECTED;
                // A missing trusted extra keeps the current value.
                this.service.trusted = intent.getBooleanExtra("trusted", this.service.trusted);
                SharedPreferences prefs = this.service.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String today = LinkRimService.getTodayDate();
                String latest = prefs.getString("daily active user", "");
                Log.w("LinkRimService", "Last used date is " + latest + ", today is " + today);
                // Today and the stored date are compared as strings, so the daily-active event is
                // logged and the date rewritten at most once per distinct getTodayDate value.
                if (!today.equals(latest)) {
                    editor.putString("daily active user", today);
                    editor.commit();
                    this.service.analytics.logEvent(this.service.mContext, "Daily Active User", "Daily Active User", null, null);
                }
                // Registered clients are then sent message 35, the same one a newly registered
                // client gets while CONNECTED.
                this.service.notifyClients(Message.obtain(null, 35));
            }
        } else if (action.equals("com.teltario.linkrim.action.CONNECT_WIRELESS_DISPLAY")) {
            if (this.service.clientDataThread != null) {
                this.service.clientDataThread.close();
            }
            // Unlike PCLINK_CONNECTED, a missing trusted extra here resets trust to false; the
            // connect message then follows the interface, 17 for USB and otherwise 19 plus saving
            // the SSID.
            this.service.trusted = intent.getBooleanExtra("trusted", false);
            if (LinkRimService.Interface.USB == this.service.interfaceType) {
                this.service.serviceHandler.sendEmptyMessage(17);
            } else {
                this.service.serviceHandler.sendEmptyMessage(19);
                this.service.saveSsid();
            }
            if (this.service.supportsFileTransfer()) {
                this.service.startFileChannel();
            }
        } else if (action.equals("com.teltario.linkrim.aciton.ACTION_DO_NOT_ALLOW_CONNECTION")) {
            if (this.service.clientDataThread != null) {
                this.service.clientDataThread.close();
            }
            // Refusing the connection closes the data thread and sends CANCEL with CRLF to the PC
            // over networkThread.
            this.service.networkThread.send("CANCEL\r\n");
        } else if (action.equals("com.android.systemui.screenshot.action.TAKE_SCREENSHOT")) {
            if (this.service.clipboardSync != null) {
                this.screenshotCount++;
                this.service.clipboardSync.prepareScreenshot();
            }
        } else if (action.equals("com.android.systemui.screenshot.action.SCREENSHOT_SAVED")) {
            String path = intent.getStringExtra("filePath");
            Log.w("LinkRimService", "action.equals(Constants.ACTION_SCREENSHOT_SAVED" + path);
            // A saved path goes over notificationChannel when it is connected and otherwise
            // through clipboardSync; a null path leaves the counter unchanged.
            if (this.screenshotCount > 0 && path != null) {
                Log.w("LinkRimService", "Screenshot count > 0");
                this.screenshotCount--;
                if (this.service.notificationChannel != null && this.service.notificationChannel.isConnected()) {
                    this.service.notificationChannel.sendFile(path);
                } else if (this.service.clipboardSync != null) {
                    this.service.clipboardSync.sendScreenshot(path);
                }
            }
        } else if (action.equals("com.teltario.linkrim.action.action.HOME")) {
            // Home is replayed as a press and release pair, and only over the plain WIFI
            // interface.
            if (this.service.interfaceType == LinkRimService.Interface.WIFI && this.service.clipboardSync != null) {
                this.service.clipboardSync.sendKey("HOME", true);
                this.service.clipboardSync.sendKey("HOME", false);
            }
        } else if (action.equals("com.teltario.linkrim.notification.posted")) {
            Log.w("LinkRimService", "ACTION_NOTIFICATION_POSTED");
            if (this.service.notificationChannel != null) {
                // Posted and removed notification intents go into the same queue; the intent
                // itself carries which kind it is.
                this.service.notificationChannel.addNotificationToQueue(intent);
            } else {
                Log.e("LinkRimService", "notification channel is null");
            }
        } else if (action.equals("com.teltario.linkrim.notification.removed")) {
            Log.w("LinkRimService", "ACTION_NOTIFICATION_REMOVED");
            if (this.service.notificationChannel != null) {
                this.service.notificationChannel.addNotificationToQueue(intent);
            } else {
                Log.e("LinkRimService", "notification channel is null");
            }
        } else if (action.compareTo("android.intent.action.PHONE_STATE") == 0) {
            Log.w("LinkRimService", "ACTION_PHONE_STATE");
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Each PHONE_STATE broadcast registers the service's listener for call-state changes
            // again.
            telManager.listen(this.service.mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else if (action.compareTo("com.teltario.linkrim.action.SEND") == 0) {
            Log.w("LinkRimService", "ACTION_SEND");
            if (this.service.notificationChannel != null) {
                // The transfer count rises even when the file path is missing or fileChannel is
                // null.
                this.service.notificationChannel.fileTransferCount++;
            }
            String fileName = intent.getStringExtra("com.teltario.linkrim.extra.filepath");
            if (this.service.fileChannel != null && fileName != null) {
                this.service.fileChannel.sendFile(fileName);
            }
        } else if (action.compareTo("com.teltario.linkrim.action.SEND_MULTIPLE") == 0) {
            if (this.service.notificationChannel != null) {
                this.service.notificationChannel.fileTransferCount++;
            }
            Log.w("LinkRimService", "ACTION_SEND_MULTIPLE");
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            this.service.sendFiles(fileUris);
        } else if (action.compareTo("android.intent.action.BATTERY_CHANGED") == 0) {
            Log.w("LinkRimService", "ACTION_BATTERY_CHANGED");
            // Level and scale default to -1 when absent; BATTERY_LOW checks for -1 and a positive
            // scale before using them.
            this.service.mBatteryLevel = intent.getIntExtra("level", -1);
            this.service.batteryScale = intent.getIntExtra("scale", -1);
        } else if (action.compareTo("android.intent.action.BATTERY_LOW") == 0) {
            Log.w("LinkRimService", "ACTION_BATTERY_LOW");
            Log.d("LinkRimService", "level: " + this.service.mBatteryLevel + ", scale: " + this.service.batteryScale);
            String remaining = null;
            if (this.service.mBatteryLevel != -1 && this.service.batteryScale > 0) {
                // Integer percentage of level over scale, e.g. level 37 with scale 50 gives 3700 /
                // 50 = 74.
                remaining = Integer.toString((this.service.mBatteryLevel * 100) / this.service.batteryScale);
            }
            this.service.postNotification(LinkRimService.NotificationType.LOW_BATTERY, remaining + "%");
        } else if (action.compareTo("android.intent.action.BATTERY_OKAY") == 0) {
            Log.w("LinkRimService", "ACTION_BATTERY_OKAY");
            this.service.sendNotificationRemoved(LinkRimService.NotificationType.LOW_BATTERY);
        } else if (action.equals("com.teltario.linkrim.action.TURN_OFF_SCREEN")) {
            Log.w("LinkRimService", "ACTION_TURN_OFF_SCREEN");
            if (this.service.clipboardSync != null) {
                this.service.clipboardSync.setScreenOff(true, 0);
            }
        } else if (action.equals("com.teltario.linkrim.action.VIDEO_RECORD")) {
            this.service.recordingCount++;
        } else if (action.equals("android.net.wifi.STATE_CHANGE")) {
            Log.w("LinkRimService", "NETWORK_STATE_CHANGED_ACTION mInterface = " + String.valueOf(this.service.interfaceType));
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            // onWifi is true for WIFI or WIFI_RX; a Wi-Fi state change whose network is not
            // connected then tears down PC Link.
            if (this.service.interfaceType != LinkRimService.Interface.WIFI) {
                onWifi = this.service.interfaceType == LinkRimService.Interface.WIFI_RX;
            } else {
                onWifi = true;
            }
            if (onWifi && !networkInfo.isConnected()) {
                Log.i("LinkRimService", "Wi-Fi disconnected. Disconnect PC Link.");
                this.service.disconnectPCLink();
            }
        }
    }
}
