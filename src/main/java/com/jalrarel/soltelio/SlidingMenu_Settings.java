/*
 * Builds and runs a right-side settings drawer for the main activity. It uses one lazily created
 * instance, and its static helpers reach all their state through that instance.
 * attachSettingsPanel must run first: it stores the activity, configures the sliding menu and
 * inflates one panel for each configured name, in order, so the helpers and resetPanels depend on
 * the fields it fills. The panels cover in-app subscriptions (queried asynchronously through the
 * billing helper), cache storage usage with a clear-all action, notification and image-quality
 * preferences, and a version panel whose texts fade in once it is scrolled into view. resetPanels
 * scrolls back to the top and refreshes each panel, which also re-arms the version animation.
 */
package com.jalrarel.soltelio;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarel.inappbilling.util.IabHelper;
import com.jalrarel.inappbilling.util.IabResult;
import com.jalrarel.inappbilling.util.Inventory;
import com.jalrarel.inappbilling.util.Purchase;
import com.jalrarel.inappbilling.util.SkuDetails;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SlidingMenu_Settings {

    /**
     * The single shared object; the static helper methods below dereference it, so getInstance
     * must have been called before any of them run.
     */
    private static SlidingMenu_Settings instance = null;

    /**
     * Set by attachSettingsPanel and used for inflating, resources, preferences, intents and
     * dialogs; every helper fails if this is still null.
     */
    private Activity_Main parentActivity;
    private SlidingMenu settingsPanelSlidingMenu;
    /**
     * Reset to true on every attach and cleared by the first panel that actually adds a view, so
     * the authentication panel, which adds nothing, never uses it up.
     */
    private boolean firstPanel;  // used to know which border to hide
    /**
     * Created only when the in-app purchase panel qualifies, so it stays null when subscriptions
     * are off or the key is empty.
     */
    private IabHelper billingHelper;
    private ScrollView settingsScrollView;
    /**
     * Filled in the same order as the purchase rows are built, with one description and one price
     * per option that has store details; nothing in this class clears them.
     */
    public ArrayList<String> subscriptionDescriptions;
    public ArrayList<String> subscriptionPrices;
    /**
     * Each of these views is assigned only if its panel name appears in the configuration, so code
     * that reads one assumes that panel was added.
     */
    public View settingsVersionView;
    public View settingsStorageView;
    public View settingsSubscriptionsView;
    /**
     * Guards the scroll listener so the fade-in runs once; resetSettingsPanel sets it back to
     * false for the version panel.
     */
    private boolean animatedVersion = false;


    /**
     * Lazy creation; the two lists start empty with capacity zero and firstPanel starts true, so a
     * fresh instance hides the separator of its first panel.
     */
    public static SlidingMenu_Settings getInstance() {
        if (instance == null) {
            instance = new SlidingMenu_Settings();
            instance.firstPanel = true;
            instance.subscriptionDescriptions = new ArrayList<String>(0);
            instance.subscriptionPrices = new ArrayList<String>(0);
        }
        return instance;
    }

    /**
     * Must be called before resetPanels and before any scroll, because it sets parentActivity, the
     * sliding menu and the scroll view that those paths read; it returns the menu for the caller
     * to host.
     */
    public SlidingMenu attachSettingsPanel(final Activity_Main tempParentActivity) {
        parentActivity = tempParentActivity;
        // Setting the flag again here means attaching again also hides the separator above the
        // first panel that is added.
        instance.firstPanel = true;
        DisplayMetrics dm = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Divisor for the strip of content left visible beside the open drawer: a quarter of the
        // screen width by default, a tenth on phones.
        int screenSpace = 4;
        if (DataCache.getInstance().isPhone) screenSpace = 10;
        // For example, a 1080 px wide phone gives 1080 / 10 = 108 px of content still showing,
        // while a 2048 px tablet gives 2048 / 4 = 512 px.
        int menuOffset = (int) Math.round((double) dm.widthPixels / screenSpace);
        settingsPanelSlidingMenu = new SlidingMenu(parentActivity, SlidingMenu.SLIDING_CONTENT);
        settingsPanelSlidingMenu.setMode(SlidingMenu.RIGHT);
        // Touches on the content never open the drawer, so it opens only through calls made
        // elsewhere on the returned menu.
        settingsPanelSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // The shadow width is given in dp and scaled by screen density, so 10 dp becomes 20 px at
        // density 2.
        settingsPanelSlidingMenu.setShadowWidth((int) (10 * parentActivity.getResources().getDisplayMetrics().density));
        settingsPanelSlidingMenu.setShadowDrawable(R.drawable._gradient_right);
        settingsPanelSlidingMenu.setBehindOffset(menuOffset);
        settingsPanelSlidingMenu.setFadeDegree(0.90f);
        settingsPanelSlidingMenu.setFadeEnabled(true);
        settingsPanelSlidingMenu.setBehindScrollScale(0.075f);
        // The menu layout has to be set before the panels are added, because addSettingsPanel
        // looks up its container inside this layout.
        settingsPanelSlidingMenu.setMenu(R.layout.slidingmenu_settings);

        // Panels are stacked in the order the configuration lists them, and names that match no
        // branch are ignored.
        for (String settingsPanel : Config.getInstance().settingsPanels) {
            addSettingsPanel(settingsPanel);
        }

        /* Looking for the version panel to animate */
        instance.settingsScrollView = (ScrollView) settingsPanelSlidingMenu.findViewById(R.id.settingsScrollView);
        // The listener reads settingsVersionView, so it assumes the version panel was configured.
        settingsScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!animatedVersion) {
                    int scrollTop = instance.settingsScrollView.getScrollY();
                    // The panel counts as reached when its vertical middle touches the bottom edge
                    // of the viewport; for a top of 1200, a viewport height of 800 and a panel
                    // height of 200, the threshold is 1200 - 800 + 100 = 500 px of scroll.
                    if (scrollTop >= instance.settingsVersionView.getTop() - instance.settingsScrollView.getHeight() + instance.settingsVersionView.getHeight() / 2) {
                        // Set before animating so that later scroll events during the delay or the
                        // fade do not start the chain a second time.
                        instance.animatedVersion = true;
                        animateVersion(true);
                    }
                }
            }
        });

        return settingsPanelSlidingMenu;
    }

    /**
     * Reads settingsScrollView, so attachSettingsPanel must have run first.
     */
    public void resetPanels() {
        /* Scroll back to the top for Settings */
        instance.settingsScrollView.scrollTo(0, 0);

        /* Reset values in all panels to default */
        for (String settingsPanel : Config.getInstance().settingsPanels) {
            resetSettingsPanel(settingsPanel);
        }
    }

    /**
     * Builds one panel from its name. Each panel that has a view inflates it into the shared
     * container without attaching it, adds it, and hides its separator if it is the first panel
     * added.
     */
    private static void addSettingsPanel(String settingsPanel) {
        if (settingsPanel.equals("authentication")) {
            Log.v(DataCache.getInstance().globalLogTag, "Adding 'authentication' panel");
        } else if (settingsPanel.equals("in_app_purchase")) {
            // The panel appears only when the subscriptions flag is exactly "YES" and a public key
            // is present; otherwise nothing is added and firstPanel stays set.
            if (Config.getInstance().configArray.get("has_in_app_subscriptions").equals("YES") && !Config.getInstance().configArray.get("android_rsa_public_key").isEmpty()) {
                Log.v(DataCache.getInstance().globalLogTag, "Adding 'in_app_purchase' panel");
                final LinearLayout settingsScrollViewPanelContainer = (LinearLayout) instance.settingsPanelSlidingMenu.findViewById(R.id.settingsScrollViewPanelContainer);
                instance.settingsSubscriptionsView = instance.parentActivity.getLayoutInflater().inflate(R.layout.settings_subscriptions, settingsScrollViewPanelContainer, false);
                instance.settingsSubscriptionsView.findViewById(R.id.settingsPanelManageSubscriptionsButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the store details page for this app's own package, where
                        // subscriptions are managed.
                        intent.setData(Uri.parse("market://details?id=" + instance.parentActivity.getApplicationContext().getPackageName()));
                        instance.parentActivity.startActivity(intent);
                    }
                });
                settingsScrollViewPanelContainer.addView(instance.settingsSubscriptionsView);
                if (instance.firstPanel) {
                    instance.settingsSubscriptionsView.findViewById(R.id.settingsSeparator).setVisibility(View.GONE);
                    instance.firstPanel = false;
                }
                // Setup is asynchronous, so the view above is already on screen with its loading
                // indicator before any result arrives.
                instance.billingHelper = new IabHelper(instance.parentActivity, Config.getInstance().configArray.get("android_rsa_public_key"));
                instance.billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result)
                    {
                        if (!result.isSuccess()) {
                            // Oh no, there was a problem.
                            Log.v(DataCache.getInstance().globalLogTag, "Problem setting up In-app Billing: " + result.getMessage());
                        }
                        // Hooray, IAB is fully set up!
                        if (result.isSuccess()) {
                            Log.v(DataCache.getInstance().globalLogTag, "In-app Billing setup successfully");
                            // The container and spinner are looked up once here and captured by
                            // the inventory callback.
                            final LinearLayout subscriptionItemsContainer = (LinearLayout) instance.settingsSubscriptionsView.findViewById(R.id.subscriptionItemsContainer);
                            final ProgressBar loadingSubscriptionsView = (ProgressBar) instance.settingsSubscriptionsView.findViewById(R.id.loadingSubscriptionsView);

                            if (instance.billingHelper != null) {
                                /* Clear any pending async operation flag before querying the inventory */
                                instance.billingHelper.flagEndAsync();
                                // Options come from one pipe-separated setting, so
                                // "monthly|yearly" gives two ids; the pipe is escaped because
                                // split takes a regular expression.
                                final String[] validSubscriptions = Config.getInstance().configArray.get("android_subscription_options").split("\\|");
                                // Passing true makes the query fetch store details for the listed
                                // ids as well as owned purchases, and both are needed below.
                                instance.billingHelper.queryInventoryAsync(true, Arrays.asList(validSubscriptions), new IabHelper.QueryInventoryFinishedListener() {
                                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                        if (result.isSuccess()) {
                                            // The spinner is hidden only on success; after a
                                            // failed query it keeps showing and no items appear.
                                            loadingSubscriptionsView.setVisibility(View.GONE);
                                            /* Check for current valid subscription */
                                            for (String validSubscription : validSubscriptions) {
                                                if (inventory.hasPurchase(validSubscription)) {
                                                    Purchase subscriptionPurchase = inventory.getPurchase(validSubscription);
                                                    if (subscriptionPurchase.getPurchaseState() == 0) {
                                                        /* Valid subscription found */
                                                        SkuDetails subscriptionDetails = inventory.getSkuDetails(validSubscription);
                                                        /* Show the current subscription at top of panel */
                                                        instance.settingsSubscriptionsView.findViewById(R.id.settingsPanelCurrentSubscriptionContainer).setVisibility(View.VISIBLE);
                                                        TextView settingsPanelSubscriptionCurrentTextView = (TextView) instance.settingsSubscriptionsView.findViewById(R.id.settingsPanelSubscriptionCurrentTextView);
                                                        settingsPanelSubscriptionCurrentTextView.setText(subscriptionDetails.getDescription() + " - " + subscriptionDetails.getPrice());
                                                        // Returning here ends the whole callback, so when a
                                                        // subscription is active no purchase buttons are
                                                        // ever built.
                                                        return;
                                                    }
                                                }
                                            }

                                            /* Valid subscriptions were not found, allow purchase of subscription */
                                            instance.settingsSubscriptionsView.findViewById(R.id.subscriptionItemsContainer).setVisibility(View.VISIBLE);
                                            // Starts at -1 so that the first increment gives index
                                            // 0; it counts every configured option, including ones
                                            // skipped for lacking details.
                                            int buttonCount = -1;
                                            for (String validSubscription : validSubscriptions) {
                                                buttonCount++;
                                                // Options the store returned no details for get no
                                                // row, but they still consume an index, so with
                                                // "a|b|c" and no details for b, the button for c
                                                // carries tag 2.
                                                if (inventory.hasDetails(validSubscription)) {
                                                    SkuDetails subscriptionDetails = inventory.getSkuDetails(validSubscription);
                                                    instance.subscriptionDescriptions.add(subscriptionDetails.getDescription());
                                                    instance.subscriptionPrices.add(subscriptionDetails.getPrice());
                                                    LinearLayout subscriptionItemContainer = new LinearLayout(instance.parentActivity);
                                                    subscriptionItemContainer.setOrientation(LinearLayout.HORIZONTAL);
                                                    // The row is added to its parent before its layout
                                                    // params are read, because the parent creates those
                                                    // params as it adds the view and the cast that
                                                    // follows relies on that.
                                                    subscriptionItemsContainer.addView(subscriptionItemContainer);
                                                    LinearLayout.LayoutParams subscriptionItemContainerLayout = (LinearLayout.LayoutParams) subscriptionItemContainer.getLayoutParams();
                                                    subscriptionItemContainerLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                                    subscriptionItemContainerLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    // Every row except the one for the last configured
                                                    // option gets a 15 dp gap below it; if that last
                                                    // option has no details, the last visible row still
                                                    // has the gap.
                                                    if (buttonCount + 1 < validSubscriptions.length) {
                                                        subscriptionItemContainerLayout.bottomMargin = convertDipToPx(15);
                                                    }
                                                    subscriptionItemContainer.setLayoutParams(subscriptionItemContainerLayout);
                                                    TextView subscriptionItemTitle = new TextView(instance.parentActivity);
                                                    subscriptionItemTitle.setText(subscriptionDetails.getDescription() + " - " + subscriptionDetails.getPrice());
                                                    subscriptionItemTitle.setGravity(Gravity.CENTER_VERTICAL);
                                                    subscriptionItemTitle.setMinimumHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                                                    subscriptionItemContainer.addView(subscriptionItemTitle);
                                                    LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) subscriptionItemTitle.getLayoutParams();
                                                    // A width of 0 with weight 1 lets the title take all
                                                    // the space the button leaves, which pushes the
                                                    // button to the right edge.
                                                    titleLayoutParams.weight = 1;
                                                    titleLayoutParams.width = 0;
                                                    titleLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    subscriptionItemTitle.setLayoutParams(titleLayoutParams);

                                                    View subscriptionButton = instance.parentActivity.getLayoutInflater().inflate(R.layout.settings_subscriptions_button, subscriptionItemContainer, false);

                                                    final View settingsPanelSubscribeButton = subscriptionButton.findViewById(R.id.settingsPanelSubscribeButton);
                                                    // The tag holds the option's position in the
                                                    // configured list, not its position among the
                                                    // visible rows or in the description lists.
                                                    settingsPanelSubscribeButton.setTag(buttonCount);
                                                    settingsPanelSubscribeButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Hands the stored index to the activity, which
                                                            // starts the purchase for that option.
                                                            instance.parentActivity.purchaseSubscription((Integer) v.getTag());
                                                        }
                                                    });
                                                    subscriptionItemContainer.addView(subscriptionButton);
                                                    LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) subscriptionButton.getLayoutParams();
                                                    buttonLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    // The 15 dp left margin keeps the button from
                                                    // touching the title when a long title fills its
                                                    // share of the row.
                                                    buttonLayoutParams.leftMargin = convertDipToPx(15);
                                                    subscriptionButton.setLayoutParams(buttonLayoutParams);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } else if (settingsPanel.equals("storage")) {
            Log.v(DataCache.getInstance().globalLogTag, "Adding 'storage' panel");
            final LinearLayout settingsScrollViewPanelContainer = (LinearLayout) instance.settingsPanelSlidingMenu.findViewById(R.id.settingsScrollViewPanelContainer);
            instance.settingsStorageView = instance.parentActivity.getLayoutInflater().inflate(R.layout.settings_storage, settingsScrollViewPanelContainer, false);
            settingsScrollViewPanelContainer.addView(instance.settingsStorageView);
            if (instance.firstPanel) {
                instance.settingsStorageView.findViewById(R.id.settingsSeparator).setVisibility(View.GONE);
                instance.firstPanel = false;
            }

            /* Update the current usage and total */
            updateCurrentUsage();

            /* Set the High Image Quality switch properly */
            final Switch settingsPanelStorageHighImageQualitySwitch = (Switch) instance.settingsStorageView.findViewById(R.id.settingsPanelNotificationsSwitch);
            // The preference file is named from the app's display name, and the notifications
            // panel opens the same file, so both settings share one store.
            final SharedPreferences prefs = instance.parentActivity.getSharedPreferences("SolteLio - " + Config.getInstance().configArray.get("app_display_name"), Context.MODE_PRIVATE);
            // If the key has never been written, the switch keeps its layout default, so the saved
            // value applies only after a first toggle.
            if (prefs.contains("highImageQuality")) {
                settingsPanelStorageHighImageQualitySwitch.setChecked(prefs.getBoolean("highImageQuality", true));
            }
            // The listener is attached after the initial setChecked so that restoring the saved
            // value does not write it straight back.
            settingsPanelStorageHighImageQualitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean("highImageQuality", isChecked).apply();
                }
            });

            /* Remove all issues button */
            final LinearLayout settingsPanelStorageRemoveAllButton = (LinearLayout) instance.settingsStorageView.findViewById(R.id.settingsPanelStorageRemoveAllButton);
            // When nothing is cached the button starts dimmed and disabled; resetSettingsPanel and
            // a successful removal update it later.
            if (!DataCache.getInstance().isAnyIssueCached()) {
                settingsPanelStorageRemoveAllButton.setAlpha(0.2f);
                settingsPanelStorageRemoveAllButton.setEnabled(false);
            }
            settingsPanelStorageRemoveAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(instance.parentActivity);
                    dialogBuilder
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle("Remove all issues")
                            .setMessage("Are you sure you want to remove all issues?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // On success the button is disabled, the usage figures are
                                    // refreshed and the activity's issue list is updated; on
                                    // failure the button stays active so the user can try again.
                                    if (DataCache.getInstance().removeAllIssues()) {
                                        settingsPanelStorageRemoveAllButton.setAlpha(0.2f);
                                        settingsPanelStorageRemoveAllButton.setEnabled(false);
                                        updateCurrentUsage();
                                        instance.parentActivity.updateIssueListing();
                                    } else {
                                        Toast.makeText(instance.parentActivity, "An error occurred removing all issues", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("No", null);
                    AlertDialog confirmDialog = dialogBuilder.create();
                    // The platform title and divider views exist only once the dialog has been
                    // shown, so these lookups have to come after show().
                    confirmDialog.show();
                    // The title is found by its platform identifier, and the null check skips the
                    // recolor on themes whose dialogs lack that view.
                    int titleId = instance.parentActivity.getResources().getIdentifier("alertTitle", "id", "android");
                    View title = confirmDialog.findViewById(titleId);
                    if (title != null) {
                        ((TextView) title).setTextColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
                    }
                    int titleDividerId = instance.parentActivity.getResources().getIdentifier("titleDivider", "id", "android");
                    View titleDivider = confirmDialog.findViewById(titleDividerId);
                    if (titleDivider != null) {
                        titleDivider.setBackgroundColor(Color.parseColor(Config.getInstance().configArray.get("primary_color")));
                    }
                }
            });
        } else if (settingsPanel.equals("push_notifications")) {
            Log.v(DataCache.getInstance().globalLogTag, "Adding 'push_notifications' panel");
            final LinearLayout settingsScrollViewPanelContainer = (LinearLayout) instance.settingsPanelSlidingMenu.findViewById(R.id.settingsScrollViewPanelContainer);
            View settingsNotificationView = instance.parentActivity.getLayoutInflater().inflate(R.layout.settings_notifications, settingsScrollViewPanelContainer, false);
            settingsScrollViewPanelContainer.addView(settingsNotificationView);
            if (instance.firstPanel) {
                settingsNotificationView.findViewById(R.id.settingsSeparator).setVisibility(View.GONE);
                instance.firstPanel = false;
            }
            /* Set the checkbox properly */
            final CheckBox notificationsCheckBox = (CheckBox) settingsNotificationView.findViewById(R.id.notificationsCheckBox);
            // The same preference file as the storage switch, under a different key.
            final SharedPreferences prefs = instance.parentActivity.getSharedPreferences("SolteLio - " + Config.getInstance().configArray.get("app_display_name"), Context.MODE_PRIVATE);
            if (prefs.contains("allowNotifications")) {
                // Falls back to true only in the odd case where the key exists but holds no
                // boolean; normally the saved value is used.
                notificationsCheckBox.setChecked(prefs.getBoolean("allowNotifications", true));
            }
            notificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean("allowNotifications", isChecked).apply();
                }
            });
        } else if (settingsPanel.equals("version")) {
            Log.v(DataCache.getInstance().globalLogTag, "Adding 'version' panel");
            final LinearLayout settingsScrollViewPanelContainer = (LinearLayout) instance.settingsPanelSlidingMenu.findViewById(R.id.settingsScrollViewPanelContainer);
            instance.settingsVersionView = instance.parentActivity.getLayoutInflater().inflate(R.layout.settings_version, settingsScrollViewPanelContainer, false);
            settingsScrollViewPanelContainer.addView(instance.settingsVersionView);
            if (instance.firstPanel) {
                instance.settingsVersionView.findViewById(R.id.settingsSeparator).setVisibility(View.GONE);
                instance.firstPanel = false;
            }
            ImageView settingsSolteLioLogo = (ImageView) instance.settingsVersionView.findViewById(R.id.settingsSolteLioLogo);
            TextView settingsVersionTextView = (TextView) instance.settingsVersionView.findViewById(R.id.settingsVersionTextView);
            // The version is prefixed with "v", so a cached version of 2.3 shows as "v2.3".
            settingsVersionTextView.setText("v" + DataCache.getInstance().globalAppVersion);
            settingsSolteLioLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("http://www.poweredby.example"));
                    instance.parentActivity.startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * Refreshes a panel's live state each time the drawer is reset; panels with nothing to refresh
     * only log.
     */
    private static void resetSettingsPanel(String settingsPanel) {
        if (settingsPanel.equals("authentication")) {
            Log.v(DataCache.getInstance().globalLogTag, "Reset 'authentication' panel");
        } else if (settingsPanel.equals("in_app_purchase")) {
            if (Config.getInstance().configArray.get("has_in_app_subscriptions").equals("YES") && !Config.getInstance().configArray.get("android_rsa_public_key").isEmpty()) {
                Log.v(DataCache.getInstance().globalLogTag, "Reset 'in_app_purchase' panel");
            }
        } else if (settingsPanel.equals("storage")) {
            Log.v(DataCache.getInstance().globalLogTag, "Reset 'storage' panel");
            // Recomputes usage, since issues may have been cached or removed since the panel was
            // built.
            updateCurrentUsage();
            LinearLayout settingsPanelStorageRemoveAllButton = (LinearLayout) instance.settingsStorageView.findViewById(R.id.settingsPanelStorageRemoveAllButton);
            // Unlike the setup path, this branch can also re-enable the button, with full opacity,
            // once issues are cached again.
            if (DataCache.getInstance().isAnyIssueCached()) {
                settingsPanelStorageRemoveAllButton.setAlpha(1f);
                settingsPanelStorageRemoveAllButton.setEnabled(true);
            } else {
                settingsPanelStorageRemoveAllButton.setAlpha(0.2f);
                settingsPanelStorageRemoveAllButton.setEnabled(false);
            }
        } else if (settingsPanel.equals("push_notifications")) {
            Log.v(DataCache.getInstance().globalLogTag, "Reset 'push_notifications' panel");
        } else if (settingsPanel.equals("version")) {
            Log.v(DataCache.getInstance().globalLogTag, "Reset 'version' panel");
            TextView settingsPoweredByTextView = (TextView) instance.settingsVersionView.findViewById(R.id.settingsPoweredByTextView);
            ImageView settingsSolteLioLogo = (ImageView) instance.settingsVersionView.findViewById(R.id.settingsSolteLioLogo);
            TextView settingsVersionTextView = (TextView) instance.settingsVersionView.findViewById(R.id.settingsVersionTextView);
            // All three views go back to fully transparent and the flag is cleared, so the next
            // time the panel scrolls into view the fade plays again.
            settingsPoweredByTextView.setAlpha(0);
            settingsSolteLioLogo.setAlpha(0);
            settingsVersionTextView.setAlpha(0);
            instance.animatedVersion = false;
        }
    }

    /**
     * Fades in the powered-by text, then the logo, then the version text, each over 800 ms,
     * chained through end callbacks so they play one after another, about 2.4 s in total plus the
     * optional 300 ms pause.
     */
    private static void animateVersion(boolean pauseBeforeAnimation) {
        int startDelay = 0;
        if (pauseBeforeAnimation) startDelay = 300;
        final TextView settingsPoweredByTextView = (TextView) instance.settingsVersionView.findViewById(R.id.settingsPoweredByTextView);
        final ImageView settingsSolteLioLogo = (ImageView) instance.settingsVersionView.findViewById(R.id.settingsSolteLioLogo);
        final TextView settingsVersionTextView = (TextView) instance.settingsVersionView.findViewById(R.id.settingsVersionTextView);
        // The Handler binds to the looper of the calling thread, which is the UI thread when it is
        // called from the scroll listener.
        Handler timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                settingsPoweredByTextView.animate().setDuration(800).alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The logo starts fading only when the powered-by fade has ended, so a
                        // cancelled first fade stops the rest of the chain.
                        settingsSolteLioLogo.animate().setDuration(800).alpha(1).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                settingsVersionTextView.animate().setDuration(800).alpha(1);
                            }
                            @Override
                            public void onAnimationStart(Animator animation) {}
                            @Override
                            public void onAnimationCancel(Animator animation) {}
                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        });
                    }
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
            }
        }, startDelay);
    }

    /**
     * Adds up the sizes of the entries directly inside the app cache directory, without going into
     * subdirectories, and shows them against the free space of the data partition as both text and
     * a percentage bar.
     */
    private static void updateCurrentUsage() {
        long usedSize = 0;

        /* Find total size of all files */
        File[] cachedFiles = instance.parentActivity.getCacheDir().listFiles();
        // listFiles returns null if the directory cannot be listed, in which case this loop
        // throws.
        for (File cachedFile : cachedFiles) {
            usedSize += cachedFile.length();
        }

        /* Fill in all, used and percentage for progress bar */
        TextView settingsPanelStorageCurrentUsageTextView = (TextView) instance.settingsStorageView.findViewById(R.id.settingsPanelStorageCurrentUsageTextView);
        long availableSize;
        // From API 18 the long-valued StatFs methods are used; earlier versions go through the
        // int-valued ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableSize = AvailableSpace.getAvailableSpace();
        } else {
            availableSize = AvailableSpace16.getAvailableSpace();
        }
        // The text reads as used over free space, for example "4.8 MB\nof 9.5 GB".
        settingsPanelStorageCurrentUsageTextView.setText(getReadableFileSize(usedSize) + "\nof " + getReadableFileSize(availableSize));
        ProgressBar settingsPanelStorageCurrentUsageProgressBar = (ProgressBar) instance.settingsStorageView.findViewById(R.id.settingsPanelStorageCurrentUsageProgressBar);
        // Rounding up makes any non-zero usage show at least 1%; for example, 50 MB against 10 GB
        // is about 0.49, which becomes 1.
        settingsPanelStorageCurrentUsageProgressBar.setProgress((int) Math.ceil((double) usedSize / availableSize * 100));
    }

    /**
     * Always divides once for KB, then once more for each threshold crossed; 5,000,000 bytes gives
     * 4882.8 KB, which exceeds 1048576 and becomes "4.8 MB", while exactly 1048576 stays "1024.0
     * KB" and 0 gives "0.0 KB".
     */
    private static String getReadableFileSize(long byteSize) {
        double size = (double) byteSize / 1024;
        String fileSizeType = " KB";
        if (byteSize > 1048576) {
            size /= 1024;
            fileSizeType = " MB";
        }
        if (byteSize > 1073741824) {
            size /= 1024;
            fileSizeType = " GB";
        }
        // String.format uses the default locale, so the decimal separator can be a comma on some
        // devices.
        return String.format("%.1f", size) + fileSizeType;
    }

    /**
     * The cast truncates, so 15 dp at density 1.5 gives 22 px rather than 23.
     */
    private static int convertDipToPx(float dip) {
        return (int) (dip * instance.parentActivity.getResources().getDisplayMetrics().density);
    }

    /* Incorporating safe code to check for available space since getAvailableBlocks is deprecated in SDK 18 */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static class AvailableSpace {
        /**
         * Free bytes available to apps on the data partition: block size times available blocks,
         * both already returned as longs on this path.
         */
        public static long getAvailableSpace() {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class AvailableSpace16 {
        /**
         * Each int is widened before multiplying, because 4096-byte blocks times one million
         * blocks, about 4.1 billion, would overflow an int product.
         */
        public static long getAvailableSpace() {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
        }
    }
}
