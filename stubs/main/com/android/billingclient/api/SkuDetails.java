/*
 * Stand-in for the Play Billing Library 1.x SkuDetails (see BillingClient): the stand-in store
 * lists no products, so no instance is ever made.
 */
package com.android.billingclient.api;

/**
 * Lacks the library's getters, such as getSku and getPrice.
 */
public class SkuDetails {
}
