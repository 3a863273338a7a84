package com.teltario.linkrim;

import android.util.Log;

import com.teltario.linkrim.pclink.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

class FileSenderThread extends Thread {

	// the largest frame a link reads from the PC
	static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

	final FileChannel channel;
	private LinkedList<TransferRequest> requests = new LinkedList<TransferRequest>();

	FileSenderThread(FileChannel channel) {
		this.channel = channel;
	}

	void enqueue(TransferRequest request) {
		synchronized (channel) {
			requests.add(request);
			channel.notifyAll();
		}
	}

	static void writeFrame(OutputStream output, int type, byte[] data, int length) throws IOException {
		output.write(type);
		output.write(BitmapUtils.intToBytes(length), 0, 4);
		output.write(data, 0, length);
	}

	/**
	 * Send a file in chunks: its name, the chunks, then the end mark.
	 */
	static void sendFile(OutputStream output, File file) throws IOException {
		FileInputStream stream = new FileInputStream(file);
		try {
			byte[] name = file.getName().getBytes();
			writeFrame(output, 48, name, name.length);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = stream.read(buffer)) > 0) {
				writeFrame(output, 49, buffer, read);
			}
			writeFrame(output, 50, buffer, 0);
		} finally {
			stream.close();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				TransferRequest request;
				OutputStream output;
				synchronized (channel) {
					// wait for something to send and a PC to send it to
					while (channel.mActive && (requests.isEmpty() || channel.mOutput == null))
						channel.wait();
					if (!channel.mActive)
						break;
					request = requests.removeFirst();
					output = channel.mOutput;
				}
				Log.d("FileChannel", "send " + request.files.length + " files, " + request.length + " bytes");
				try {
					for (File file : request.files) {
						sendFile(output, file);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i("FileChannel", "End of thread.");
	}
}
