/*
 * Wraps one StartApp full-page ad behind IAdvertizementManager. The constructor builds the ad from
 * the launcher's application context, and showAds displays an ad when one is ready, then starts
 * loading the next one. The host must forward its pause and resume events through onPause and
 * onResume.
 */
package com.zennorel.talkingcat;

import com.zennorel.talkingcat.core.IAdvertizementManager;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;

public class Advertizement implements IAdvertizementManager {

    /**
     * Public and reassignable from outside, which is why onPause and onResume check it for null
     * even though the constructor always sets it.
     */
    public StartAppAd startAppAd;


    public Advertizement() {
        startAppAd = new StartAppAd(AndroidLauncher.getAppContext());
    }

    /**
     * Does nothing while the ad is uninitialized, not ready or still processing; otherwise shows
     * the ready ad and loads the given mode for the next call.
     */
    private void showAd(StartAppAd.AdMode adMode){

        if (startAppAd.getState() == Ad.AdState.UN_INITIALIZED || !startAppAd.isReady())
            return;

        if (startAppAd.getState() == Ad.AdState.PROCESSING)
            return;
        startAppAd.showAd(new AdDisplayListener() {
            @Override
            public void adHidden(Ad ad) {
            }

            @Override
            public void adDisplayed(Ad ad) {
            }

            @Override
            public void adClicked(Ad ad) {
            }

            @Override
            public void adNotDisplayed(Ad ad) {
            }
        });
        startAppAd.loadAd(adMode);
    }


    @Override
    public void showAds(boolean showAds) {

        // The full-page mode is fixed here, so each shown ad queues another full-page load.
        showAd(StartAppAd.AdMode.FULLPAGE);
    }

    @Override
    public void bannerUpdate() {

    }

    @Override
    public float getBannerHeight() {
        // This manager has no banner.
        return 0;
    }

    /**
     * Forwards the host's lifecycle to the ad SDK. Skipping these calls leaves the SDK unaware of
     * pauses and resumes.
     */
    public void onPause() {
        if (startAppAd != null)
            startAppAd.onPause();
    }

    public void onResume() {
        if (startAppAd != null)
            startAppAd.onResume();
    }
}
