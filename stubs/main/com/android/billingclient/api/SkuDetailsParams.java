/*
 * Stand-in for the Play Billing Library 1.x SkuDetailsParams (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Stores the SKUs and type but has none of the library's getters, getSkusList and getSkuType.
 */
public class SkuDetailsParams {

    private List<String> skus;
    private String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
