/*
 * Wraps one Google Analytics tracker kept in static fields: Init builds it from the launcher's
 * context, and ReportScreen and ReportAction send hits through it. Until Init succeeds the tracker
 * stays null, so both report methods drop their hits without error.
 */
package com.zennorel.talkingcat;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
    /**
     * False, so hits are dispatched rather than discarded by the library.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    private static final int GA_LOG_VERBOSITY = 1;
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;
    private static final String GA_PROPERTY_ID = "UA-00000000-0";

    public static void Init() {
        try {
            // Needs AndroidLauncher.onCreate to have stored the context first; any failure here is
            // only logged and can leave the fields null.
            mGa = GoogleAnalytics.getInstance(AndroidLauncher.getAppContext());
            mTracker = mGa.newTracker(GA_PROPERTY_ID);

            mGa.setDryRun(GA_IS_DRY_RUN);
            mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        } catch (Exception e) {
            Log.e("ERROR ANALYTICS", "init " + e.getMessage());

        }

    }

    // activities are called screen
    public static void ReportScreen(String screenName) {

        if (mTracker != null) {

            // The screen name stays set on the tracker, so later hits sent from it carry it too.
            getGaTracker().setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    // if we want to count somthing like button click etc
    public static void ReportAction(String actionName) {

        if (mTracker != null) {

            mTracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction(actionName).build());
        }

    }

    public static Tracker getGaTracker() {
        return mTracker;
    }

    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }

}
