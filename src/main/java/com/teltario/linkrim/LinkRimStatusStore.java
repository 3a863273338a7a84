/*
 * Stores small key-value pairs as one string in the system settings entry "linkrimservice_status",
 * in the form "key=value;key=value;". put rewrites the whole string each time, while getString and
 * getInt scan it entry by entry. Both sides rely on keys and values never containing ";" or "=".
 */
package com.teltario.linkrim;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Keeps track of pclink status.
 */
public class LinkRimStatusStore {

    private static final String TAG = LinkRimStatusStore.class.getSimpleName();

    public static void put(Context context, String key, int value) {
        put(context, key, value + "");
    }

    public static void put(Context context, String key, String value) {
        // Rejects pairs that contain either separator, since they would corrupt the encoded
        // string; nothing is written in that case.
        if (key.indexOf(";") != -1 || key.indexOf("=") != -1 ||
            value.indexOf(";") != -1 || value.indexOf("=") != -1) {
            Log.e(TAG, "putString contains invalid character");
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        StringBuilder sb = new StringBuilder();
        String string = Settings.System.getString(contentResolver, "linkrimservice_status");

        if (string == null) {
            sb.append(String.format("%s=%s;", key, value));
        } else {
            // Copies every other entry unchanged and appends the new pair last, so an update moves
            // the key to the end: putting a=5 into "a=1;b=2;" gives "b=2;a=5;".
            String[] status = string.split(";");

            for (String s : status) {
                String[] entry = s.split("=");

                if (!entry[0].equals(key)) {
                    sb.append(s + ";");
                }
            }

            sb.append(String.format("%s=%s;", key, value));
        }

        Settings.System.putString(contentResolver, "linkrimservice_status", sb.toString());
    }

    public static int getInt(Context context, String key, int def) {
        String string = getString(context, key);

        try {
            // A missing key gives null, which parseInt also rejects with NumberFormatException, so
            // both absent and non-numeric values return def.
            return Integer.parseInt(string);
        } catch (NumberFormatException ex) {
            // hide stack trace
        }

        return def;
    }

    public static String getString(Context context, String key) {
        String string = Settings.System.getString(context.getContentResolver(), "linkrimservice_status");

        if (string != null) {
            String[] status = string.split(";");

            for (String s : status) {
                String[] entry = s.split("=");

                // Entries that do not split into exactly two parts are skipped, and the first
                // matching entry wins.
                if (2 == entry.length && entry[0].equals(key)) {
                    return entry[1];
                }
            }
        }

        return null;
    }
}
