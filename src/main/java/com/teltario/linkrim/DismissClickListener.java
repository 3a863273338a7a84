/*
 * Click listener that closes the given about dialog whenever the view it is attached to is
 * clicked.
 */
package com.teltario.linkrim;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final AboutDialogFragment dialog;

    DismissClickListener(AboutDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
