package com.teltario.linkrim;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {

	final FileChannel channel;

	MediaScanListener(FileChannel channel) {
		this.channel = channel;
	}

	@Override
	public void onMediaScannerConnected() {
		Log.d("FileChannel", "media scanner connected");
		synchronized (channel) {
			if (channel.scanPending) {
				// files received before the scanner was connected
				for (File file : new File(FileChannel.PC_LINK_DIR).listFiles()) {
					channel.mediaScanner.scanFile(file.getPath(), null);
				}
				channel.scanPending = false;
			}
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.d("FileChannel", "scan completed: " + path + " " + uri);
	}
}
