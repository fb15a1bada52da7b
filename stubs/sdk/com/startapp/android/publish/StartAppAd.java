// Stand-in for the StartApp ads SDK's interstitial ad (stubs/, see README). It shows no real ad:
// a loaded ad is ready, and showing it puts up a plain dialog naming the ad mode. The listener
// hears adDisplayed when it shows, adClicked when the dialog is tapped, adHidden when it goes.
package com.startapp.android.publish;

import android.app.Dialog;
import android.content.Context;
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
        state = AdState.READY;
        Log.i(StartAppSDK.TAG, "loadAd " + mode);
    }

    public boolean showAd(final AdDisplayListener listener) {
        if (!isReady()) {
            Log.i(StartAppSDK.TAG, "showAd: no ad loaded, not displayed");
            listener.adNotDisplayed(this);
            return false;
        }
        final Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        text.setText("AD " + mode);
        text.setOnClickListener(v -> {
            Log.i(StartAppSDK.TAG, "ad clicked " + mode);
            listener.adClicked(this);
            dialog.dismiss();
        });
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> {
            Log.i(StartAppSDK.TAG, "ad hidden " + mode);
            listener.adHidden(this);
        });
        dialog.show();
        Log.i(StartAppSDK.TAG, "showAd " + mode + " displayed");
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
