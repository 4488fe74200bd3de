/*
 * Checks that issues stay locked against a store that never completes a purchase, and that they
 * unlock only once a purchase is recorded. Tapping the December issue's action button ends in an
 * error toast, and its row still offers Purchase. A purchase is then recorded for one product ID
 * and the listing is refreshed. The recorded-purchase list on IabHelper is static, so it is
 * reached reflectively and emptied in finally; otherwise the purchase would persist into later
 * tests.
 */
package com.jalrarel.soltelio;

import com.jalrarel.inappbilling.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTestBase {

    @Test
    public void theUnpaidStoreKeepsIssuesLockedUntilATestRecordsThePurchase() throws Exception {
        Activity_Main main = startMain();
        issueItem(main, "Harbour Life - December 2026").findViewById(R.id.issueGridItemActionButton).performClick();
        AppStart.run(300);
        assertEquals("An error occurred in purchasing 'Harbour Life - December 2026'", ShadowToast.getTextOfLatestToast());
        assertEquals("Harbour Life - December 2026 [Purchase]", AppStart.shown(main).get(2));

        Field purchases = IabHelper.class.getDeclaredField("recordedPurchases");
        purchases.setAccessible(true);
        try {
            IabHelper.recordPurchase("harbour_2026_12");
            tapMenu(main, "Refresh");
            await(() -> AppStart.shown(main).get(2).equals("Harbour Life - December 2026 [Download]"));
            // Row 7, October, still shows Purchase, so recording harbour_2026_12 unlocks only its
            // own issue.
            assertEquals("Harbour Life - October 2026 [Purchase]", AppStart.shown(main).get(7));
        } finally {
            ((List<?>) purchases.get(null)).clear();
        }
    }
}
