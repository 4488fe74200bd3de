/*
 * Stand-in for the in-app billing helper: no store can be reached from here. It answers as for
 * an account that has paid for nothing: setup succeeds, the inventory holds no purchase and every
 * purchase flow ends unsuccessful. SKU details come from billing_catalogue.tsv beside this file.
 * Only a test's own call to recordPurchase puts a purchase into the inventory.
 */
package com.jalrarel.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are called back on the calling thread before each call returns, unlike the billing
 * helper this imitates, which binds the billing service first and runs inventory queries on a
 * background thread before answering.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final List<String> recordedPurchases = new ArrayList<String>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static synchronized void recordPurchase(String sku) {
        recordedPurchases.add(sku);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
    }

    public void dispose() {
    }

    /**
     * This always gives false. The helper it imitates returns true for a result carrying the
     * request code its purchase flow was launched with.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : recordedPurchases) {
                inventory.addPurchase(new Purchase(sku, 0));
            }
        }
        if (querySkuDetails) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(IabHelper.class.getResourceAsStream("billing_catalogue.tsv"), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\t");
                    if (fields.length == 3 && moreSkus.contains(fields[0])) {
                        inventory.addSkuDetails(new SkuDetails(fields[0], fields[1], fields[2]));
                    }
                }
                reader.close();
            } catch (IOException e) {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Catalogue unreadable: " + e), inventory);
                return;
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase of " + sku + " was not paid"), null);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener);
    }
}
