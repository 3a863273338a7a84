// Stand-in for the Google Analytics v3 Android SDK's MapBuilder: builds a hit's fields as a map.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> fields = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createTiming(String category, Long intervalMillis, String name, String label) {
        return new MapBuilder().set("&t", "timing").set("&utc", category)
                .set("&utt", intervalMillis == null ? null : intervalMillis.toString())
                .set("&utv", name).set("&utl", label);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public MapBuilder set(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(fields);
    }
}
