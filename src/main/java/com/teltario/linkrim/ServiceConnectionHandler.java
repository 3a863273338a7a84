package com.teltario.linkrim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.teltario.linkrim.ipc.IPCLinkManagerStub;

/**
 * Tracks the bound manager service. managerProxy is null while unbound, and work that needs it
 * waits for onServiceConnected.
 */
class ServiceConnectionHandler implements ServiceConnection {
    final LinkRimService service;

    ServiceConnectionHandler(LinkRimService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        this.service.managerProxy = IPCLinkManagerStub.asInterface(service);
        // Enabling the input method needs the proxy, so if the display connected before the bind,
        // it is done here.
        if (this.service.displayState == LinkRimService.State.CONNECTED) {
            this.service.enableInputMethod();
        }
        // A notification access check that was refused earlier is retried once the proxy exists,
        // and the flag is cleared so it runs once.
        if (this.service.notificationAccessDenied) {
            this.service.checkNotificationAccess();
            this.service.notificationAccessDenied = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        this.service.managerProxy = null;
    }
}
