package com.teltario.linkrim;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class SendFileClickListener implements View.OnClickListener {

	final FileTransferActivity activity;
	private String fileName;
	private String filePath;

	SendFileClickListener(FileTransferActivity activity, String fileName, String filePath) {
		this.activity = activity;
		this.fileName = fileName;
		this.filePath = filePath;
	}

	@Override
	public void onClick(View v) {
		Log.d("FileTransferActivity", "send file: " + fileName);
		Intent intent = new Intent("com.teltario.linkrim.action.SEND");
		intent.putExtra("com.teltario.linkrim.extra.filepath", filePath);
		activity.sendBroadcast(intent);
		activity.finish();
	}
}
