package com.teltario.linkrim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InputLinkTest {
    private static final String LINKRIM_KEYBOARD = "com.teltario.linkrim/.softkeyboard.SoftKeyboard";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LinkRimHost host;
    private LinkRimService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new LinkRimHost();
        prefs = host.app.getSharedPreferences("com.teltario.linkrim", 0);
    }

    @After
    public void tearDown() {
        host.stopService();
    }

    private void connectDisplay(String action) throws Exception {
        host.app.sendBroadcast(new Intent(action));
        assertTrue(LinkRimHost.await(() -> service.clipboardSync != null));
    }

    private String halfScreen() {
        Point size = new Point();
        ((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size.x / 2 + ":" + size.y / 2;
    }

    private void broadcast(Intent intent) throws Exception {
        host.app.sendBroadcast(intent);
        LinkRimHost.await(() -> true);
    }

    @Test
    public void copiedTextReachesThePc() throws Exception {
        service = host.startService();
        connectDisplay("android.hardware.display.action.USB_DISPLAY_CONNECTED");
        try (Pc pc = new Pc(UserInputBackChannel.TCP_PORT, false)) {
            assertEquals(halfScreen(), pc.readUntil(UserInputBackChannel.TYPE_DISPLAY_SIZE).text());
            assertEquals(Configuration.ORIENTATION_PORTRAIT, pc.readUntil(UserInputBackChannel.TYPE_ORIENTATION).number());

            ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.clearPrimaryClip();
            clipboard.setPrimaryClip(ClipData.newPlainText("note", "copied on the phone"));
            assertEquals("copied on the phone", pc.readUntil(UserInputBackChannel.TYPE_CLIP).text());
        }
    }

    @Test
    public void screenStateOrientationAndScreenshotsAreTold() throws Exception {
        service = host.startService();
        connectDisplay("android.hardware.display.action.USB_DISPLAY_CONNECTED");
        try (Pc pc = new Pc(UserInputBackChannel.TCP_PORT, false)) {
            pc.readUntil(UserInputBackChannel.TYPE_ORIENTATION);

            broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            assertEquals(0, pc.readUntil(UserInputBackChannel.TYPE_SCREEN_STATE).number());
            broadcast(new Intent(Intent.ACTION_SCREEN_ON));
            assertEquals(1, pc.readUntil(UserInputBackChannel.TYPE_SCREEN_STATE).number());

            RuntimeEnvironment.setQualifiers("+land");
            service.onConfigurationChanged(host.app.getResources().getConfiguration());
            assertEquals(Configuration.ORIENTATION_LANDSCAPE, pc.readUntil(UserInputBackChannel.TYPE_ORIENTATION).number());
            assertEquals(halfScreen(), pc.readUntil(UserInputBackChannel.TYPE_DISPLAY_SIZE).text());

            File shot = folder.newFile("Screenshot_1.png");
            Files.write(shot.toPath(), new byte[] {1, 2, 3});
            broadcast(new Intent("com.android.systemui.screenshot.action.TAKE_SCREENSHOT"));
            assertEquals(0, pc.readUntil(UserInputBackChannel.TYPE_SCREENSHOT).data.length);
            broadcast(new Intent("com.android.systemui.screenshot.action.SCREENSHOT_SAVED").putExtra("filePath", shot.getPath()));
            assertEquals("Screenshot_1.png", pc.readUntil(48).text());
            assertArrayEquals(new byte[] {1, 2, 3}, pc.readUntil(49).data);
            assertEquals(0, pc.readUntil(50).data.length);
        }
    }

    @Test
    public void keysAreInjectedAndScreenOffIsTold() throws Exception {
        prefs.edit().putBoolean("auto_start_listening", true).commit();
        service = host.startService();
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        try (Pc display = new Pc(ServerThread.TCP_PORT, true)) {
            assertTrue(LinkRimHost.await(() -> service.interfaceType == LinkRimService.Interface.WIFI));
            connectDisplay("android.hardware.display.action.WIRELESS_DISPLAY_CONNECTED");

            assertTrue(LinkRimHost.await(() -> host.manager.lastEvent != null));
            KeyEvent power = (KeyEvent) host.manager.lastEvent;
            assertEquals(KeyEvent.KEYCODE_POWER, power.getKeyCode());
            assertTrue((power.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0);

            broadcast(new Intent("com.teltario.linkrim.action.action.HOME"));
            assertEquals(KeyEvent.KEYCODE_HOME, ((KeyEvent) host.manager.lastEvent).getKeyCode());

            try (Pc pc = new Pc(UserInputBackChannel.TCP_PORT, true)) {
                pc.readUntil(UserInputBackChannel.TYPE_ORIENTATION);
                broadcast(new Intent("com.teltario.linkrim.action.TURN_OFF_SCREEN"));
                assertEquals(0, pc.readUntil(UserInputBackChannel.TYPE_SCREEN_STATE).number());
            }
            // another device on the network is not the display's PC
            try (Socket other = new Socket()) {
                other.bind(new InetSocketAddress("127.0.0.3", 0));
                other.connect(new InetSocketAddress("127.0.0.1", UserInputBackChannel.TCP_PORT));
                other.setSoTimeout(10000);
                assertEquals(-1, other.getInputStream().read());
            }
        }
    }

    @Test
    public void wifiPcWhoseNotificationLinkCameFirstIsServed() throws Exception {
        prefs.edit().putBoolean("auto_start_listening", true)
                .putStringSet("trustlistid", Collections.singleton("pc-1")).commit();
        service = host.startService();
        assertTrue(LinkRimHost.await(() -> service.notificationChannel.serverSocket != null
                && service.notificationChannel.serverSocket.isBound()));
        try (Pc notifications = new Pc(9987, true)) {
            notifications.send(80, "Office PC");
            notifications.send(81, "pc-1");
            assertTrue(LinkRimHost.await(() -> service.connectionState == LinkRimService.State.CONNECTED));
            try (Pc display = new Pc(ServerThread.TCP_PORT, true)) {
                assertTrue(LinkRimHost.await(() -> service.interfaceType == LinkRimService.Interface.WIFI));
                connectDisplay("android.hardware.display.action.WIRELESS_DISPLAY_CONNECTED");
                try (Pc pc = new Pc(UserInputBackChannel.TCP_PORT, true)) {
                    assertEquals(halfScreen(), pc.readUntil(UserInputBackChannel.TYPE_DISPLAY_SIZE).text());
                }
            }
        }
    }

    @Test
    public void choosingLinkRimKeyboardShowsTheDialogUntilDontShowAgain() throws Exception {
        service = host.startService();
        Settings.Secure.putString(host.app.getContentResolver(), "default_input_method", LINKRIM_KEYBOARD);
        broadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.ime_dialog_message), shadowOf(dialog).getMessage().toString());
        ((CheckBox) shadowOf(dialog).getView()).performClick();
        assertFalse(prefs.getBoolean("show_ime_dialog", true));
        dialog.dismiss();

        broadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(dialog.isShowing());
        assertEquals(LinkRimHost.OTHER_KEYBOARD, prefs.getString("default_ime", null));
    }

    @Test
    public void anotherKeyboardIsSavedToRestoreLater() throws Exception {
        service = host.startService();
        Settings.Secure.putString(host.app.getContentResolver(), "default_input_method", "com.example.keys/.Ime");
        broadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        assertEquals("com.example.keys/.Ime", prefs.getString("default_ime", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
