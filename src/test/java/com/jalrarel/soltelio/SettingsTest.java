/*
 * Drives the settings sliding menu of the main screen through the views inside
 * settingsPanelSlidingMenu, after the "Settings" menu item opens it. The checks cover the storage
 * usage text and bar, two preference toggles, and Remove All with its confirmation dialog. They
 * also cover a version panel that fades in once scrolled into view, and subscription rows set
 * against a store that never completes a purchase.
 */
package com.jalrarel.soltelio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestBase {

    @Test
    public void storageSwitchesRemoveAllAndVersionPanels() throws Exception {
        // Fake filesystem stats for the data directory give the usage text a total; with these
        // numbers the text expects "of 2.0 MB".
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        Activity_Main main = startMain();
        // Opening and leaving an issue caches it, so usage is above zero and Remove All starts
        // enabled.
        openIssue(main, "Harbour Life - November 2026").onBackPressed();
        AppStart.run(500);
        tapMenu(main, "Settings");
        View panel = main.settingsPanelSlidingMenu;
        assertTrue(main.settingsPanelSlidingMenu.isMenuShowing());
        assertTrue(((TextView) panel.findViewById(R.id.settingsPanelStorageCurrentUsageTextView)).getText().toString().matches("\\d+\\.\\d KB\nof 2\\.0 MB"));
        assertTrue(((ProgressBar) panel.findViewById(R.id.settingsPanelStorageCurrentUsageProgressBar)).getProgress() > 0);

        SharedPreferences prefs = main.getSharedPreferences("SolteLio - Magazine Reader", Context.MODE_PRIVATE);
        // Clicking settingsPanelNotificationsSwitch clears highImageQuality, and clicking
        // notificationsCheckBox clears allowNotifications. Both reads default to true, so false
        // shows that each click wrote its value.
        panel.findViewById(R.id.settingsPanelNotificationsSwitch).performClick();
        panel.findViewById(R.id.notificationsCheckBox).performClick();
        assertFalse(prefs.getBoolean("highImageQuality", true));
        assertFalse(prefs.getBoolean("allowNotifications", true));

        View removeAll = panel.findViewById(R.id.settingsPanelStorageRemoveAllButton);
        assertTrue(removeAll.isEnabled());
        removeAll.performClick();
        // Only the dialog's positive button runs the removal. Afterwards nothing is cached, the
        // button is disabled, and row 4 goes back to Download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(200);
        assertFalse(DataCache.getInstance().isAnyIssueCached());
        assertFalse(removeAll.isEnabled());
        assertEquals("Harbour Life - November 2026 [Download]", AppStart.shown(main).get(4));

        View version = SlidingMenu_Settings.getInstance().settingsVersionView;
        assertEquals("v2.2", ((TextView) version.findViewById(R.id.settingsVersionTextView)).getText().toString());
        // The version text starts at alpha 0 and reaches exactly 1 within 3000 ms of scrolling to
        // the bottom.
        assertEquals(0f, version.findViewById(R.id.settingsVersionTextView).getAlpha(), 0f);
        ((ScrollView) panel.findViewById(R.id.settingsScrollView)).fullScroll(View.FOCUS_DOWN);
        AppStart.run(3000);
        assertEquals(1f, version.findViewById(R.id.settingsVersionTextView).getAlpha(), 0f);
        // Tapping the logo starts an ACTION_VIEW intent for the powered-by URL.
        version.findViewById(R.id.settingsSolteLioLogo).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.poweredby.example", browser.getDataString());
    }

    @Test
    public void subscriptionsListCataloguePricesAndSubscribingMeetsTheUnpaidStore() throws Exception {
        Activity_Main main = startMain();
        tapMenu(main, "Settings");
        ViewGroup rows = (ViewGroup) main.settingsPanelSlidingMenu.findViewById(R.id.subscriptionItemsContainer);
        // Exactly two rows, each labelled with its catalogue price.
        assertEquals(2, rows.getChildCount());
        assertEquals("Monthly subscription - $1.99", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Yearly subscription - $19.99", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());

        rows.getChildAt(1).findViewById(R.id.settingsPanelSubscribeButton).performClick();
        // Subscribing fails with a toast, and the current-subscription container stays GONE.
        assertEquals("An error occurred in purchasing the subscription", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.settingsPanelSlidingMenu.findViewById(R.id.settingsPanelCurrentSubscriptionContainer).getVisibility());

        main.settingsPanelSlidingMenu.findViewById(R.id.settingsPanelManageSubscriptionsButton).performClick();
        // Manage Subscriptions opens the store listing for the app's package.
        assertEquals("market://details?id=com.jalrarel.soltelio", nextStarted().getDataString());
    }
}
