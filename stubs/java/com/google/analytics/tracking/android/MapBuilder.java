// Stand-in for the Google Analytics v3 MapBuilder (no registry serves it): builds the hit's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mFields = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label);
        return builder.set("&ev", value == null ? null : Long.toString(value));
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder().set("&t", "exception").set("&exd", description)
                .set("&exf", fatal != null && fatal ? "1" : "0");
    }

    public MapBuilder set(String name, String value) {
        mFields.put(name, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mFields);
    }
}
