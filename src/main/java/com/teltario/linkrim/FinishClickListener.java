package com.teltario.linkrim;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

	final FileTransferActivity activity;

	FinishClickListener(FileTransferActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
