/*
 * Polls the running processes and keeps a per-process-name tally in the service's keyCounts map.
 * While notificationChannel reports recording, it also passes the name on to that channel. Each
 * run reschedules itself on pullHandler after 5000 ms, so a single post keeps it running every
 * five seconds.
 */
package com.teltario.linkrim;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

class ProcessPoller implements Runnable {
    final LinkRimService service;

    ProcessPoller(LinkRimService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ActivityManager am = (ActivityManager) this.service.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> it = procInfos.iterator();
            // Only the first reported process is counted per poll
            if (it.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = it.next();
                Log.w("LinkRimService", "---app importance: " + appProcess.importance + "appProcess.processName: " + appProcess.processName);
                // A name seen for the first time is stored as 1; a name already stored at 3
                // becomes 4.
                int count = 1;
                if (this.service.notificationChannel != null && this.service.notificationChannel.isRecording()) {
                    Log.w("LinkRimService", "update recording process");
                    this.service.notificationChannel.incrementRecordCount(appProcess.processName);
                }
                if (this.service.keyCounts.containsKey(appProcess.processName)) {
                    count = 1 + this.service.keyCounts.get(appProcess.processName);
                }
                this.service.keyCounts.put(appProcess.processName, count);
            }
        }
        // The reschedule sits outside the null check, so polling continues even when the process
        // list is null.
        this.service.pullHandler.postDelayed(this, 5000L);
    }
}
