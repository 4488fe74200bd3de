/*
 * Stand-in for a billing purchase: its SKU and state (0 is purchased).
 */
package com.jalrarel.inappbilling.util;

public class Purchase {

    private final String sku;
    private final int purchaseState;

    Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
