package com.teltario.linkrim.pclink;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.teltario.linkrim.LinkRimService.Interface;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.lang.reflect.Method;

/**
 * Sends usage metrics through Google Analytics. All state is static, so every instance shares one
 * tracker and one context.
 */
public class AnalyticsTracker {
	static Context mContext;
	static GoogleAnalytics analyticsInstance = null;
	private static Tracker tracker = null;
	private static SettingsObserver settingsObserver;
	static final boolean isMonkey = ActivityManager.isUserAMonkey();
	public static final boolean isUserBuild = Build.TYPE.equals("user");
	private static Class settingsClass;

	/**
	 * Each construction replaces the shared observer, but the tracker is built only once.
	 */
	public AnalyticsTracker(Context context) {
		settingsObserver = new SettingsObserver(this, new Handler());
		tracker = initTracker(context);
	}

	/**
	 * settingsClass is resolved on every call because isAnalyticsEnabled depends on it. The
	 * tracker itself is built only on the first call, and later calls return it unchanged.
	 */
	public static Tracker initTracker(Context context) {
		settingsClass = ReflectionHelper
				.getClassForName("com.teltario.analytics.AnalyticsSettings");

		if (tracker == null) {
			// Must run after settingsClass is set. If the class or method is missing, this returns
			// false and analytics is opted out.
			boolean isEnable = isAnalyticsEnabled(context);

			mContext = context;

			analyticsInstance = GoogleAnalytics.getInstance(mContext);
			analyticsInstance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

			GAServiceManager.getInstance().setLocalDispatchPeriod(10);
			// Default tracker with a 10 second dispatch period. It is kept when opted out, so
			// callers always get a non-null tracker.
			tracker = analyticsInstance.getTracker("UA-00000000-1");

			// Consent defaults to true when the preference was never written.
			boolean userAllow = mContext.getSharedPreferences(
					"com.teltario.linkrim", Context.MODE_PRIVATE).getBoolean(
					"cta.use.network", true);

			Log.d("PCLinkGATracker", "IS_ENABLE:" + isEnable + ", IS_USER_BUILD:" + isUserBuild);
			// When opted out the tracker is still returned, so log calls need no null check. The
			// opt-out stops hits from being sent.
			if (!isEnable || isMonkey || !userAllow) {
				if(!userAllow){
					Log.w("PCLinkGATracker", "cta do not allow network");
				}
				analyticsInstance.setAppOptOut(true);
				return tracker;
			}

			analyticsInstance.setAppOptOut(false);
			
			// User builds switch trackers and batch hits every 14400 seconds (4 hours).
			if (isUserBuild) {
				tracker = analyticsInstance.getTracker("UA-00000000-2");
				GAServiceManager.getInstance().setLocalDispatchPeriod(14400);
			}
		}
		return tracker;
	}

	public static boolean isAnalyticsEnabled(Context context) {
		try {
			Method method = settingsClass.getDeclaredMethod(
					"getEnableAsusAnalytics", new Class[] { Context.class });

			// The result is turned into text and parsed, so only a value whose text is "true" (in
			// any case) enables analytics.
			return Boolean.parseBoolean(method.invoke(settingsClass,
					context).toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public void logFrequencyRate(Context context, float seconds, int times,
			String key, String value) {
		// Example: 30 times over 60 seconds is 0.5 per second, uploaded as 500 after scaling by
		// 1000 and truncating.
		float rate = times / seconds; // times/second
		Log.d("PCLinkGATracker", "Real FreqeuncyRate: " + key + "rate :" + rate);
		rate = rate * 1000; // times/miliseconds

		long ratePerMiliSec = (long) rate;

		Log.d("PCLinkGATracker", "Upload FreqeuncyRate: " + key + "rate :"
				+ ratePerMiliSec);

		tracker.send(MapBuilder.createTiming("FrequencyRate", Long.valueOf(ratePerMiliSec), key, value).build());
	}

	public void logFrequency(Context context, int times, String key,
			String value) {
		Log.d("PCLinkGATracker", "Freqeuncy: " + key + " count:" + times);
		// Counts are scaled by 1000 and sent as timing values, so 3 uploads as 3000. The other
		// count loggers below do the same.
		tracker.send(MapBuilder.createTiming("Frequency", Long.valueOf(times * 1000), key, value).build());
	}

	public void logSpentTime(Context context, long miliseconds, Interface itf) {
		Log.d("PCLinkGATracker", "PCLink mirror " + miliseconds
				+ " miliseconds via " + itf);
		// Every session is logged under "active". USB and Wi-Fi also get a per-interface entry,
		// and other interfaces get only this one.
		tracker.send(MapBuilder.createTiming("Spent time", Long.valueOf(miliseconds), "active", null).build());

		if (itf == Interface.USB) {
			tracker.send(MapBuilder.createTiming("Spent time", Long.valueOf(miliseconds), "PCLink Mirroring",
					"Connect Time of USB").build());
		} else if (itf == Interface.WIFI) {
			tracker.send(MapBuilder.createTiming("Spent time", Long.valueOf(miliseconds), "PCLink Mirroring",
					"Connect Time of Wifi").build());
		}
	}

	public void logEvent(Context context, String category, String action,
			String label, Long value) {
		Log.d("PCLinkGATracker", "Event: " + category + " " + action + " "
				+ label);
		tracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}

	public void logRecordingTime(Context context, int miliseconds) {
		Log.d("PCLinkGATracker", "Recording: " + miliseconds);
		tracker.send(MapBuilder.createTiming("Video Recording Time", Long.valueOf(miliseconds * 1000),
				"Recording time", null).build());
	}

	public void logServiceConnectTime(Context context, long miliseconds,
			Interface itf) {
		Log.d("PCLinkGATracker", "PCLinkService has connect " + miliseconds
				+ " miliseconds via " + itf);

		if (itf == Interface.USB) {
			tracker.send(MapBuilder.createTiming("Spent time", Long.valueOf(miliseconds), "PCLinkService",
					"Connect Time of USB").build());
		} else if (itf == Interface.WIFI) {
			tracker.send(MapBuilder.createTiming("Spent time", Long.valueOf(miliseconds), "PCLinkService",
					"Connect Time of Wifi").build());
		}
	}

	public void startTiming() {
		MapBuilder appView = MapBuilder.createAppView();
		// "&sc" is the session control parameter; "start" and "end" mark the bounds of a session.
		appView.set("&sc", "start");
		tracker.send(appView.build());
	}

	public void endTiming() {
		MapBuilder appView = MapBuilder.createAppView();
		appView.set("&sc", "end");
		tracker.send(appView.build());
	}

	public void logProcessTime(Context context, String process, int total_time) {
		Log.d("PCLinkGATracker", "Process: " + process + " :" + total_time);
		tracker.send(MapBuilder.createTiming("Process Use Time", Long.valueOf(total_time * 1000), process, null)
				.build());
	}

	public void logRecordedProcessTime(Context context, String process,
			int total_time) {
		Log.d("PCLinkGATracker", "Recorded Process: " + process + " :"
				+ total_time);
		tracker.send(MapBuilder.createTiming("Video Recording Process Time", Long.valueOf(total_time * 1000),
				process, null).build());
	}

	public void logNotificationLaunch(Context context, String name, int times) {
		Log.d("PCLinkGATracker", "Notification Launched: " + name + " " + times
				+ " times.");
		tracker.send(MapBuilder.createTiming("Launched Notification", Long.valueOf(times * 1000), name, null).build());
	}
}
