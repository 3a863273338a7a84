/*
 * Runnable that broadcasts the FINISH_LINKRIMACTIVITY action through the service each time it
 * runs.
 */
package com.teltario.linkrim;

import android.content.Intent;

class FinishActivityTask implements Runnable {
    final LinkRimService service;

    FinishActivityTask(LinkRimService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.sendBroadcast(new Intent("com.teltario.linkrim.action.FINISH_LINKRIMACTIVITY"));
    }
}
