// Stand-in for Google Analytics (stubs/, see README): it reaches no server. getInstance needs a
// context, as the real one does, and fails without one.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String TAG = "AnalyticsStub";
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();
    boolean dryRun;

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        context.getApplicationContext();
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Log.i(TAG, "new tracker " + trackingId);
        return new Tracker(this, trackingId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }
}
