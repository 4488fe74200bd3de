/*
 * Sends app lifecycle and purchase events to Google Analytics and Flurry, each only when its key
 * in Config is non-empty. The singleton builds its Google Analytics tracker lazily in getInstance,
 * once appContext is set and an analytics id exists. Events are labelled with the app display name
 * plus the phone or tablet form. appContext must therefore be assigned, and getInstance called
 * again, before the tracking methods use the tracker.
 */
package com.jalrarel.soltelio;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

    // Singleton method - Start
    private static Analytics instance = null;

    /**
     * Each call checks again whether the tracker can be built, so the first call after appContext
     * is set creates it. For example, the display name "News" on a phone gives the label "News
     * Android Phone App". isTablet should already be set, because false selects the phone form.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }

        if (instance.appContext != null && !Config.getInstance().configArray.get("google_analytics_id").equals("") && instance.tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(instance.appContext);
            instance.tracker = analytics.newTracker(Config.getInstance().configArray.get("google_analytics_id"));
            instance.trackingLabel = Config.getInstance().configArray.get("app_display_name");
            if (DataCache.getInstance().isTablet) {
                instance.trackingLabel += " Android Tablet App";
            }
            else {
                instance.trackingLabel += " Android Phone App";
            }
        }

        return instance;
    }
    // Singleton method - End

    public Context appContext;

    /**
     * Stays null until getInstance sees both appContext and an analytics id.
     */
    private Tracker tracker;
    private String trackingLabel;

    /**
     * Starts and stops pair up: the Flurry session opened here with the API key is ended in
     * trackOnStop.
     */
    public void trackOnStart() {
        if (!Config.getInstance().configArray.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(trackingLabel)
                    .setAction("App Started")
                    .setLabel(trackingLabel)
                    .build());
        }
        if (!Config.getInstance().configArray.get("android_flurry_api_key").equals("")) {
            FlurryAgent.onStartSession(appContext, Config.getInstance().configArray.get("android_flurry_api_key"));
        }
    }

    public void trackOnStop() {
        if (!Config.getInstance().configArray.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(trackingLabel)
                    .setAction("App Stopped")
                    .setLabel(trackingLabel)
                    .build());
        }
        if (!Config.getInstance().configArray.get("android_flurry_api_key").equals("")) {
            FlurryAgent.onEndSession(appContext);
        }
    }

    /**
     * The action names the issue by its issueDisplayName, as "Opened issue - " followed by that
     * name, and Flurry logs the same text as its event.
     */
    public void trackIssueOpened(Issue issueItem) {
        if (!Config.getInstance().configArray.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(trackingLabel)
                    .setAction("Opened issue - " + issueItem.issueDisplayName)
                    .setLabel(trackingLabel)
                    .build());
        }
        if (!Config.getInstance().configArray.get("android_flurry_api_key").equals("")) {
            FlurryAgent.logEvent("Opened issue - " + issueItem.issueDisplayName);
        }
    }

    public void trackIssuePurchased(Issue issueItem) {
        if (!Config.getInstance().configArray.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(trackingLabel)
                    .setAction("Purchased issue - " + issueItem.issueDisplayName)
                    .setLabel(trackingLabel)
                    .build());
        }
        if (!Config.getInstance().configArray.get("android_flurry_api_key").equals("")) {
            FlurryAgent.logEvent("Purchased issue - " + issueItem.issueDisplayName);
        }
    }

    /**
     * The description goes into the action text unchanged.
     */
    public void trackSubscriptionPurchased(String subscriptionDescription) {
        if (!Config.getInstance().configArray.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(trackingLabel)
                    .setAction("Purchased subscription - " + subscriptionDescription)
                    .setLabel(trackingLabel)
                    .build());
        }
        if (!Config.getInstance().configArray.get("android_flurry_api_key").equals("")) {
            FlurryAgent.logEvent("Purchased subscription - " + subscriptionDescription);
        }
    }

}
