/*
 * Stand-in for the Play Billing Library 1.x Purchase (see BillingClient). Only tests make one,
 * to own it through BillingClient.setOwnedPurchases.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final boolean autoRenewing;

    /**
     * The library builds a Purchase from its JSON and signature, while this stub takes the SKU and
     * renewal flag directly.
     */
    public Purchase(String sku, boolean autoRenewing) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
