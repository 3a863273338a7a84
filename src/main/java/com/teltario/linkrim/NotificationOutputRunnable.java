/*
 * Body of the output thread that drains the channel's queue of notification intents, handing each
 * to handleNotificationIntent in order. It waits on queueCondition while the queue is empty. It
 * ends when the channel goes inactive, the list is null or any exception is thrown.
 */
package com.teltario.linkrim;

import android.content.Intent;
import android.util.Log;

class NotificationOutputRunnable implements Runnable {
    private static final String TAG = "NotificationChannel";

    final NotificationChannel channel;

    NotificationOutputRunnable(NotificationChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        try {
          do{
            // closed before the checks, so an item added or a stop after them opens it again
            channel.queueCondition.close();
            if (channel.mActive && (channel.mNotificationList != null)) {
              if (channel.mNotificationList.size() == 0) {
                channel.queueCondition.block();
              } else {
                // The head is handled before it is removed, so it stays in the list while being
                // sent; remove then drops the first equal entry.
                Intent intent = channel.mNotificationList.get(0);
                channel.handleNotificationIntent(intent);
                channel.mNotificationList.remove(intent);
              }
            } else {
              Log.w(TAG, "mOutputThread: mActive = false");
              break;
            }
          }while(true);
        } catch (Exception e){
            Log.w(TAG, "mOutputThread: catch Exception e");
            e.printStackTrace();
        }
        Log.w(TAG, "output thread stop");
        return;
    }

}
