/*
 * Tests the game's ad flow, both through a launched game and through the Advertizement class
 * directly. Ad calls leave messages under the ad log tag, which logged() counts by exact text, and
 * analytics hits are counted with Play.reports. Each test that launches through Play keeps it in
 * the play field, so stop() shuts the host after the test, pass or fail. The banner test drives
 * its own GlHost and stops it itself.
 */
package com.zennorel.talkingcat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.android.publish.StartAppAd;
import com.zennorel.talkingcat.Advertizement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import host.GlHost;

/** Job 14: the game's ad requests, the ad object's lifecycle and the banner's room. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    Play play;

    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
    }

    /**
     * Counts log entries under the ad tag whose message equals text exactly.
     */
    static int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartAppStub")) {
            if (item.msg.equals(text)) count++;
        }
        return count;
    }

    @Test
    public void gatedButtonsAskForAdsAndEveryThirdDisplayedAdIsARewardedVideo() {
        Play p = play = Play.launch(true);
        p.untilIdle();
        GameButton[] gates = {p.game.cakeButton, p.game.heartButton, p.game.cucumberButton};
        for (int i = 0; i < 3; i++) {
            GameButton gate = gates[i];
            // Two texture steps bring each gate button to index 0, the state in which a press asks
            // for an ad instead of starting the action.
            gate.iterateTexture();
            gate.iterateTexture();
            assertEquals(0, gate.textureIndex);
            p.press(gate);
            assertNull(p.action());
            // The ad advances the button to index 2, and each press adds one "Adv show" report.
            assertEquals(2, gate.textureIndex);
            assertEquals(i + 1, Play.reports("Adv show"));
        }
        // Of the three ads displayed, two are full-page and the third is a rewarded video.
        assertEquals(2, logged("showAd FULLPAGE displayed"));
        assertEquals(1, logged("showAd REWARDED_VIDEO displayed"));

        // Clicking the content view of the last shown ad is reported as "Adv click" and closes the
        // dialog.
        Dialog ad = ShadowDialog.getLatestDialog();
        View content = ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        content.performClick();
        assertEquals(1, Play.reports("Adv click"));
        assertFalse(ad.isShowing());
    }

    @Test
    public void aRequestWhileNoAdIsReadyIsDropped() throws Exception {
        Play p = play = Play.launch(true);
        // Swapping in a new StartAppAd that was never asked to load leaves no ad ready. The press
        // then changes nothing: the button stays at 0 and no show is reported.
        Field field = p.host.activity.getClass().getDeclaredField("startAppAd");
        field.setAccessible(true);
        field.set(p.host.activity, new StartAppAd(p.host.activity));
        p.game.cakeButton.iterateTexture();
        p.game.cakeButton.iterateTexture();
        p.press(p.game.cakeButton);
        assertEquals(0, p.game.cakeButton.textureIndex);
        assertEquals(0, Play.reports("Adv show"));

        // A fresh Advertizement has not loaded either, so showAds displays nothing.
        new Advertizement().showAds(true);
        assertEquals(0, logged("showAd FULLPAGE displayed"));
    }

    @Test
    public void backPauseResumeAndBannerUpdateReachTheAdObject() throws Exception {
        Play p = play = Play.launch(true);
        p.host.pause();
        // One pause is logged; resume brings the onResume count to two because the launch had
        // already logged one.
        assertEquals(1, logged("onPause"));
        p.host.resume();
        assertEquals(2, logged("onResume"));
        ((IAdvertizementManager) p.host.activity).bannerUpdate();
        assertTrue(ShadowLog.getLogsForTag("StartAppStub").get(ShadowLog.getLogsForTag("StartAppStub").size() - 1)
                .msg.startsWith("new session"));
        p.host.activity.onBackPressed();
        assertEquals(1, logged("onBackPressed"));
    }

    @Test
    public void theButtonColumnsStartAboveTheBanner() throws Exception {
        // The banner is laid out 100 px tall at the bottom before any frame runs. The first
        // buttons of the two columns, like at 1 and play now at 6, must then start at y 100 rather
        // than the 70 used with no banner.
        GlHost host = GlHost.launch();
        View banner = (View) Play.field(host.activity, "startAppBanner");
        banner.layout(0, GlHost.HEIGHT - 100, 320, GlHost.HEIGHT);
        MyGdxGame game = (MyGdxGame) host.activity.getApplicationListener();
        try {
            assertTrue(host.framesUntil(() -> !game.loading, 60000));
            assertEquals(100f, game.stage.getActors().get(1).getY(), 0f);
            assertEquals(100f, game.stage.getActors().get(6).getY(), 0f);
        } finally {
            // Stopped here because play stays null in this test.
            host.stop();
        }
    }

    @Test
    public void advertizementShowsAFullPageAdAndPassesPauseAndResumeOn() {
        play = Play.launch(true);
        Advertizement advertizement = new Advertizement();
        // The ad is loaded and the main looper run first, so the load completes before showAds.
        advertizement.startAppAd.loadAd(StartAppAd.AdMode.FULLPAGE);
        ShadowLooper.idleMainLooper();
        advertizement.showAds(true);
        assertEquals(1, logged("showAd FULLPAGE displayed"));
        // the ready ad shows, and the next one loads behind it
        ShadowLooper.idleMainLooper();
        advertizement.showAds(true);
        assertEquals(2, logged("showAd FULLPAGE displayed"));
        assertEquals(0f, advertizement.getBannerHeight(), 0f);
        // Counts are taken first since the log may already hold entries from the launch; each call
        // must add exactly one.
        int paused = logged("onPause");
        int resumed = logged("onResume");
        advertizement.onPause();
        advertizement.onResume();
        assertEquals(paused + 1, logged("onPause"));
        assertEquals(resumed + 1, logged("onResume"));
    }
}
