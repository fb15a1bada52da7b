/*
 * Checks that analytics reports reach the tracker once the game has launched, and that they are
 * dropped while no tracker exists. Hits are counted as log entries under the analytics tag.
 * setStatic clears the static fields that hold the tracker state and the launcher context.
 */
package com.zennorel.talkingcat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennorel.talkingcat.Analytics;
import com.zennorel.talkingcat.AndroidLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** Job 15: analytics hits go out through the tracker, and none before or without one. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    static int hits() {
        return ShadowLog.getLogsForTag("AnalyticsStub").size();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void actionsGoOutAsUxEventsAndScreensAsScreenViews() {
        Play p = Play.launch(true);
        try {
            assertNotNull(Analytics.getGaTracker());
            p.untilIdle();
            // Pressing the food button reports Eat; the latest hit must be a UX event, and a
            // screen report must be a screen view carrying the screen name.
            p.press(SceneTest.FOOD);
            assertTrue(Play.reported("Eat"));
            String last = ShadowLog.getLogsForTag("AnalyticsStub").get(hits() - 1).msg;
            assertTrue(last, last.contains("category=UX") && last.contains("type=event"));
            Analytics.ReportScreen("Room");
            last = ShadowLog.getLogsForTag("AnalyticsStub").get(hits() - 1).msg;
            assertTrue(last, last.contains("type=screenview") && last.contains("screen=Room"));
        } finally {
            p.stop();
        }
    }

    @Test
    public void reportsBeforeInitOrAfterAFailedInitAreDropped() throws Exception {
        // With the tracker, the analytics object and the launcher context all null, neither kind
        // of report produces a hit.
        setStatic(Analytics.class, "mTracker", null);
        setStatic(Analytics.class, "mGa", null);
        setStatic(AndroidLauncher.class, "context", null);
        Analytics.ReportAction("Early");
        Analytics.ReportScreen("Early");
        assertEquals(0, hits());

        // Init has no context to work from, so it logs one error under "ERROR ANALYTICS" and the
        // tracker stays null; later reports are still dropped.
        Analytics.Init();
        assertNull(Analytics.getGaTracker());
        assertEquals(1, ShadowLog.getLogsForTag("ERROR ANALYTICS").size());
        Analytics.ReportAction("Late");
        assertEquals(0, hits());
    }
}
