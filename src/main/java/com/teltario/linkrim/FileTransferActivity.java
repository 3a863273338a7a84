/*
 * Handles share intents by asking whether to send the shared files. The invalid-format message is
 * set up first, with OK finishing the activity. A single shared URI is resolved to a path and, if
 * that file exists, replaced by a prompt naming it. Multiple URIs get a prompt showing their
 * count. The click listeners receive this activity to finish it or start the send.
 */
package com.teltario.linkrim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileTransferActivity extends Activity {
	private Button cancelButton;
	private Button okButton;
	private TextView messageView;
	Context mContext;
	Intent intent;
	View.OnClickListener cancelListener = new FinishClickListener(this);
	
	
	private void showMultipleFilesPrompt(int numberOfFiles) {
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new SendMultipleClickListener(this));
		cancelButton.setOnClickListener(cancelListener);
		messageView.setText(String.format(mContext.getString(R.string.send_multiple_files_message), numberOfFiles));
	}

	private void showFilePrompt(String fileName, String filePath) {
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new SendFileClickListener(this, fileName, filePath));
		cancelButton.setOnClickListener(cancelListener);
		messageView.setText(String.format(mContext.getString(R.string.send_file_message), fileName));
	}
	
	private void showInvalidFormat() {
		messageView.setText(getString(R.string.invalid_format));
		cancelButton.setVisibility(View.GONE);
		// With cancel hidden, OK takes the cancel listener, so it only dismisses.
		okButton.setOnClickListener(cancelListener);
	}
	

	private void handleSharedUri(Uri uri) {
		String path = com.teltario.linkrim.pclink.FilePathResolver.getFilePath(mContext, uri);
		// A null path or a missing file leaves the invalid-format prompt in place.
		if (path != null) {
			Log.d("FileTransferActivity", "file path: " + path);
			File file = new File(path);
			if (file.exists()) {
				String filename = file.getName();
				showFilePrompt(filename, path);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.sendfile_dialog);
		messageView = (TextView)findViewById(R.id.message);

		okButton = (Button)findViewById(R.id.button2);
		cancelButton = (Button)findViewById(R.id.button1);
		okButton.setText(android.R.string.ok);
		// Shown first so any intent that is not a recognised, resolvable share ends on this
		// message.
		showInvalidFormat();

		intent = getIntent();
		if (intent != null) {
			Log.d("FileTransferActivity", "type: " + intent.getType());
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
	    		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    		handleSharedUri(uri);
			}
			else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (uris != null) {
					// A one-item list is handled like a single share; an empty list keeps the
					// invalid-format prompt.
					if (uris.size() == 1)
						handleSharedUri(uris.get(0));
					else if (uris.size() > 1){
						showMultipleFilesPrompt(uris.size());
					}
				}
			}
		}
    }
}
