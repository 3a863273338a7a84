/*
 * Serves file transfers over TCP port 9988. The constructor connects a media scanner. start sets
 * mActive, launches a sender thread and a server thread that share the socket and stream fields,
 * then creates the shutdown signal. sendFiles queues requests on the sender thread. destroy clears
 * mActive, closes the connection, disables the share activity, opens the shutdown signal and
 * disconnects the scanner, so destroy expects start to have run first.
 */
package com.teltario.linkrim;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.ConditionVariable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class FileChannel {

	static final int TCP_PORT = 9988;
	static final String PC_LINK_DIR = Environment.getExternalStorageDirectory().toString() + "/PCLink";
	ServerSocket serverSocket;
	InputStream inputStream;
	OutputStream mOutput;
	FileSenderThread networkThread;
	Socket socket;
	ConditionVariable shutdownSignal;
	/**
	 * Volatile because the network threads read it while start and destroy set it.
	 */
	volatile boolean mActive;
	boolean scanPending = false;
	MediaScannerConnection mediaScanner = null;
	private Runnable networkRunnable = new FileServerTask(this);
	PackageManager mPackageManager;
	
	Context mContext;

	enum TransferState {
		Waiting,
		ViaMTP,
		ViaTCP
	}
	
	private void closeConnection() {
		Log.i("FileChannel", "closeConnection");
		// An exception from one close skips the closes after it in this block, but all four fields
		// are still set to null below.
		try {
			if (socket != null)
				socket.close();
			if (serverSocket != null)
				serverSocket.close();
			if (inputStream != null) 
				inputStream.close();
			if (mOutput != null)
				mOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		serverSocket = null;
		inputStream = null;
		mOutput = null;
	}
	 
	public void sendFiles(File files[], long length) {
		// Requests are dropped when start has not created the sender thread.
		if (networkThread != null)
		networkThread.enqueue(new TransferRequest(this, length, files));
	}
	
	public void sendFile(String path) {
		File file = new File(path);
		// Length is the file's size for a regular file; a directory or missing path gives 0.
		sendFiles(new File[] {file}, file.isFile() ? file.length() : 0);
	}
	
	
	public void destroy() {
		Log.i("FileChannel", "destroy");
		mActive = false;
		
		closeConnection();
		if (mPackageManager != null) {
			// Disables the share target so FileTransferActivity can no longer be launched;
			// DONT_KILL_APP keeps the process running.
			mPackageManager.setComponentEnabledSetting(
					new ComponentName(mContext, FileTransferActivity.class),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		mPackageManager = null;
		networkRunnable = null;
		shutdownSignal.open();
		if (mediaScanner != null)
			mediaScanner.disconnect();
		mediaScanner = null;
	}

	public void start() {
		Log.d("FileChannel", "start network thread");
		mActive = true;
		networkThread = new FileSenderThread(this);
		networkThread.start();
		Thread mThread = new Thread(networkRunnable);
		mThread.start();
		// Created after both threads start; destroy opens it to signal shutdown.
		shutdownSignal = new ConditionVariable(false);
	}
	
	public FileChannel(Context context, PackageManager packageManager) {
		mContext = context;
		mPackageManager = packageManager;

		mediaScanner = new MediaScannerConnection(mContext,
				new MediaScanListener(this));
		mediaScanner.connect();
	}
}
