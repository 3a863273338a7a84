/*
 * Positive-button handler that first records the rated flag in shared preferences and then opens
 * the app's store listing. If no activity can handle the market Uri, it builds a system-alert
 * message that names the store app, using its installed label when one is found. That message is
 * given a Runnable created from this listener. The clicked dialog is dismissed in both cases.
 */
package com.teltario.linkrim.pclink;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.linkrim.R;

final class RateNowClickListener implements DialogInterface.OnClickListener {
    final Context context;

    RateNowClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences preferences = context.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE);
        // commit writes synchronously before the store is launched, so the flag is set even if the
        // store cannot open.
        preferences.edit().putBoolean("rated", true).commit();

        String marketUrl = "market://details?id=com.teltario.linkrim";
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        // NEW_TASK lets the activity start from a context that is not an Activity.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e("LinkRimUtils", "Google Play Store disabled.");

            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                // If the lookup fails, applicationInfo stays null and the fixed fallback name is
                // used.
                applicationInfo = packageManager.getApplicationInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            String appName = "Google Play Store";
            if (applicationInfo != null)
                appName = (String) packageManager.getApplicationLabel(applicationInfo);
            String message =
                    context.getString(R.string.enable_app_message, appName);
            // The message is parsed as HTML, so the string resource can carry markup around the
            // app name that is filled in.
            AlertDialog applicationDisabled = ReflectionHelper.showMessageDialog(context, Html.fromHtml(message), new StoreDisabledRunnable(this));
            // The window type has to be set before show(). It lets the dialog appear over other
            // apps without an Activity window.
            applicationDisabled.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            applicationDisabled.show();
        }
        dialog.dismiss();
    }
}
