package com.teltario.linkrim.pclink;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

/**
 * Recomputes the opt-out from the same three conditions as initTracker. It relies on initTracker
 * having already set mContext and analyticsInstance.
 */
class SettingsObserver extends ContentObserver {
	final AnalyticsTracker owner;

	public SettingsObserver(AnalyticsTracker tracker,
			Handler handler) {
		super(handler);
		this.owner = tracker;
	}

	@Override
	public void onChange(boolean selfChange) {
		boolean enable = AnalyticsTracker.isAnalyticsEnabled(AnalyticsTracker.mContext);
		boolean userAllow = AnalyticsTracker.mContext.getSharedPreferences(
				"com.teltario.linkrim", Context.MODE_PRIVATE).getBoolean(
				"cta.use.network", true);

		if (!enable || AnalyticsTracker.isMonkey || !userAllow) {
			AnalyticsTracker.analyticsInstance.setAppOptOut(true);
		} else {
			AnalyticsTracker.analyticsInstance.setAppOptOut(false);
		}

		Log.d("PCLinkGATracker",
				"AnalyticsObserver onChange:" + enable);
	}
}
