/*
 * Stand-in for the Play Billing Library 1.x BillingClientStateListener (see BillingClient).
 */
package com.android.billingclient.api;

/**
 * Lacks onBillingServiceDisconnected, which the library's listener also declares.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);
}
