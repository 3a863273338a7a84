/*
 * Asks the user to allow a wireless display connection from a computer named in the launching
 * intent's extras, optionally remembering it. The flow matches the trust-list dialog: onCreate
 * loads copies of the name and id sets and defaults trusted to true, and the checkbox updates
 * trusted. Confirm broadcasts a display connect action and, if trusted, saves both sets. Refusal
 * broadcasts a do-not-allow action with no extras. The close receiver is registered in onCreate
 * and removed in onDestroy.
 */
package com.teltario.linkrim;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class ConfirmConnectionDialog extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private Context mContext;
	private boolean trusted;
	/**
	 * The receiver is given this activity so the close action can end the dialog; it lives between
	 * onCreate and onDestroy.
	 */
	BroadcastReceiver mReceiver = new ConfirmConnectionReceiver(this);
    String mName;
    String computerId;
    private Set<String> trustList;
    private Set<String> trustListIds;


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		trusted = isChecked;

	}

	@Override
	public void onClick(View v) {
		Intent commandIntent;
		SharedPreferences mPrefs;
		SharedPreferences.Editor editor;
		switch (v.getId()) {
		case R.id.confirm:
			commandIntent = new Intent("com.teltario.linkrim.action.CONNECT_WIRELESS_DISPLAY");
			commandIntent.putExtra("trusted", trusted);
			mContext.sendBroadcast(commandIntent);
			// When trusted, name and id are appended to their sets; a duplicate leaves a set
			// unchanged, and the copies are written back with a synchronous commit.
			if (trusted) {
				trustList.add(mName);
				trustListIds.add(computerId);
				mPrefs = getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
				editor = mPrefs.edit();
				editor.putStringSet("trustlist", trustList);
				editor.putStringSet("trustlistid", trustListIds);
				editor.commit();
			}
			finish();
			break;
		case R.id.dont_allow:
			// Unlike confirm, this broadcast carries no trusted extra.
			commandIntent = new Intent("com.teltario.linkrim.aciton.ACTION_DO_NOT_ALLOW_CONNECTION");
			mContext.sendBroadcast(commandIntent);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w("ConfirmConnnectionDialog", "dialog create");
		setRequestedOrientation(this.getResources().getConfiguration().orientation);
		setContentView(R.layout.confirn_connection_dialog);
		setFinishOnTouchOutside(false);
		mContext = this.getApplicationContext();

		// Register the broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltario.linkrim.action.CLOSE_WIRELESS_CONFIRM_DIALOG");
		// The close action is accepted only from holders of the app's permission.
		registerReceiver(mReceiver, filter, "com.teltario.linkrim.permission.PCLINK", null);

		Button confirm_button = (Button) findViewById(R.id.confirm);
		Button dont_allow_button = (Button) findViewById(R.id.dont_allow);
		confirm_button.setOnClickListener(this);
		dont_allow_button.setOnClickListener(this);
		CheckBox checkbox = (CheckBox) findViewById(R.id.add_trustlist_checkbox);
		checkbox.setOnCheckedChangeListener(this);
		Bundle extras = getIntent().getExtras();
		mName = extras.getString("com.teltario.linkrim.extra.computername");
		Log.w("ConfirmConnnectionDialog", "PC name = "+mName);
		computerId= extras.getString("com.teltario.linkrim.extra.computerid");
		Log.w("ConfirmConnnectionDialog", "PC Id = "+computerId);

		TextView text_view = (TextView) findViewById(R.id.dialog_description);
		text_view.setText(String.format(mContext.getString(R.string.wirelessconfirm_dialog_description), mName));

		// Load the trust list of computers that do not need the consent next
		// time; copies, so that changes to them are saved on commit.
		SharedPreferences mPrefs;
		mPrefs = getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
		// The stored sets are copied into new HashSets, so additions in onClick touch only the
		// copies until committed.
		trustList = new HashSet<String>(mPrefs.getStringSet("trustlist", new HashSet<String>()));
		trustListIds = new HashSet<String>(mPrefs.getStringSet("trustlistid", new HashSet<String>()));
		// Confirming without touching the checkbox counts as trusted.
		trusted = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

}
