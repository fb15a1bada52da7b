// Stand-in for Google Analytics' tracker (stubs/, see README): it sends nowhere and logs every
// hit with its fields, and the screen name it holds.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<String, String>(hit);
        if (screenName != null) {
            fields.put("screen", screenName);
        }
        Log.i(GoogleAnalytics.TAG, (analytics.dryRun ? "dry run " : "hit ") + trackingId + " " + fields);
    }
}
