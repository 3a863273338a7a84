/*
 * Wakes the screen and shows over the lock screen just long enough to forward an optional feedback
 * message. When its window is attached, it rebroadcasts the launching intent's extras if a
 * feedback string is present, then finishes.
 */
package com.teltario.linkrim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class DismissKeyguardActivity extends Activity {
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Intent it = getIntent();
		Intent request;
		// A broadcast is sent only when the intent carries this string extra, and it takes a copy
		// of all the intent's extras.
		String msg = it.getStringExtra("com.teltario.linkrim.action.notification.feedback");
		if (msg != null) {
			request = new Intent("com.teltario.linkrim.action.notification.feedback");
			request.putExtras(it);
			this.sendBroadcast(request);
		}
		this.finish();

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        Window win = getWindow();
        win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        // Window type and flags are set before super.onCreate, so they are in place when the
        // window is first set up.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
