// Stand-in for the Google Analytics v3 Android SDK's Tracker: keeps and logs hits, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    final GoogleAnalytics analytics;
    final String trackingId;
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        if (analytics.optOut) {
            return;
        }
        hits.add(hit);
        Log.v("Tracker", trackingId + " hit: " + hit);
    }
}
