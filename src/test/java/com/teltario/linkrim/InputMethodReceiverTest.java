package com.teltario.linkrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputMethodReceiverTest {

    @Test
    public void bootStartsManagerWhenLinkRimKeyboardIsDefault() throws Exception {
        LinkRimHost host = new LinkRimHost();
        Settings.Secure.putString(host.app.getContentResolver(), "default_input_method",
                "com.teltario.linkrim/.softkeyboard.SoftKeyboard");

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LinkRimHost.MANAGER, shadowOf(host.app).getNextStartedService().getComponent());
    }

    @Test
    public void bootLeavesManagerAloneWithAnotherKeyboard() throws Exception {
        LinkRimHost host = new LinkRimHost();

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
