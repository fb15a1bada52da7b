// Stand-in for the StartApp ads SDK's interstitial ad (stubs/, see README). It shows no real ad:
// as with a real load, loadAd drops any ready ad and the new one is ready only once the main
// thread's queue runs; showing a ready ad uses it up and puts up a plain dialog naming the ad mode.
// The listener hears adDisplayed when it shows, adClicked when the dialog is tapped, adHidden when
// it goes.
package com.startapp.android.publish;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

public class StartAppAd extends Ad {
    public enum AdMode { FULLPAGE, REWARDED_VIDEO }

    private final Context context;
    private AdMode mode;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public void loadAd(AdMode mode) {
        this.mode = mode;
        state = AdState.PROCESSING;
        Log.i(StartAppSDK.TAG, "loadAd " + mode);
        new Handler(Looper.getMainLooper()).post(() -> {
            state = AdState.READY;
            Log.i(StartAppSDK.TAG, "ad ready " + mode);
        });
    }

    public boolean showAd(final AdDisplayListener listener) {
        if (!isReady()) {
            Log.i(StartAppSDK.TAG, "showAd: no ad ready, not displayed");
            listener.adNotDisplayed(this);
            return false;
        }
        state = AdState.UN_INITIALIZED;
        final AdMode shown = mode;
        final Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        text.setText("AD " + shown);
        text.setOnClickListener(v -> {
            Log.i(StartAppSDK.TAG, "ad clicked " + shown);
            listener.adClicked(this);
            dialog.dismiss();
        });
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> {
            Log.i(StartAppSDK.TAG, "ad hidden " + shown);
            listener.adHidden(this);
        });
        dialog.show();
        Log.i(StartAppSDK.TAG, "showAd " + shown + " displayed");
        listener.adDisplayed(this);
        return true;
    }

    public void onPause() {
        Log.i(StartAppSDK.TAG, "onPause");
    }

    public void onResume() {
        Log.i(StartAppSDK.TAG, "onResume");
    }

    public void onBackPressed() {
        Log.i(StartAppSDK.TAG, "onBackPressed");
    }
}
