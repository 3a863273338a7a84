/*
 * Handler on the given looper that runs the service's numbered commands, so connect, disconnect
 * and dialog work from the receiver, the server thread and clients is handled one message at a
 * time on that looper. Messages 1 and 2 maintain the mClients list of reply Messengers, and 3
 * starts a fresh ServerThread. Messages 17 and 19 start the service and connect the USB or
 * wireless display, while 18 and 20 both call disconnectUsbDisplay. Messages 21 to 24 cover the
 * notification-access check, the connection timeout and the checks after a client is accepted;
 * other codes are ignored.
 */
package com.teltario.linkrim;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltario.linkrim.pclink.ReflectionHelper;

final class ServiceMessageHandler extends Handler {
    final LinkRimService service;

    public ServiceMessageHandler(LinkRimService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Log.w("LinkRimService", "MSG_REGISTER_CLIENT");
                this.service.mClients.add(msg.replyTo);
                Log.d("LinkRimService", "MSG_REGISTER_CLIENT notifyClients");
                // A new client learns the state at once: 35 when CONNECTED, otherwise 36, after
                // which a notification channel is created with the same first argument
                // ServerThread passes for a non-loopback peer.
                if (this.service.connectionState == LinkRimService.State.CONNECTED) {
                    this.service.notifyClients(Message.obtain(null, 35));
                    return;
                }
                this.service.notifyClients(Message.obtain(null, 36));
                this.service.createNotificationChannel(true, false);
                return;
            case 2:
                Log.w("LinkRimService", "MSG_UNREGISTER_CLIENT");
                this.service.mClients.remove(msg.replyTo);
                return;
            case 3:
                Log.w("LinkRimService", "MSG_START_LISTENING");
                SharedPreferences prefs = this.service.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
                // The preference works as a one-shot guard: only a MSG_START_LISTENING that finds
                // auto_start_listening false replaces the server thread, and later ones return
                // with nothing done.
                if (!prefs.getBoolean("auto_start_listening", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("auto_start_listening", true);
                    editor.commit();
                    // The old thread is closed first so its listener is released before the new
                    // thread binds port 5577.
                    if (this.service.networkThread != null) {
                        this.service.networkThread.closeConnection();
                        this.service.networkThread = null;
                    }
                    this.service.networkThread = new ServerThread(this.service);
                    this.service.networkThread.start();
                    return;
                }
                return;
            case 17:
                Log.d("LinkRimService", "MSG_CONNECT_USB_DISPLAY");
                this.service.startService(new Intent(this.service.mContext, LinkRimService.class));
                this.service.showConnectingDialog();
                this.service.connectUsbDisplay();
                return;
            case 18:
                Log.d("LinkRimService", "MSG_DISCONNECT_USB_DISPLAY");
                this.service.disconnectUsbDisplay();
                return;
            case 19:
                Log.d("LinkRimService", "MSG_CONNECT_WIRELESS_DISPLAY");
                this.service.startService(new Intent(this.service.mContext, LinkRimService.class));
                this.service.showConnectingDialog();
                this.service.connectWirelessDisplay();
                return;
            case 20:
                Log.d("LinkRimService", "MSG_DISCONNECT_USB_DISPLAY");
                this.service.disconnectUsbDisplay();
                return;
            case 21:
                Log.d("LinkRimService", "MSG_CHECK_NOTIFICATION_ACCESS");
                this.service.checkNotificationAccess();
                return;
            case 22:
                // Message 22 acts only while the display is not CONNECTED, dismissing the
                // connecting dialog.
                if (this.service.displayState != LinkRimService.State.CONNECTED) {
                    Log.w("LinkRimService", "Connection timeout. Dismiss connecting dialog.");
                    this.service.sendBroadcast(new Intent("com.teltario.linkrim.action.DISMISS_CONNECTING"));
                    return;
                }
                return;
            case 23:
                // If the PC name arrived, the pending wireless confirm dialog is closed; if not
                // and the link is USB, the update dialog is shown, since PC info is needed to
                // authorize. In both cases the data thread is closed afterwards.
                if (this.service.pcNameReceived) {
                    Log.d("LinkRimService", "user not confirm trustlist dialog & timeout 1.5sec (usb)");
                    ReflectionHelper.closeWirelessConfirmDialog(this.service.mContext);
                } else if (LinkRimService.Interface.USB == this.service.interfaceType) {
                    Log.d("LinkRimService", "show update request dialog cause we need pc info to auth(usb)");
                    this.service.showUpdateDialog(this.service.mContext);
                }
                if (this.service.clientDataThread != null) {
                    this.service.clientDataThread.close();
                    return;
                }
                return;
            case 24:
                this.service.showUpdateDialog(this.service.mContext);
                return;
            default:
                return;
        }
    }
}
