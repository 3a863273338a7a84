/*
 * Dialog button listener that runs the Runnable given at construction when clicked, and does
 * nothing when that Runnable is null.
 */
package com.teltario.linkrim.pclink;

import android.content.DialogInterface;

final class RunnableClickListener implements DialogInterface.OnClickListener {
    final Runnable callback;

    RunnableClickListener(Runnable r) {
        this.callback = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null)
            callback.run();
    }
}
