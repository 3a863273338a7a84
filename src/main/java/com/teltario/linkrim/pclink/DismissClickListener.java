/*
 * Dialog button listener that only closes its dialog, whichever button was pressed.
 */
package com.teltario.linkrim.pclink;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
