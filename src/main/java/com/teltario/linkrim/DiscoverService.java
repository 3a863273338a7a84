/*
 * Runs discovery for a computer on the network. onCreate starts and binds LinkRimService, starts a
 * broadcast thread and posts a task to stop after 180 seconds. onPcDiscovered cancels any pending
 * broadcast stop, makes sure the service is bound, asks for broadcasting and schedules a stop
 * after 10 seconds. Both the posted tasks and the receiver hold this service, and the mActive flag
 * and sockets are shared with worker threads. onDestroy stops the thread, unregisters the
 * receiver, closes both sockets, removes both posted tasks, unbinds and drops the handler.
 */
package com.teltario.linkrim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.util.regex.Pattern;

public class DiscoverService extends Service {

	Thread mThread = null;
	DatagramSocket socket = null;
	private DatagramSocket replySocket = null;
	/**
	 * Group 1 captures the text between the prefix and suffix, for example "PC Link X END" gives
	 * "X".
	 */
	static final Pattern PC_LINK_PATTERN = Pattern.compile("PC Link (.+) END");
	/**
	 * Volatile because it is read by threads other than the one that clears it in onDestroy.
	 */
	volatile boolean mActive = false;
	private byte[] discoverPacket = null;
	private byte[] replyPacket = null;
	private DeviceBroadcastThread broadcastThread = null;
	private Handler mHandler;
	private Runnable stopBroadcastTask = new WakeStopTask(this);
	private Runnable stopServiceTask = new TimeoutStopTask(this);
	IBinder mService;
	private boolean bound;
	Runnable workerTask = new NetworkListenerTask(this);

	BroadcastReceiver mReceiver = new PcLinkConnectedReceiver(this);

	protected void onPcDiscovered() {
		// Removing the pending stop before reposting it makes each discovery restart the 10-second
		// window instead of adding a second stop.
		mHandler.removeCallbacks(stopBroadcastTask);
		{
			startService(new Intent(getApplicationContext(),
					LinkRimService.class));
			bindLinkRimService();
		}
		Log.d("DiscoverService",
				"Send reply-broadcast after receive broadcast from PC...");
		// resend;
		startBroadcast();
		// set timeout to 10s
		mHandler.postDelayed(stopBroadcastTask, 10000);
	}

	final void buildDiscoverPackets() {
		// Both texts carry the device model; for a model X the packets are "PC Link X END" and "PC
		// Link X2 END".
		String discoverText = "PC Link " + Build.MODEL
				+ " END";
		String replyText = "PC Link " + Build.MODEL
				+ "2 END";
		try {
			discoverPacket = discoverText.getBytes("UTF-8");
			replyPacket = replyText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset; UTF-8 is a charset every Java platform
			// must support.
			discoverPacket = discoverText.getBytes();
			replyPacket = replyText.getBytes();
			e.printStackTrace();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// the Service is being created
		Log.d("DiscoverService", "onCreate");
		mHandler = new Handler();
		registerReceiver(mReceiver, new IntentFilter("com.teltario.linkrim.action.PCLINK_CONNECTED"), "com.teltario.linkrim.permission.PCLINK", null);
		{
			startService(new Intent(getApplicationContext(),
					LinkRimService.class));
			bindLinkRimService();
		}
		startBroadcast();
		mHandler.postDelayed(stopServiceTask, 180000);
	}

	private void startBroadcast() {
		// Keeps at most one broadcast thread; a call while one is running leaves it in place.
		if (broadcastThread == null) {
			Log.d("DiscoverService", "start broadcast");
			broadcastThread = new DeviceBroadcastThread(this);
			broadcastThread.start();
		}
	}

	final void stopBroadcast() {
		if (broadcastThread != null) {
			Log.d("DiscoverService", "stop broadcast");
			broadcastThread.interrupt();
			// The field is cleared right after interrupt, so a later startBroadcast creates a
			// fresh thread.
			broadcastThread = null;
		}
	}
	
	private ServiceConnection linkRimConnection =  new LinkRimServiceConnection(this);
	private void bindLinkRimService() {
		if (!bound) {
			Log.d("DiscoverService", "bind service");
			bindService(new Intent(getApplicationContext(),
					LinkRimService.class), linkRimConnection,
					Context.BIND_AUTO_CREATE);
			// The bound flag makes repeat calls no-ops, so onCreate and onPcDiscovered can both
			// call it.
			bound=true;
		}
	}
	final void unbindLinkRimService()  {
		if(bound){
			Log.d("DiscoverService", "unbind service");
			unbindService(linkRimConnection);
			bound=false;
		}
	}
	
		@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("DiscoverService", "onDestroy");
		stopBroadcast();
		unregisterReceiver(mReceiver);
		{
			mActive = false;
			if (socket != null) {
				socket.close();
			}
			if (replySocket != null) {
				replySocket.close();
			}

			mThread = null;

			mHandler.removeCallbacks(stopBroadcastTask);
			mHandler.removeCallbacks(stopServiceTask);
		}
		{
			unbindLinkRimService();
		}

		// The handler is dropped only after both posted tasks have been removed from it.
		mHandler = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DiscoverService", "Received start id " + startId + ": " + intent
				+ ", Started sticky.");
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

}
