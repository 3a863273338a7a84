package com.teltario.linkrim;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

class SendMultipleClickListener implements View.OnClickListener {

	final FileTransferActivity activity;

	SendMultipleClickListener(FileTransferActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ArrayList<Uri> uris = activity.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		Intent intent = new Intent("com.teltario.linkrim.action.SEND_MULTIPLE");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		activity.sendBroadcast(intent);
		activity.finish();
	}
}
