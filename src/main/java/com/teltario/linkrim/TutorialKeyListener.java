/*
 * Closes the tutorial activity on the back key.
 */
package com.teltario.linkrim;

import android.view.KeyEvent;
import android.view.View;

class TutorialKeyListener implements View.OnKeyListener{
    final TutorialActivity activity;

    TutorialKeyListener(TutorialActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Consumes the back key; other keys return false so the view handles them as usual. The
        // key action is not checked, so this runs on both press and release.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            activity.finish();
            return true;
        }
        return false;
    }
}
