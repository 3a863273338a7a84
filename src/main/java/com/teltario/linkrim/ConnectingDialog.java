/*
 * Shows a waiting screen whose only control is a cancel button. Cancel broadcasts a disconnect
 * action and finishes, and the back key is ignored, so within the UI cancel is the only exit. A
 * receiver is registered for a USB display connected action and for a dismiss action restricted to
 * holders of the app's permission.
 */
package com.teltario.linkrim;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class ConnectingDialog extends Activity implements View.OnClickListener {

	static String TAG = "ConnectingDialog";
	BroadcastReceiver mReceiver = new ConnectingDialogReceiver(this);

	@Override
	public void onClick(View v) {
		Intent commandIntent;
		commandIntent = new Intent("com.teltario.linkrim.action.DISCONNECT_PCLINK");
		sendBroadcast(commandIntent);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.connecting_dialog);
		Log.w(TAG, "Launch Connecting Dialog");

		Button cancel_button = (Button) findViewById(R.id.cancel);
		cancel_button.setOnClickListener(this);

		// Register the broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.display.action.USB_DISPLAY_CONNECTED");
		// The same receiver is registered twice with different filters; the single
		// unregisterReceiver in onDestroy removes both registrations.
		registerReceiver(mReceiver, filter);
		// this app's own action, from holders of its permission only
		registerReceiver(mReceiver, new IntentFilter("com.teltario.linkrim.action.DISMISS_CONNECTING"),
				"com.teltario.linkrim.permission.PCLINK", null);

	}
	
	@Override
    public void onBackPressed() {
			//do nothing;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
