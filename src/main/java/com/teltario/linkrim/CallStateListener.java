/*
 * Turns telephony call-state changes into PC Link notification calls on the owning LinkRimService,
 * sharing its callNotificationPosted and screenOffPending flags. Ringing looks up a contact name
 * and posts a PHONE_CALL notification. When the screen-off system property is "1", ringing also
 * asks clipboardSync to lift the screen-off and marks it pending. Offhook and idle withdraw the
 * notification only if one was posted, and idle also replays a pending screen-off through
 * showScreenOffCountdown, consuming the flag set while ringing.
 */
package com.teltario.linkrim;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.teltario.linkrim.pclink.ReflectionHelper;

class CallStateListener extends PhoneStateListener {
    final LinkRimService service;

    CallStateListener(LinkRimService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // The posted flag stops a removal from being sent for a call that never rang here,
                // such as one that reaches offhook without ringing first.
                if (this.service.callNotificationPosted) {
                    this.service.sendNotificationRemoved(LinkRimService.NotificationType.PHONE_CALL);
                }
                this.service.callNotificationPosted = false;
                if (this.service.screenOffPending) {
                    this.service.showScreenOffCountdown();
                    this.service.screenOffPending = false;
                    return;
                }
                return;
            case TelephonyManager.CALL_STATE_RINGING:
                String name = LinkRimService.getContactName(this.service.mContext, phoneNumber);
                this.service.callNotificationPosted = true;
                this.service.postNotification(LinkRimService.NotificationType.PHONE_CALL, name);
                if ("1".equals(ReflectionHelper.getSystemProperty("service.usbdisplay.screen.off"))) {
                    if (this.service.clipboardSync != null) {
                        this.service.clipboardSync.setScreenOff(false, 0);
                    }
                    this.service.screenOffPending = true;
                    return;
                }
                return;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (this.service.callNotificationPosted) {
                    this.service.sendNotificationRemoved(LinkRimService.NotificationType.PHONE_CALL);
                }
                this.service.callNotificationPosted = false;
                return;
            default:
                return;
        }
    }
}
