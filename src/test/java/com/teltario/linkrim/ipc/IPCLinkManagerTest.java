package com.teltario.linkrim.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.view.InputEvent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPCLinkManagerTest {

    @Test
    public void everyManagerCallCrossesTheBinderIntact() throws Exception {
        RecordingManager remote = new RecordingManager();
        IPCLinkManager manager = IPCLinkManagerStub.asInterface(remote);
        assertTrue(manager instanceof IPCLinkManagerProxy);

        KeyEvent key = new KeyEvent(1000, 1005, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 2, KeyEvent.META_SHIFT_ON);
        assertEquals(0x5a5, manager.getSupportedFeatures());
        manager.setBooleanOption("wifi_display", true);
        manager.setBooleanOption("keep_screen_on", false);
        manager.setMode(3);
        manager.injectInputEvent(key, 2);
        manager.injectInputEvent(null, 1);
        manager.freezeRotation(1);
        manager.thawRotation();
        manager.releaseResources();
        assertEquals("value of ro.product.model", manager.getProperty("ro.product.model"));

        assertEquals(Arrays.asList("getSupportedFeatures", "setBooleanOption wifi_display true",
                "setBooleanOption keep_screen_on false", "setMode 3", "injectInputEvent 2", "injectInputEvent 1",
                "freezeRotation 1", "thawRotation", "releaseResources", "getProperty ro.product.model"), remote.calls);
        KeyEvent received = (KeyEvent) remote.events.get(0);
        assertEquals(Arrays.asList(1000L, 1005L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 2, KeyEvent.META_SHIFT_ON),
                Arrays.asList(received.getDownTime(), received.getEventTime(), received.getAction(),
                        received.getKeyCode(), received.getRepeatCount(), received.getMetaState()));
        assertNull(remote.events.get(1));
    }

    /** The PC Link manager's side: records what reaches it through onTransact. */
    private static class RecordingManager extends IPCLinkManagerStub {
        final List<String> calls = new ArrayList<>();
        final List<InputEvent> events = new ArrayList<>();

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int getSupportedFeatures() {
            calls.add("getSupportedFeatures");
            return 0x5a5;
        }

        @Override
        public void setBooleanOption(String key, boolean value) {
            calls.add("setBooleanOption " + key + " " + value);
        }

        @Override
        public void setMode(int action) {
            calls.add("setMode " + action);
        }

        @Override
        public void injectInputEvent(InputEvent event, int mode) {
            events.add(event);
            calls.add("injectInputEvent " + mode);
        }

        @Override
        public void freezeRotation(int rotation) {
            calls.add("freezeRotation " + rotation);
        }

        @Override
        public void thawRotation() {
            calls.add("thawRotation");
        }

        @Override
        public void releaseResources() {
            calls.add("releaseResources");
        }

        @Override
        public String getProperty(String property) {
            calls.add("getProperty " + property);
            return "value of " + property;
        }
    }
}
