package com.teltario.linkrim.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;

import com.android.internal.view.IInputMethodManager;

public class LinkRimUtils {

    public static String getDefaultInputMethod(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    public static void showIMEDialog(Context context) {
        String currentInputMethod = getDefaultInputMethod(context);

        if (!"com.teltario.linkrim/.softkeyboard.SoftKeyboard".equals(currentInputMethod)) {
            SharedPreferences prefs = context.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
            boolean show = prefs.getBoolean("show_ime_dialog", true);
            if (!show) {
                setInputMethod("com.teltario.linkrim/.softkeyboard.SoftKeyboard");
            } else {
                Intent intent = new Intent("com.teltario.linkrim.action.SHOW_IME_DIALOG");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
    }

    public static void setInputMethod(String inputMethodId) {
        IInputMethodManager mInputMethodManager = IInputMethodManager.Stub
                .asInterface(ServiceManager.getService("input_method"));

        try {
            mInputMethodManager.setInputMethodEnabled(inputMethodId, true);
            mInputMethodManager.setInputMethod(null, inputMethodId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void disableInputMethod(String inputMethodId) {
        IInputMethodManager mInputMethodManager = IInputMethodManager.Stub
                .asInterface(ServiceManager.getService("input_method"));

        try {
            mInputMethodManager.setInputMethodEnabled(inputMethodId, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
