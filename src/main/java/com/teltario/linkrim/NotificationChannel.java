/*
 * Streams notifications, app icons and files from the device to a connected peer, framing each
 * field as an optional one-byte type, a four-byte length and the payload. start() sets up the
 * queue, maps and counters, registers the action and screen-state receivers and launches the
 * reading thread. addNotificationToQueue() appends intents and opens queueCondition so a waiting
 * consumer can proceed. handleNotificationIntent(), sendAppIcon(), sendFile() and onToggle() each
 * lock mOutput, so one message's frames are never interleaved with another's. destroy() reports
 * collected counts, writes a stop byte, closes the sockets, unregisters the receivers and briefly
 * waits for the reading thread.
 */
package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;

import com.teltario.linkrim.pclink.AnalyticsTracker;
import com.teltario.linkrim.pclink.BitmapUtils;
import com.teltario.linkrim.pclink.ReflectionHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Passes itself to ScreenStateReceiver.register() in start(), which is how onToggle() is reached.
 */
public class NotificationChannel implements BooleanCallback {
    /**
     * Null until start() and again after destroy(); while null, addNotificationToQueue() drops
     * intents silently.
     */
    ArrayList<Intent> mNotificationList = null;
    /**
     * Volatile because start() and destroy() change it from one thread while the worker runnables
     * read it on others.
     */
    volatile boolean mActive;
    /**
     * Keeps the last title and text sent for each package and id pair so that an unchanged repost
     * can be dropped.
     */
    private Map<PackageIdKey, TitledItems> notificationMap = null;
    /**
     * Reported entry by entry to usageReporter in destroy(), then discarded.
     */
    Map<String, Integer> launchCounts = null;
    /**
     * Doubles as the lock object for every write sequence; null whenever there is no connection.
     */
    OutputStream mOutput;
    DataInputStream inputStream;
    Context mContext;
    private ScreenStateReceiver screenStateReceiver;
    Socket socket;
    int timeoutMillis = 0;
    public int fileTransferCount = 0;
    boolean suspendMode;
    volatile boolean connectionAllowed = false;
    int displayOffCount = 0;
    AnalyticsTracker usageReporter;
    boolean trackingEnabled = false;
    String remoteName = null;
    String remoteId = null;
    private String uuid = null;
    private boolean recording = false;
    boolean hasPCLinkManager = false;
    /**
     * Created in start(); opened on each enqueue and once more in destroy() to release a blocked
     * waiter.
     */
    ConditionVariable queueCondition;
    /**
     * Stays NONE unless the constructor finds the service installed.
     */
    PCLinkManagerState  platformState = PCLinkManagerState.NONE;
    public int supportedFeatures = 0;
    BroadcastReceiver mReceiver = new NotificationChannelReceiver(this);
    private Runnable readTask = new ServerAcceptRunnable(this);
    Runnable outputTask = new NotificationOutputRunnable(this);
    /**
     * Per-package counters; stopRecording() reports each one multiplied by 5.
     */
    private HashMap<String, Integer> recordCounts;
    Thread outputThread;
    private Runnable cleanupTask = new TimeoutRunnable(this);
    ServerSocket serverSocket;
    private Thread readThread;

    public NotificationChannel(Context context, boolean isWifi, AnalyticsTracker tracker) {
        Log.v("NotificationChannel", "NotificationChannel isWifi: " + isWifi);
        mContext = context;
        // The timeout is 10000 ms over Wi-Fi and 5000 ms otherwise.
        timeoutMillis = (isWifi ? 10000 : 5000);
        usageReporter = tracker;
        hasPCLinkManager = ReflectionHelper.isServiceInstalled(mContext);
        // With the service present, SDK levels below Lollipop map to KITKAT and all others to
        // LOLLIPOP.
        if (hasPCLinkManager) {
            platformState = PCLinkManagerState.LOLLIPOP;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                platformState = PCLinkManagerState.KITKAT;
        } 
        screenStateReceiver = null;
        suspendMode = false;
    }

    /**
     * Register BroadcastReceiver.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltario.linkrim.aciton.ACTION_DO_NOT_ALLOW_SERVICE_CONNECTION");
        filter.addAction("com.teltario.linkrim.action.CONNECT_WIRELESS_SERVICE");
        filter.addAction("com.teltario.linkrim.action.ACTION_SEND_NOTIFICATION_FIRST_TO_PC");
        // Only senders holding the PCLINK permission can deliver these actions to mReceiver.
        mContext.registerReceiver(mReceiver, filter, "com.teltario.linkrim.permission.PCLINK", null);
    }

    /**
     * Send disconnect broadcast.
     */
    final void sendDisconnectBroadcast() {
        Log.d("NotificationChannel", "Send disconnect pc link intent from NotificationChannel");
        Intent intent = new Intent("com.teltario.linkrim.action.DISCONNECT_PCLINK");
        mContext.sendBroadcast(intent);
    }

    /**
     * Return the stored unique ID, creating and saving one if none exists.
     * @return uuid.
     */
    final String getOrCreateUuid() {
        // Shares this preferences file with the per-package enable flags read in
        // handleNotificationIntent().
        SharedPreferences sp = mContext.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
        uuid = sp.getString("uuid", null);
        // The ID is generated once and then kept; commit() writes it synchronously, so the next
        // call reads the same value.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("uuid", uuid);
            editor.commit();
        }
        return uuid;
    }

    /**
     * Close streams and connections.
     */
    final void closeConnection() {
        Log.i("NotificationChannel", "closeConnection");
        // If one close throws, the remaining closes are skipped, but the fields below are still
        // nulled, so isConnected() reports false afterwards.
        try {
            if (socket != null) {
                socket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (mOutput != null) {
                mOutput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } 
        mOutput = null;
        socket = null;
        serverSocket = null;
    }

    /**
     * Send the application icon of the given package.
     * @param packageName, the package name of app.
     */
    final void sendAppIcon(String packageName) {
        if (null != mOutput) {
            byte[] bitmapData = null;
            Bitmap bitmap = null;
            PackageManager pm = mContext.getPackageManager();
            // Finds the package by a linear scan of all installed applications; if it is not
            // installed, the method returns without writing anything.
            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
            try {
                Iterator<ApplicationInfo> iterator = installedApplications.iterator();
                ApplicationInfo applicationInfo = null;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                    applicationInfo = iterator.next();
                } while (0 != applicationInfo.packageName.compareTo(packageName));
                // Holding the lock keeps the icon frame and the package-name frame that follows it
                // adjacent on the stream.
                synchronized(mOutput) {
                    bitmap = BitmapFactory.decodeResource(pm.getResourcesForApplication(applicationInfo), applicationInfo.icon);
                    if (null != bitmap) {
                        bitmapData = BitmapUtils.bitmapToPngBytes(bitmap);
                        bitmap.recycle();
                    }
                    if (bitmapData != null) {
                        // Type 65 carries the PNG bytes; the package name follows with no type
                        // byte (-1), so the reader sees it as the second half of the same message.
                        writeBytes(65, bitmapData);
                        writeString(-1, applicationInfo.packageName);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Write a string to mOutput.
     * @throws IOException
     */
    void writeString(int typeId, String s) throws IOException {
        // Frame layout: the type byte unless typeId is -1, then a four-byte length, then the
        // bytes. For example, writeString(4, "Hi") writes 0x04, the length 2, then two bytes.
        // write(int) keeps only the low eight bits, so types such as 0xf0 take one byte.
        if (mOutput == null) {
            Log.d("NotificationChannel", "mOutput is null when writeStringToOutputStream...return. ");
            return;
        }
        if (-1 != typeId) {
            mOutput.write(typeId);
        }
        // A null string becomes a zero-length frame; the start and end markers of a notification
        // message use this form.
        if (s == null) {
            mOutput.write(BitmapUtils.intToBytes(0), 0, 4);
            return;
        }
        // Encodes with the platform default charset, which is UTF-8 on Android.
        byte[] bytes = s.getBytes();
        mOutput.write(BitmapUtils.intToBytes(bytes.length), 0, 4);
        mOutput.write(bytes, 0, bytes.length);
    }

    /**
     * Write byte array to mOutput.
     * @throws IOException
     */
    void writeBytes(int typeId, byte[] bytes) throws IOException {
        // A null array writes nothing, not even the type byte, so the reader gets no empty frame
        // for it.
        if (null != mOutput && null != bytes) {
            if (-1 != typeId) {
                mOutput.write(typeId);
            }
            mOutput.write(BitmapUtils.intToBytes(bytes.length), 0, 4);
            mOutput.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Add Intent to notification list.
     */
    public void addNotificationToQueue(Intent intent) {
        Log.d("NotificationChannel", "addNotificationToQueue");
        if (null != mNotificationList) {
            mNotificationList.add(intent);
            // Wakes a consumer blocked on queueCondition; the condition stays open until someone
            // closes it.
            queueCondition.open();
        }
    }

    /**
     * Determine whether it is the same notification.
     */
    boolean isSameNotification(String[] notificationMessages, String[] intentMessages,
            String notificationTitle, String intentTitle) {
        // Titles must be equal. Both arrays null counts as the same; exactly one null does not.
        // Equal-length arrays are compared element by element, so {"a"} and {"a"} match. Two empty
        // arrays fall through both branches and are treated as different.
        boolean r = false;
        if (notificationTitle.equals(intentTitle)) {
            if (notificationMessages != null && intentMessages != null) {
                if (notificationMessages.length == intentMessages.length) {
                    if (notificationMessages.length == 1) {
                        if (notificationMessages[0].equals(intentMessages[0])) {
                            r = true;
                        }
                    }
                    else if (notificationMessages.length > 1){
                        r = Arrays.equals(notificationMessages, intentMessages);
                    }
                }
            }
            else if (notificationMessages == intentMessages) {
                r = true;
            }
        }
        return r;
    }

    /**
     * Handle the notification intent.
     * Pack notification information to output stream.
     */
    public void handleNotificationIntent(Intent intent) {
        if (mOutput == null) {
            Log.w("NotificationChannel", "output stream is null");
            return;

        }
        if (intent == null) {
            Log.w("NotificationChannel", "notification is null");
            return;

        }

        // The lock covers the duplicate check as well as the writes, so two intents for the same
        // key cannot both pass the check at once.
        synchronized (mOutput) {
            String action = intent.getAction();
            String packageName = intent.getStringExtra("com.teltario.linkrim.extra.notification.packagename");
            SharedPreferences sp = mContext.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
            // Packages are enabled by default; storing false under the package name mutes them.
            boolean enabled = sp.getBoolean(packageName, true);
            if (!enabled) {
                Log.w("NotificationChannel", "notification is disable: " + packageName);
                return;
            }
            int messageId = intent.getIntExtra("com.teltario.linkrim.extra.notification.id", 0);
            // -3 and -1 mark extras that are absent; such fields are left out of the message
            // below.
            int priority = intent.getIntExtra("com.teltario.linkrim.extra.notification.priority", -3);
            int hasFullScreenIntent = intent.getIntExtra("com.teltario.linkrim.extra.notification.has_fullscreenintent", -1);
            int hasSound = intent.getIntExtra("com.teltario.linkrim.extra.notification.has_sound", -1);
            int hasVibrate = intent.getIntExtra("com.teltario.linkrim.extra.notification.has_vibrate", -1);
            String title = intent.getStringExtra("android.title");
            String[] messages = intent.getStringArrayExtra("android.text");
            byte[] bitmapData = intent.getByteArrayExtra("android.largeIcon");
            String appName = intent.getStringExtra("com.teltario.linkrim.extra.notification.appname");
            String[] actionLabels = intent.getStringArrayExtra("com.teltario.linkrim.extra.notification.actions");
            PackageIdKey packageKey = new PackageIdKey(this, packageName, messageId);
            // A removal drops the stored entry. A repost with the same title and text returns
            // before anything is written. Any other content is stored and then sent.
            if (null != notificationMap) {
                TitledItems item = notificationMap.get(packageKey);
                if (null != item) {
                    if ((action.compareTo("com.teltario.linkrim.notification.removed") == 0)) {
                        notificationMap.remove(packageKey);
                    } else {
                        boolean isSame = isSameNotification(item.getItems(), messages, item.getTitle(), title);
			if (isSame) {
                            return;
                        }
                        TitledItems ti = new TitledItems(this, title, messages);
                        notificationMap.put(packageKey, ti);
                    }
                } else {
                   TitledItems ti = new TitledItems(this, title, messages);
                    notificationMap.put(packageKey, ti);
                }
            }

            Log.i("NotificationChannel", "send Notification");

            try {
                // A message starts with a zero-length marker frame, type 0 for posted or type 10
                // for removed, and ends with the type 1 frame at the bottom. An intent with any
                // other action gets no start marker.
                if (action.compareTo("com.teltario.linkrim.notification.posted") == 0) {
                    writeString(0, null);
                } else if (action.compareTo("com.teltario.linkrim.notification.removed") == 0) {
                    writeString(10, null);
                }

                if (title != null) {
                    writeString(4, title);
                }
                if (messages != null) {
                    for (int i = 0; i < messages.length; ++i) {
                        if (messages[i] != null) {
                            writeString(5, messages[i]);
                        }
                    }
                }
                if (bitmapData != null) {
                    Log.d("NotificationChannel", "icon size: " + bitmapData.length);
                    writeBytes(3, bitmapData);
                }

                if (packageName != null) {
                    Log.d("NotificationChannel", "package name: " + packageName);
                    writeString(2, packageName);
                    // The id has no type byte, so the reader takes it as the continuation of the
                    // type 2 package frame.
                    writeInt(-1, messageId);
                }

                if (priority != -3) {
                    Log.d("NotificationChannel", "priority: " + priority);
                    writeInt(12, priority);
                }

                if (hasFullScreenIntent != -1) {
                    Log.d("NotificationChannel", "hasFullScreenIntent: " + hasFullScreenIntent);
                    writeInt(13, hasFullScreenIntent);
                }

                if (hasSound != -1) {
                    Log.d("NotificationChannel", "hasSound: " + hasSound);
                    writeInt(14, hasSound);
                }

                if (hasVibrate != -1) {
                    Log.d("NotificationChannel", "hasVibrate: " + hasVibrate);
                    writeInt(15, hasVibrate);
                }

                if (appName != null) {
                    Log.d("NotificationChannel", "app name: " + appName);
                    writeString(6, appName);
                }

                if (actionLabels != null) {
                    for (String label : actionLabels) {
                        if (label != null) {
                            writeString(8, label);
                            // The action icon is read from the extra keyed by its label, matching
                            // how NotificationListener attaches it; when that icon is absent,
                            // writeBytes() emits nothing after the label.
                            writeBytes(9, intent.getByteArrayExtra(label));
                        }
                    }
                }

                writeString(1, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Write an int to output stream.
     * @throws IOException
     */
    void writeInt(int typeId, int value) throws IOException {
        // Every int goes out as a length of 4 followed by the value: 9 bytes with a type byte, or
        // 8 when typeId is -1.
        if (mOutput == null) {
            Log.d("NotificationChannel", "mOutput is null when writeIntToOutputStream...return. ");
            return;
        }
        if (-1 != typeId) {
            mOutput.write(typeId);
        }
        mOutput.write(BitmapUtils.intToBytes(4), 0, 4);
        mOutput.write(BitmapUtils.intToBytes(value), 0, 4);
    }

    /**
     * Send a file to output stream in chunks.
     * @param path, the path of the file.
     */
    public void sendFile(String path) {
        if (mOutput != null) {
            try {
                // The lock is held for the whole transfer, so notifications wait until the file is
                // finished.
                synchronized (mOutput) {
                    File file = new File(path);
                    writeString(48, file.getName());
                    FileInputStream stream = new FileInputStream(path);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        // Sends a name frame (48), chunks of at most 8192 bytes each framed as
                        // type 49, then an empty end frame (50). For example, a 20000-byte file
                        // goes as chunks of 8192, 8192 and 3616 bytes. The total comes from
                        // file.length() read when the loop starts.
                        for (long remaining = file.length(); remaining > 0L; remaining -= (long) read) {
                            read = stream.read(buffer, 0, (int) (remaining < buffer.length ? remaining : buffer.length));
                            mOutput.write(49);
                            mOutput.write(BitmapUtils.intToBytes(read), 0, 4);
                            mOutput.write(buffer, 0, read);
                        }
                        writeString(50, null);
                    } finally {
                        stream.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Report the recorded counts of each package and stop recording.
     */
    public void stopRecording() {
        // Each count is logged multiplied by 5; a count of 3 is reported as 15.
        if (recording && recordCounts != null) {
            Set<String> apps = recordCounts.keySet();
            for (String packageName : apps) {
                System.out.println("------------------------------------------------");
                System.out.println("key: " + packageName + " value: " + recordCounts.get(packageName) * 5);
                if (usageReporter != null) {
                    usageReporter.logRecordedProcessTime(mContext, packageName, recordCounts.get(packageName) * 5);
                }
            }
            recordCounts.clear();
        }
        // The flag is cleared even when recording was off or no counts exist.
        recording = false;
    }

    /**
     * Determine whether it has a read task.
     */
    public boolean hasReadTask() {
        // Becomes false once destroy() has run.
        return readTask != null; 
    }

    public void destroy() {
        Log.i("NotificationChannel", "destroy");
        // Cleared first so that worker threads woken below see the channel as inactive.
        mActive = false;

        if (mNotificationList != null) {
            mNotificationList.clear();
        }
        mNotificationList = null;

        if (notificationMap != null) {
            notificationMap.clear();
        }
        notificationMap = null;
        // Launch counts go to the tracker before the map is dropped; they are not kept across
        // start() calls.
        if (launchCounts != null) {
            Set<String> packageNames = launchCounts.keySet();
            for (String key : packageNames) {
                System.out.println("------------------------------------------------");
                System.out.println("key: " + key + " value: " + launchCounts.get(key));
                if (usageReporter != null) {
                    usageReporter.logNotificationLaunch(mContext, key, launchCounts.get(key));
                }
            }
            launchCounts.clear();
        }
        launchCounts = null;
        stopRecording();
        if (recordCounts != null) {
            recordCounts.clear();
        }
        recordCounts = null;

        // interrupt wait state
        queueCondition.open();
        try {
            if (mOutput != null) {
                Log.d("NotificationChannel", "send stop message");
                // The stop message is a single byte with no length, and the one-second sleep gives
                // it time to go out before the sockets are closed.
                mOutput.write(0xff);
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.closeConnection();
        readTask = null;
        // Both receiver fields are nulled under the lock, so a second destroy() does not
        // unregister again.
        synchronized (this) {
            if (mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            if (screenStateReceiver != null) {
                screenStateReceiver.unregister(mContext);
                screenStateReceiver = null;
            }
        }
        // let the reading thread end (and send its last broadcasts) before another channel takes the port
        if (readThread != null && readThread != Thread.currentThread()) {
            try {
                readThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Report usage frequencies to the tracker.
     */
    public void reportUsage(float value) {
        // start() resets trackingEnabled to false, so nothing is reported unless it was set
        // afterwards.
        if (trackingEnabled && usageReporter != null) {
            usageReporter.logFrequency(mContext, fileTransferCount, "FileTransfer", null);
            usageReporter.logFrequencyRate(mContext, value, fileTransferCount, "FileTransfer", null);

            usageReporter.logFrequency(mContext, displayOffCount, "SwitchDisplayoff", null);
            usageReporter.logFrequencyRate(mContext, value, displayOffCount, "SwitchDisplayoff", null);
        }
    }

    @Override
    public void onToggle(boolean isScreenOff) {
        int msgid;
        Log.d("NotificationChannel", "onSuspendModeChanged: isScreenOff=" + isScreenOff);
        // Only a screen-on event leaves suspend mode; a screen-off event does not set suspendMode
        // here.
        if (!isScreenOff) {
            Log.v("NotificationChannel", "suspend mode exit");
            suspendMode = false;
        }
        if (null != mOutput) {
            synchronized (mOutput) {
                // 0xf0 is sent for screen off and 0xf2 for screen on, each as an int frame whose
                // value is 0.
                msgid = isScreenOff ? 0xf0 : 0xf2;
                try {
                    writeInt(msgid, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Determine whether it is connected.
     */
    public boolean isConnected() {
        // Checks only that a socket is held, not whether that socket is still open.
        return null != socket;
    }

    /**
     * Record record count of the req app.
     * @param req
     */
    public void incrementRecordCount(String req) {
        // Counts regardless of the recording flag, creating the map on first use.
        if (null == recordCounts) {
            recordCounts = new HashMap<String, Integer>();
        }
        if (recordCounts.containsKey(req)) {
            int value = recordCounts.get(req);
            recordCounts.put(req, value + 1);
        } else {
            recordCounts.put(req, 1);
        }
    }

    /**
     * Start recording.
     * Send the video record broadcast.
     */
    public void startRecording() {
        recording = true;
        Intent intent = new Intent("com.teltario.linkrim.action.VIDEO_RECORD");
        mContext.sendBroadcast(intent);
        // Starts each recording with an empty map, discarding counts that stopRecording() has not
        // reported.
        recordCounts = new HashMap<String, Integer>();
    }

    /**
     * Register BroadcastReceiver.
     * Start network thread.
     */
    public void start() {
        Log.d("NotificationChannel", "start network thread");
        mActive = true;
        // A fresh queue, maps and counters are made on each start, so nothing carries over from an
        // earlier session.
        mNotificationList = new ArrayList<Intent>();
        notificationMap = new HashMap<PackageIdKey, TitledItems>();
        launchCounts = new HashMap<String, Integer>();
        fileTransferCount = 0;
        displayOffCount = 0;
        trackingEnabled = false;
        registerActionReceiver();
        screenStateReceiver = new ScreenStateReceiver();
        screenStateReceiver.register(mContext, this);
        // The reading thread is started after both receivers are registered.
        readThread = new Thread(readTask);
        readThread.start();
        queueCondition = new ConditionVariable(false);
    }
}
