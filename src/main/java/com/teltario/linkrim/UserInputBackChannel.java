package com.teltario.linkrim;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.teltario.linkrim.ipc.IPCLinkManager;
import com.teltario.linkrim.ipc.IPCLinkManagerStub;
import com.teltario.linkrim.pclink.AnalyticsTracker;
import com.teltario.linkrim.pclink.BitmapUtils;
import com.teltario.linkrim.pclink.ReflectionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Clipboard and input link with the PC while the display is connected.
 * Sends display size, orientation, clips, screen state and screenshots to the PC,
 * injects keys through the PC Link manager.
 */
public class UserInputBackChannel {
    private static final String TAG = "UserInputBackChannel";

    static final int TCP_PORT = 9989;

    static final int TYPE_DISPLAY_SIZE = 96; // "width:height"
    static final int TYPE_ORIENTATION = 97; // int, Configuration.orientation
    static final int TYPE_CLIP = 98; // text
    static final int TYPE_SCREEN_STATE = 99; // int, 1 on, 0 off
    static final int TYPE_SCREENSHOT = 100; // empty, a screenshot is being taken

    final Context mContext;
    private final InetAddress pcAddress;
    private final DisplayManager mDisplayManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable blankingTask = new BlankingTask();
    private final ServiceConnection managerConnection = new ManagerConnection();
    private volatile IPCLinkManager managerProxy;
    private boolean isBound;
    private volatile boolean mActive;
    private volatile ServerSocket serverSocket;
    private volatile Socket socket;
    private volatile OutputStream mOutput;
    private volatile Point displaySize;
    private volatile int orientation;
    private boolean screenOff;
    private int clipCount = 0;
    private int keyCount = 0;
    private final ArrayList<KeyEvent> pendingKeys = new ArrayList<KeyEvent>();

    /**
     * @param pcAddress the PC of the display link; over USB the PC comes from 127.0.0.1 (adb forward).
     */
    public UserInputBackChannel(Context context, InetAddress pcAddress) {
        mContext = context;
        this.pcAddress = pcAddress;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        orientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * Bind the PC Link manager and start accepting the PC.
     */
    public void start() {
        Log.d(TAG, "start");
        mActive = true;
        try {
            ComponentName componentName = new ComponentName("com.teltario.linkrim.service", "com.teltario.linkrim.service.PCLinkManagerService");
            Intent intent = new Intent("com.teltario.linkrim.service.PCLinkManagerService");
            intent.setComponent(componentName);
            isBound = mContext.bindService(intent, managerConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind PCLinkManagerService.", e);
        }
        new Thread(new AcceptTask(), TAG).start();
    }

    public void destroy() {
        Log.i(TAG, "destroy");
        mActive = false;
        mHandler.removeCallbacks(blankingTask);
        closeServer();
        closeClient();
        if (isBound) {
            mContext.unbindService(managerConnection);
            isBound = false;
        }
        managerProxy = null;
    }

    public void setDisplaySize(Point size) {
        displaySize = size;
        sendDisplaySize();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
        send(TYPE_ORIENTATION, BitmapUtils.intToBytes(orientation));
    }

    public void sendClip(ClipData clip) {
        String text = clip.getItemAt(0).coerceToText(mContext).toString();
        if (send(TYPE_CLIP, text.getBytes())) {
            clipCount++;
        }
    }

    public void sendKey(String name, boolean down) {
        injectKey(name, down, 0);
    }

    public void sendSystemKey(String name, boolean down) {
        injectKey(name, down, KeyEvent.FLAG_FROM_SYSTEM);
    }

    /**
     * Blank (off) or unblank the built-in display after delayMillis and tell the PC.
     */
    public void setScreenOff(boolean off, int delayMillis) {
        screenOff = off;
        mHandler.removeCallbacks(blankingTask);
        mHandler.postDelayed(blankingTask, delayMillis);
    }

    public void onScreenStateChanged(boolean on) {
        send(TYPE_SCREEN_STATE, BitmapUtils.intToBytes(on ? 1 : 0));
    }

    public void prepareScreenshot() {
        send(TYPE_SCREENSHOT, new byte[0]);
    }

    /**
     * Send the screenshot file in chunks, as the file link sends a file.
     */
    public void sendScreenshot(String path) {
        OutputStream out = mOutput;
        if (out == null) {
            return;
        }
        try {
            synchronized (out) {
                FileSenderThread.sendFile(out, new File(path));
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to send screenshot " + path, e);
        }
    }

    public void reportUsage(AnalyticsTracker analytics, float minutes) {
        analytics.logFrequency(mContext, clipCount, "Clipboard", null);
        analytics.logFrequencyRate(mContext, minutes, clipCount, "Clipboard", null);

        analytics.logFrequency(mContext, keyCount, "KeyEvent", null);
        analytics.logFrequencyRate(mContext, minutes, keyCount, "KeyEvent", null);
    }

    private void injectKey(String name, boolean down, int flags) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                KeyEvent.keyCodeFromString("KEYCODE_" + name), 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                flags, InputDevice.SOURCE_KEYBOARD);
        if (managerProxy == null) {
            // injected once the PC Link manager is bound
            pendingKeys.add(event);
            return;
        }
        inject(event);
    }

    private void inject(KeyEvent event) {
        try {
            managerProxy.injectInputEvent(event, 0);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                keyCount++;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to inject key " + event, e);
        }
    }

    private void sendDisplaySize() {
        Point size = displaySize;
        if (size != null) {
            send(TYPE_DISPLAY_SIZE, (size.x + ":" + size.y).getBytes());
        }
    }

    /**
     * Write one frame to the PC, if connected.
     * @return true if it was written.
     */
    private boolean send(int type, byte[] data) {
        OutputStream out = mOutput;
        if (out == null) {
            return false;
        }
        try {
            synchronized (out) {
                FileSenderThread.writeFrame(out, type, data, data.length);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to send type " + type, e);
            return false;
        }
    }

    private void closeServer() {
        ServerSocket server = serverSocket;
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeClient() {
        Socket client = socket;
        mOutput = null;
        socket = null;
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accept one PC at a time until destroy().
     */
    private class AcceptTask implements Runnable {
        @Override
        public void run() {
            try {
                ServerSocket server = new ServerSocket();
                serverSocket = server;
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(TCP_PORT));
                Log.d(TAG, "listening on " + server);
                while (mActive) {
                    Socket client = server.accept();
                    if (!client.getInetAddress().getHostAddress().equals("127.0.0.1")
                            && !client.getInetAddress().equals(pcAddress)) {
                        Log.w(TAG, "not the PC of the display link: " + client);
                        client.close();
                        continue;
                    }
                    socket = client;
                    Log.d(TAG, "PC connected: " + client);
                    try {
                        mOutput = client.getOutputStream();
                        sendDisplaySize();
                        send(TYPE_ORIENTATION, BitmapUtils.intToBytes(orientation));
                        InputStream input = client.getInputStream();
                        byte[] buffer = new byte[256];
                        while (mActive && input.read(buffer) != -1) {
                            // nothing to read from the PC, wait until it closes
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "PC connection ended: " + e);
                    }
                    closeClient();
                    Log.d(TAG, "PC disconnected");
                }
            } catch (IOException e) {
                Log.d(TAG, "server socket closed: " + e);
            }
            closeServer();
            Log.i(TAG, "End of thread.");
        }
    }

    private class ManagerConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "PCLinkManagerService connected");
            managerProxy = IPCLinkManagerStub.asInterface(service);
            for (KeyEvent event : pendingKeys) {
                inject(event);
            }
            pendingKeys.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            managerProxy = null;
        }
    }

    private class BlankingTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "updateDisplayBlanking blank = " + screenOff);
            try {
                ReflectionHelper.invokeMethod("updateBuiltInDisplayBlanking", new Class[]{Boolean.TYPE}, mDisplayManager, screenOff);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to update display blanking.");
            }
            onScreenStateChanged(!screenOff);
        }
    }
}
