// Stand-in for the vendor's PC Link manager service: the binder LinkRimService binds to; sets the keyboard and reads secure settings, logs the rest.
package com.teltario.linkrim.service;

import android.content.Context;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.InputEvent;

import com.teltario.linkrim.ipc.IPCLinkManagerStub;
import com.teltario.linkrim.utils.Features;

public class PCLinkManagerService extends IPCLinkManagerStub {
    private static final String TAG = "PCLinkManagerService";

    final Context context;
    public InputEvent lastEvent;

    public PCLinkManagerService(Context context) {
        this.context = context;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int getSupportedFeatures() {
        return Features.getSupportedFeatures();
    }

    @Override
    public void setBooleanOption(String inputMethodId, boolean enabled) {
        Log.d(TAG, "setBooleanOption " + inputMethodId + " " + enabled);
        if (enabled) {
            Settings.Secure.putString(context.getContentResolver(), "default_input_method", inputMethodId);
        } else if (inputMethodId.equals(Settings.Secure.getString(context.getContentResolver(), "default_input_method"))) {
            Settings.Secure.putString(context.getContentResolver(), "default_input_method", "");
        }
    }

    @Override
    public void setMode(int action) {
        Log.d(TAG, "setMode " + action);
    }

    @Override
    public void injectInputEvent(InputEvent e, int mode) {
        lastEvent = e;
        Log.d(TAG, "injectInputEvent " + e + " mode " + mode);
    }

    @Override
    public void freezeRotation(int rotation) {
        Log.d(TAG, "freezeRotation " + rotation);
    }

    @Override
    public void thawRotation() {
        Log.d(TAG, "thawRotation");
    }

    @Override
    public void releaseResources() {
        Log.d(TAG, "releaseResources");
    }

    @Override
    public String getProperty(String property) {
        return Settings.Secure.getString(context.getContentResolver(), property);
    }
}
