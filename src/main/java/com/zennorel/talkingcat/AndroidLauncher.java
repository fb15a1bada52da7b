/*
 * Hosts the libGDX game in a full-screen activity with a StartApp banner along the bottom, and
 * acts as the game's ad manager. onCreate stores the static context that the other Android helpers
 * read, builds the game with those helpers, then preloads a rewarded video and starts analytics.
 * Full-page ads follow a load-ahead cycle: showAd displays the ready ad and only then loads the
 * next one in the mode it was given, while the display callback notifies the game and counts shown
 * ads. Pause, resume and back presses are passed on to the ad object.
 */
package com.zennorel.talkingcat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.zennorel.talkingcat.core.IAdvertizementManager;
import com.zennorel.talkingcat.core.MyGdxGame;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.SDKAdPreferences;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;

public class AndroidLauncher extends AndroidApplication implements IAdvertizementManager {

    /**
     * Static so that helper classes without their own context can reach this activity through
     * getAppContext; it holds the most recently created instance.
     */
    private static Context context;
    MyGdxGame game;
    Banner startAppBanner;

    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Raised only in the adDisplayed callback, so requests that show nothing are not counted.
     */
    int adsShowedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so the helpers built below, and Analytics.Init, find a context.
        AndroidLauncher.context = this;

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        RelativeLayout layout = new RelativeLayout(this);

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", new SDKAdPreferences().setAge(5));
        startAppBanner = new Banner(this);
        RelativeLayout.LayoutParams bannerParameters =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The game receives the three Android helpers plus this activity as its ad manager.
        game = new MyGdxGame(new AndroidAction(), new SoundMeter(), new AndroidSettingsManager(), this);
        View gameView = initializeForView(game, config);

        layout.addView(gameView);
        // Added after the game view, so the banner is drawn over it, centred on the bottom edge.
        layout.addView(startAppBanner, bannerParameters);

        setContentView(layout);

        // Preloads the first ad, so the first showAd call can display a rewarded video.
        startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);

        Analytics.Init();
    }

    public static Context getAppContext() {
        return AndroidLauncher.context;
    }


    @Override
    public void showAds(boolean local) {

        // Showing an ad touches views, so the work is posted to the UI thread whatever thread
        // calls showAds.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // every third ad is a rewarded video
                StartAppAd.AdMode adMode = StartAppAd.AdMode.FULLPAGE;
                // adsShowedCount counts displayed ads. The mode chosen here loads for the next
                // request, so after the rewarded video that onCreate preloads, the fourth and
                // seventh ads are rewarded videos, chosen at counts 2 and 5.
                if ((adsShowedCount + 1) % 3 == 0) {
                    adMode = StartAppAd.AdMode.REWARDED_VIDEO;
                }

                showAd(adMode);
            }
        });
    }

    @Override
    public void bannerUpdate() {
        StartAppSDK.startNewSession(AndroidLauncher.context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        startAppAd.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startAppAd.onResume();
    }


    public void showAd(StartAppAd.AdMode admode) {

        // Does nothing when no ad has loaded or a load is still in progress; the request is then
        // dropped, not queued.
        if (startAppAd.getState() != Ad.AdState.UN_INITIALIZED && startAppAd.isReady() &&
                startAppAd.getState() != Ad.AdState.PROCESSING) {

            startAppAd.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                }

                @Override
                public void adDisplayed(Ad ad) {
                    game.onAdDisplayed();
                    Analytics.ReportAction("Adv show");
                    adsShowedCount++;
                }

                @Override
                public void adClicked(Ad ad) {
                    Analytics.ReportAction("Adv click");
                }

                @Override
                public void adNotDisplayed(Ad ad) {
                }
            });
            // Loading drops a ready ad, so the next one loads only once the ready one shows.
            startAppAd.loadAd(admode);

        }
    }

    @Override
    public void onBackPressed() {
        startAppAd.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public float getBannerHeight() {
       // Gives 0 before onCreate builds the banner; getHeight is also 0 until the layout pass has
       // measured it.
       return startAppBanner == null ? 0f: startAppBanner.getHeight() ;
    }

}
