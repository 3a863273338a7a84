/*
 * Forwards each new primary clip to the service's clipboardSync, but only when that object exists
 * and the clip description carries the text/plain MIME type; other clips, or changes while
 * clipboardSync is null, are dropped.
 */
package com.teltario.linkrim;

import android.content.ClipboardManager;
import android.util.Log;

class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    final LinkRimService service;

    ClipChangeListener(LinkRimService service) {
        this.service = service;
    }

    @Override
    public void onPrimaryClipChanged() {
        if (this.service.clipboardSync != null && this.service.clipboardManager.getPrimaryClipDescription() != null
                && this.service.clipboardManager.getPrimaryClipDescription().hasMimeType("text/plain")) {
            Log.w("LinkRimService", "onPrimaryClipChanged," + this.service.clipboardManager.getPrimaryClipDescription());
            this.service.clipboardSync.sendClip(this.service.clipboardManager.getPrimaryClip());
        }
    }
}
