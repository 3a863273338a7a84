package com.teltario.linkrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationLinkTest {
    private static final String PKG = "com.teltario.linkrim";

    private LinkRimHost host;
    private LinkRimService service;
    private SharedPreferences prefs;
    private Pc pc;

    @Before
    public void setUp() throws Exception {
        host = new LinkRimHost();
        service = host.startService();
        prefs = host.app.getSharedPreferences(PKG, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        host.stopService();
        if (pc != null) {
            pc.close();
        }
    }

    @Test
    public void untrustedPcIsAskedAndAllowed() throws Exception {
        List<Integer> told = new ArrayList<>();
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> told.add(m.what)));
        new Messenger(service.onBind(new Intent(host.app, LinkRimService.class))).send(register);

        Intent asked = askedPc();
        // an app switch before the PC is allowed is not taken
        pc.send(33, "com.example.other");
        AddtoTrustListDialog dialog = Robolectric.buildActivity(AddtoTrustListDialog.class, asked).setup().get();
        dialog.findViewById(R.id.confirm).performClick();

        assertTrue(LinkRimHost.await(() -> told.contains(35)));
        assertEquals("LOLLIPOP", next(85).text());
        assertEquals("true", next(82).text());
        assertEquals(prefs.getString("uuid", null), next(87).text());
        next(66);
        next(86);
        assertEquals(LinkRimService.State.CONNECTED, service.connectionState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(service.fileChannel);
        assertTrue(prefs.getStringSet("trustlistid", null).contains("pc-1"));
        assertTrue(dialog.isFinishing());
        askIcon();
        assertFalse(prefs.contains("com.example.other"));
    }

    @Test
    public void untrustedPcIsAskedAndRefused() throws Exception {
        AddtoTrustListDialog dialog = Robolectric.buildActivity(AddtoTrustListDialog.class, askedPc()).setup().get();
        dialog.findViewById(R.id.dont_allow).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        next(85);
        next(83);
        assertNotEquals(LinkRimService.State.CONNECTED, service.connectionState);
        assertFalse(prefs.contains("trustlistid"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void notificationPostedAndRemovedReachThePc() throws Exception {
        connectTrustedPc();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        StatusBarNotification sbn = sbn(PKG, 7, notification("Alice")
                .addAction(R.drawable.linkrim_noti_app_icon, "Reply", pending(0, "test.REPLY")).build());

        listener.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 4:Alice 5:Hello 3 2:" + PKG + "#7 12=0 13=0 14=0 15=0 6:LinkRim 8:Reply 9 1",
                readNotification());
        listener.onNotificationRemoved(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10 2:" + PKG + "#7 1", readNotification());

        assertEquals(PKG, askIcon());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, next(0xf0).number());
    }

    @Test
    public void repeatedOrSwitchedOffNotificationsAreNotForwarded() throws Exception {
        connectTrustedPc();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();

        listener.onNotificationPosted(sbn(PKG, 1, notification("Alice").build()));
        listener.onNotificationPosted(sbn(PKG, 1, notification("Alice").build()));
        listener.onNotificationPosted(sbn(PKG, 2, notification("Bob").build()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice", postedTitle());
        assertEquals("Bob", postedTitle());

        // an update that changes one of several lines is sent again
        listener.onNotificationPosted(sbn(PKG, 5, new Notification.InboxStyle(notification("Carol"))
                .addLine("Hi").addLine("How are you?").build()));
        listener.onNotificationPosted(sbn(PKG, 5, new Notification.InboxStyle(notification("Carol"))
                .addLine("Hi").addLine("Are you there?").build()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(readNotification().contains(" 5:How are you? "));
        assertTrue(readNotification().contains(" 5:Are you there? "));

        // the switch comes in two pieces, as TCP may deliver it
        byte[] name = PKG.getBytes("UTF-8");
        byte[] off = ByteBuffer.allocate(5 + name.length).put((byte) 33).putInt(name.length).put(name).array();
        pc.out.write(off, 0, 3);
        pc.out.flush();
        Thread.sleep(200);
        pc.out.write(off, 3, off.length - 3);
        askIcon();
        listener.onNotificationPosted(sbn(PKG, 3, notification("Switched off").build()));
        listener.onNotificationPosted(sbn("com.example.other", 4, notification("Other app").build()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other app", postedTitle());

        pc.send(32, PKG);
        askIcon();
        listener.onNotificationPosted(sbn(PKG, 3, notification("Switched on").build()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Switched on", postedTitle());
    }

    @Test
    public void badRecordingTimeKeepsTheLinkAndAFrameCutShortEndsIt() throws Exception {
        connectTrustedPc();
        pc.send(72, new byte[0]);
        pc.send(73, "12.5");
        assertEquals(PKG, askIcon());

        pc.out.write(ByteBuffer.allocate(8).put((byte) 64).putInt(10).put("com".getBytes("UTF-8")).array());
        pc.close();
        assertTrue(LinkRimHost.await(() -> service.connectionState != LinkRimService.State.CONNECTED));
    }

    @Test
    public void clickOnPcPerformsTheNotificationsActionOrContent() throws Exception {
        connectTrustedPc();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        shadowOf(listener).addActiveNotification(sbn(PKG, 7, notification("Alice")
                .setContentIntent(pending(0, "test.OPEN"))
                .addAction(R.drawable.linkrim_noti_app_icon, "Reply", pending(1, "test.REPLY")).build()));

        click(7, 0);
        assertTrue(LinkRimHost.await(() -> sent("test.REPLY")));
        assertFalse(sent("test.OPEN"));
        click(7, 3);
        assertTrue(LinkRimHost.await(() -> sent("test.OPEN")));
    }

    @Test
    public void callAndLowBatteryReachThePcOnceConnected() throws Exception {
        host.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        host.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 4).putExtra("scale", 100));
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        shadowOf(Looper.getMainLooper()).idle();

        connectTrustedPc();
        assertEquals("0 4:Incoming call 5:123 3 2:" + PKG + "#2 1", readNotification());
        assertEquals("10 2:" + PKG + "#2 1", readNotification());
        assertEquals("0 4:Low battery 5:4% remaining 3 2:" + PKG + "#3 1", readNotification());
        assertEquals("10 2:" + PKG + "#3 1", readNotification());
    }

    /** The PC connects and introduces itself; its id is not trusted, so the phone asks. */
    private Intent askedPc() throws Exception {
        introducePc();
        Intent[] asked = new Intent[1];
        assertTrue(LinkRimHost.await(() -> (asked[0] = shadowOf(host.app).getNextStartedActivity()) != null));
        assertEquals("com.teltario.linkrim.action.SHOW_WIRELESS_NOTIFICATION_CONFIRM_DIALOG", asked[0].getAction());
        return asked[0];
    }

    private void connectTrustedPc() throws Exception {
        prefs.edit().putStringSet("trustlistid", Collections.singleton("pc-1")).commit();
        introducePc();
        assertTrue(LinkRimHost.await(() -> service.connectionState == LinkRimService.State.CONNECTED));
        pc.readUntil(86);
    }

    /**
     * The PC connects once the link listens (Pc can't retry a refused connection), sends its name and id,
     * and keeps the link alive (254) every second, as the first activity may take seconds to build.
     */
    private void introducePc() throws Exception {
        assertTrue(LinkRimHost.await(() -> service.notificationChannel.serverSocket != null
                && service.notificationChannel.serverSocket.isBound()));
        Pc connected = pc = new Pc(9987, false);
        pc.send(80, "Office PC");
        pc.send(81, "pc-1");
        Thread keepAlive = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(1000);
                    connected.out.write(254);
                }
            } catch (Exception e) {
                // the PC closed
            }
        });
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    private Notification.Builder notification(String title) {
        return new Notification.Builder(host.app).setContentTitle(title).setContentText("Hello")
                .setSmallIcon(R.drawable.linkrim_noti_app_icon);
    }

    private PendingIntent pending(int requestCode, String action) {
        return PendingIntent.getBroadcast(host.app, requestCode, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private static StatusBarNotification sbn(String pkg, int id, Notification notification) {
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, 0);
    }

    private Pc.Frame next(int type) throws IOException {
        Pc.Frame frame = pc.read();
        assertEquals(type, frame.type);
        return frame;
    }

    /** Reads a notification up to its end (1) as "type:text" items; the id after frame 2 follows '#'. */
    private String readNotification() throws IOException {
        StringBuilder s = new StringBuilder();
        for (Pc.Frame frame = pc.read(); ; frame = pc.read()) {
            s.append(frame.type);
            if (frame.type == 2 || frame.type >= 4 && frame.type <= 8) {
                s.append(':').append(frame.text());
            } else if (frame.type >= 12) {
                s.append('=').append(frame.number());
            }
            if (frame.type == 2) {
                assertEquals(4, pc.in.readInt());
                s.append('#').append(pc.in.readInt());
            }
            if (frame.type == 1) {
                return s.toString();
            }
            s.append(' ');
        }
    }

    private String postedTitle() throws IOException {
        String notification = readNotification();
        assertTrue(notification, notification.startsWith("0 4:"));
        return notification.substring(4, notification.indexOf(" 5:"));
    }

    /** Asks the app's icon (64); the answer (65) also shows that the PC's earlier frames were handled. */
    private String askIcon() throws IOException {
        pc.send(64, PKG);
        assertTrue(next(65).data.length > 0);
        byte[] name = new byte[pc.in.readInt()];
        pc.in.readFully(name);
        return new String(name);
    }

    private void click(int id, int index) throws IOException {
        byte[] name = PKG.getBytes("UTF-8");
        pc.out.write(ByteBuffer.allocate(13 + name.length).put((byte) 7).putInt(name.length).put(name)
                .putInt(id).putInt(index).array());
        pc.out.flush();
    }

    private boolean sent(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }
}
