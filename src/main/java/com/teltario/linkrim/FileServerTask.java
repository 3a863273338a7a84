package com.teltario.linkrim;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

import com.teltario.linkrim.pclink.BitmapUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

class FileServerTask implements Runnable {

	final FileChannel channel;

	FileServerTask(FileChannel channel) {
		this.channel = channel;
	}

	@Override
	public void run() {
		Log.i("FileChannel", "accepting clients");
		ServerSocket server = null;
		try {
			server = new ServerSocket();
			channel.serverSocket = server;
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(FileChannel.TCP_PORT));
			Log.d("FileChannel", "mServer = " + server);

			while (channel.mActive) {
				Socket socket = server.accept();
				Log.d("FileChannel", "mClient = " + socket);
				channel.mPackageManager.setComponentEnabledSetting(
						new ComponentName(channel.mContext, FileTransferActivity.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				synchronized (channel) {
					channel.socket = socket;
					channel.inputStream = socket.getInputStream();
					channel.mOutput = socket.getOutputStream();
					// wake the sender
					channel.notifyAll();
				}

				try {
					receiveFiles(new DataInputStream(socket.getInputStream()));
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				synchronized (channel) {
					channel.socket = null;
					channel.inputStream = null;
					channel.mOutput = null;
				}
				Log.d("FileChannel", "PC closed the connection");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// closed already by destroy, unless it came before the bind
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the link is over: stop the sender too
		synchronized (channel) {
			channel.mActive = false;
			channel.notifyAll();
		}
		Log.i("FileChannel", "End of thread.");
	}

	/**
	 * Read the files the PC sends into PC_LINK_DIR, until the PC closes.
	 */
	private void receiveFiles(DataInputStream input) throws IOException {
		new File(FileChannel.PC_LINK_DIR).mkdirs();
		File file = null;
		FileOutputStream output = null;
		try {
			while (channel.mActive) {
				int type = input.read();
				if (type == -1) // end of stream
					break;
				byte[] length = new byte[4];
				input.readFully(length);
				int l = BitmapUtils.bytesToInt(length);
				if (l < 0 || l > FileSenderThread.MAX_FRAME_LENGTH)
					throw new IOException("frame length out of range: " + l);
				byte[] data = new byte[l];
				input.readFully(data);

				switch (type) {
				case 48:
					// the name alone, so the file stays in PC_LINK_DIR
					file = new File(FileChannel.PC_LINK_DIR, new File(new String(data, "UTF-8")).getName());
					Log.d("FileChannel", "receive file: " + file);
					output = new FileOutputStream(file);
					break;
				case 49:
					output.write(data);
					break;
				case 50:
					output.close();
					output = null;
					scan(file.getPath());
					break;
				}
			}
		} finally {
			if (output != null)
				output.close();
		}
	}

	private void scan(String path) {
		synchronized (channel) {
			if (channel.mediaScanner != null && channel.mediaScanner.isConnected()) {
				channel.mediaScanner.scanFile(path, null);
			} else {
				// MediaScanListener scans it once connected
				channel.scanPending = true;
			}
		}
	}
}
