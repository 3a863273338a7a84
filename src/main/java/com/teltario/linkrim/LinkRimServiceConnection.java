/*
 * Keeps DiscoverService.mService in step with a bound service. It stores the binder when the
 * connection comes up and sets the field to null when it drops. A non-null mService therefore
 * means the bound service is currently reachable.
 */
package com.teltario.linkrim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class LinkRimServiceConnection implements ServiceConnection {
    final DiscoverService service;

    LinkRimServiceConnection(DiscoverService discoverService) {
        service = discoverService;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("DiscoverService", "onServiceConnected");
        service.mService = binder;
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.i("DiscoverService", "ServiceConnection - onServiceDisconnected !");
        service.mService = null;
    }
}
