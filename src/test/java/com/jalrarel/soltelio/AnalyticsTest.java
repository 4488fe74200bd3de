/*
 * Checks that analytics events reach both the log tagged "GoogleAnalytics" and the log tagged
 * "FlurryAgent", read back from Robolectric's captured log. The test opens an issue through the
 * real screens, calls Analytics directly for the two purchase events, and then ends the process so
 * the stop entries are logged; each expected list is in call order.
 */
package com.jalrarel.soltelio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest extends AppTestBase {

    /**
     * Keeps only each entry's message text, in logged order, so a whole tag's output compares with
     * one assertEquals; levels and throwables are dropped.
     */
    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startStopOpenedAndPurchasedReachBothStandIns() throws Exception {
        Activity_Main main = startMain();
        Activity_IssueViewer viewer = openIssue(main, "Harbour Life - November 2026");
        // Passing the viewer's issueItem makes the purchase action carry the same issue name as
        // the opened-issue action.
        Analytics.getInstance().trackIssuePurchased(viewer.issueItem);
        Analytics.getInstance().trackSubscriptionPurchased("Monthly subscription");
        // Ending the activities here is what produces the last entry of each list, so this call
        // must come after every tracking call.
        AppStart.newProcess();

        // Every GoogleAnalytics line repeats this text as both category and label; only the action
        // differs.
        String label = "Magazine Reader Android Phone App";
        assertEquals(java.util.Arrays.asList(
                "UA-00000000-1 {category=" + label + ", action=App Started, label=" + label + "}",
                "UA-00000000-1 {category=" + label + ", action=Opened issue - Harbour Life - November 2026, label=" + label + "}",
                "UA-00000000-1 {category=" + label + ", action=Purchased issue - Harbour Life - November 2026, label=" + label + "}",
                "UA-00000000-1 {category=" + label + ", action=Purchased subscription - Monthly subscription, label=" + label + "}",
                "UA-00000000-1 {category=" + label + ", action=App Stopped, label=" + label + "}"), logged("GoogleAnalytics"));
        // The start and stop show up here as session lines rather than events, so both lists still
        // have five entries.
        assertEquals(java.util.Arrays.asList("Session started for LOCAL-FLURRY-KEY", "Event: Opened issue - Harbour Life - November 2026",
                "Event: Purchased issue - Harbour Life - November 2026", "Event: Purchased subscription - Monthly subscription", "Session ended"), logged("FlurryAgent"));
    }
}
