/*
 * Static helpers for the PC link features. They build message, rating and input-method dialogs,
 * route wireless connection requests through a trust list, and read platform state through
 * reflection or system services. Every preference here comes from the "com.teltario.linkrim" file,
 * including the trust list, the stored input method and the network consent. For a trusted id the
 * wireless helpers broadcast a connect action; otherwise they start a confirm activity that
 * carries the computer's name and id.
 */
package com.teltario.linkrim.pclink;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.teltario.linkrim.R;
import com.teltario.linkrim.ImeDialogBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ReflectionHelper {

	/**
	 * The dialog is built but not shown, so the caller can change its window before show(). It
	 * cannot be cancelled, and its OK button runs the callback, which may be null.
	 */
	public static AlertDialog showMessageDialog(final Context context,
			CharSequence message, final Runnable callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		builder.setTitle(context.getString(R.string.app_name))
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.ok),
						new RunnableClickListener(callback));

		AlertDialog dialog = builder.create();

		return dialog;
	}

	public static AlertDialog showRateDialog(final Context context, boolean ask) {
		String neutralText;
		// When ask is true the dismiss button uses the cancel string; otherwise the same button
		// uses the remind-me-later string.
		if(ask) {
			neutralText = context.getString(R.string.cancel);
		} else {
			neutralText = context.getString(R.string.remind_me_later);
		}
		AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(context.getString(R.string.rate_us)).setMessage(context.getString(R.string.rate_us_content))
				.setPositiveButton(context.getString(R.string.rate_now), new RateNowClickListener(context))
				.setNegativeButton(neutralText, new DismissClickListener()).create();
		// Set before show() so the dialog can appear from a non-Activity context.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();

		return dialog;
	}

	/**
	 * Calls a public method, inherited ones included, found by name and parameter types on the
	 * target's runtime class. Exceptions from the lookup or from the call are thrown to the
	 * caller.
	 */
	public static Object invokeMethod(String methodName, Class[] classes,
			Object target, Object... args) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Method method = target.getClass().getMethod(methodName, classes);

		Object result = null;
		if (method != null) {
			result = method.invoke(target, args);
		} else {
			Log.e("LinkRimUtils", target.getClass().getName()
					+ " has no such method: " + methodName);
		}

		return result;
	}

	/**
	 * A trusted id connects at once through a broadcast. An unknown id opens the confirm screen
	 * instead, with the name and id as extras.
	 */
	public static void connectWirelessDisplay(Context context, String name, String id) {
		String trustListId = "trustlistid";
		SharedPreferences prefs = context.getSharedPreferences("com.teltario.linkrim",
				Context.MODE_PRIVATE);
		// The default empty set means no id counts as trusted until one is stored under this key.
		Set<String> trustList = prefs.getStringSet(trustListId, new HashSet<String>());
		if (trustList.contains(id)) {
			Intent intent = new Intent("com.teltario.linkrim.action.CONNECT_WIRELESS_DISPLAY");
			intent.putExtra("trusted", true);
			context.sendBroadcast(intent);
		} else {
			Intent intent = new Intent("com.teltario.linkrim.action.SHOW_WIRELESS_CONFIRM_DIALOG");
			intent.putExtra("com.teltario.linkrim.extra.computername", name);
			intent.putExtra("com.teltario.linkrim.extra.computerid", id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	public static boolean enablePCLinkDriver(Context context, boolean enabled){
		Log.d("LinkRimUtils", "enablePCLinkDriver = " + enabled);
		boolean isSuccess = true;
		try {
			// Vendor-specific hidden API, only present on some firmwares
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			Method method = usbManager.getClass().getMethod("setPCLinkDriverEnabled", boolean.class);
	        method.invoke(usbManager, enabled);
		} catch (Exception e) {
			Log.e("LinkRimUtils", "PC Link driver not available");
			// Any exception, from a missing method to one thrown inside it, ends up here and the
			// method reports false.
			isSuccess = false;
		}
		return isSuccess;
	}

	public static boolean isChinaRegion(){
		String device = getSystemProperty("ro.product.name");
		String cta = getSystemProperty("persist.sys.cta.security");
        // True when the product name starts with cn in any case, for example CN_x, or when the cta
        // property is exactly 1. A missing property counts as false.
        return  (device != null && device.toLowerCase(Locale.US).startsWith("cn")) ||
                (cta != null && cta.equals("1"));
    }

    /**
     * Uses the same trust-list routing as connectWirelessDisplay, but for the notification
     * service. A trusted client gets a connect broadcast, and any other client gets the
     * notification confirm screen.
     */
    public static void showNotificationConfirm(Context context, String clientName, String clientId) {
        String trustListId = "trustlistid";
        SharedPreferences prefs = context.getSharedPreferences("com.teltario.linkrim",
                Context.MODE_PRIVATE);
        Set<String> trustList = prefs.getStringSet(trustListId, new HashSet<String>());
        if (trustList.contains(clientId)) {
			Log.w("LinkRimUtils", "in showEnableNotificationConnectDialog, trust list contains client");
			Intent intent = new Intent("com.teltario.linkrim.action.CONNECT_WIRELESS_SERVICE");
            intent.putExtra("trusted", true);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.teltario.linkrim.action.SHOW_WIRELESS_NOTIFICATION_CONFIRM_DIALOG");
            intent.putExtra("com.teltario.linkrim.extra.computername", clientName);
            intent.putExtra("com.teltario.linkrim.extra.computerid", clientId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

	public static String getStringFromPackage(Context context, String packageName, String stringName) {
		String string = null;
		try {
			// Resolves the id from the full package:string/name form within the other package's
			// resources. A result of 0 means there is no such string.
			int rid = context.getPackageManager().getResourcesForApplication(packageName)
					.getIdentifier(String.format("%s:string/%s", packageName, stringName), null, null);
			if (rid != 0) {
				// Prefixing "" turns the CharSequence into a String, and a null text into the text
				// "null".
				string = "" + context.getPackageManager().getText(packageName, rid, null);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("LinkRimUtils", "NameNotFoundException: " + packageName);
		}

		return string;
	}

	public static Class getClassForName(String name) {
		Class clazz = null;
		try {
			// Returns null instead of throwing when the class is absent.
			clazz = Class.forName(name);
		} catch (ClassNotFoundException e) {
		}
		return clazz;
	}

	// Reads a system property through the hidden android.os.SystemProperties class
	public static String getSystemProperty(String key) {
		Class clazz = getClassForName("android.os.SystemProperties");
		if (clazz != null) {
			try {
				// get is static, so the target passed to invoke is ignored. Any error is logged
				// and yields null, and a missing class also yields null.
				Method method = clazz.getDeclaredMethod("get", String.class);
				return (String) method.invoke(clazz, key);
			} catch (Exception e) {
				Log.e("LinkRimUtils", "Failed to get system property: " + key);
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getDefaultInputMethod(Context context) {
		// Holds the component id of the current keyboard, or null if the setting is unset.
		String defaultId = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
		return defaultId;
	}

	public static AlertDialog showImeDialog(final Context context) {
		AlertDialog dialog = null;
		SharedPreferences prefs = context.getSharedPreferences("com.teltario.linkrim",
				Context.MODE_PRIVATE);
		String showImeKey = "show_ime_dialog";
		SharedPreferences.Editor edit = prefs.edit();
		// The feedback flag is cleared on every call, even when the dialog is not shown.
		edit.putBoolean("com.teltario.linkrim.action.notification.feedback", false);
		edit.commit();

		// The dialog shows only while show_ime_dialog is unset or true; otherwise the method
		// returns null.
		if (prefs.getBoolean(showImeKey, true)) {
			// The wrapper gives the builder a light device-default theme regardless of the
			// caller's context.
			Context wrappedContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
			dialog = new ImeDialogBuilder(wrappedContext).create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}
		return dialog;
	}

	public static void closeWirelessConfirmDialog(Context context) {
		Intent intent = new Intent("com.teltario.linkrim.action.CLOSE_WIRELESS_CONFIRM_DIALOG");
		context.sendBroadcast(intent);
	}

	// Remembers the current input method unless it is this app's own keyboard
	public static void saveDefaultInputMethod(Context context) {
		String defaultId = Settings.Secure.getString(
				context.getContentResolver(), "default_input_method");
		// This app's own soft keyboard is skipped, so it is never stored as default_ime.
		if (defaultId.indexOf("com.teltario.linkrim/.softkeyboard.SoftKeyboard") == -1) {
			SharedPreferences prefs = context.getSharedPreferences("com.teltario.linkrim",
					Context.MODE_PRIVATE);
			String defaultIme = prefs.getString("default_ime", null);
			// Writes only when nothing is stored or the stored value does not contain the current
			// id, so an unchanged keyboard causes no write.
			if (defaultIme == null || defaultIme.indexOf(defaultId) == -1) {
				Log.i("LinkRimUtils", "save input method, id = " + defaultId);
				prefs.edit().putString("default_ime", defaultId).commit();
			}
		}
	}

	// ASUS_T00N models with a shorter screen side above 1080 pixels are not supported
	public static boolean isSupportedDevice(Context context) {
		boolean isSupported = true;
		// For example, a 1200x1920 screen has a shorter side of 1200 and is rejected, while
		// 1080x1920 passes. Other models always count as supported.
		if (android.os.Build.MODEL.indexOf("ASUS_T00N") != -1) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			// getRealSize includes system decorations such as the navigation bar, so the full
			// panel size is compared.
			wm.getDefaultDisplay().getRealSize(size);
			int w = size.x;
			int h = size.y;
			int min = (h <= w ? h : w);
			isSupported = min <= 1080;
		}
		return isSupported;
	}

	public static boolean isNotificationListenerRunning(Context context) {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = manager
				.getRunningServices(Integer.MAX_VALUE);
		if (runningServices != null) {
			for (ActivityManager.RunningServiceInfo info : runningServices) {
				if (info.service.getClassName().equals(
						"com.teltario.linkrim.NotificationListener")) {
					isRunning = true;
				}
			}
		}
		return isRunning;
	}

	// NotificationListenerService came with API 18
	public static boolean supportsNotificationSync(Context context) {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	// The user's network consent, as SettingsObserver reads it
	public static boolean isListeningAllowed(Context context) {
		// Defaults to true, so listening is allowed until the preference is written as false.
		return context.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE)
				.getBoolean("cta.use.network", true);
	}

	public static boolean isServiceInstalled(Context context) {
		boolean isServiceInstalled = false;
		// Scans the installed applications for the companion service package and stops at the
		// first match.
		List<ApplicationInfo> packages = context.getPackageManager()
				.getInstalledApplications(0);
		for (ApplicationInfo info : packages) {
			if (info.packageName.equals("com.teltario.linkrim.service")) {
				isServiceInstalled = true;
				break;
			}
		}
		return isServiceInstalled;
	}
}
