/*
 * Builds a BillingClient, starts its connection at once and records the setup response. When that
 * response is OK, the listener's onBillingReady fires; the query and purchase calls rely on that
 * connection. Purchases reach the listener's onPurchasesUpdated by two paths: queryPurchases
 * gathers owned one-off and subscription items, and the client calls back here after a purchase
 * flow. destroy ends the connection, and nothing here reconnects.
 */
package com.raltetix.android.subwooferbass.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a BillingClient for an activity and reports to a BillingEventListener: readiness once
 * the setup finished OK, and owned purchases, whether queried or reported after a purchase flow.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    public interface BillingEventListener {

        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingReady();
    }

    private final Activity activity;
    private final BillingEventListener listener;
    private final BillingClient client;
    /**
     * Stays SERVICE_DISCONNECTED until setup reports, so a caller can tell a pending or failed
     * setup from a finished one.
     */
    private int responseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;

    public BillingHelper(Activity activity, final BillingEventListener listener) {
        this.activity = activity;
        this.listener = listener;
        // This helper is the client's purchases listener, so purchase flow results arrive at
        // onPurchasesUpdated below.
        client = BillingClient.newBuilder(activity).setListener(this).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int setupResponseCode) {
                // The code is recorded for every outcome, but only OK notifies the listener. After
                // any other outcome the listener gets no call at all.
                responseCode = setupResponseCode;
                if (setupResponseCode == BillingClient.BillingResponse.OK) {
                    listener.onBillingReady();
                }
            }
        });
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void querySkuDetails(String skuType, List<String> skus, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
        client.querySkuDetailsAsync(params, responseListener);
    }

    public void launchPurchaseFlow(String sku, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        // The result comes later through onPurchasesUpdated, not from this call.
        client.launchBillingFlow(activity, params);
    }

    /**
     * Hands the owned one-off and subscription purchases to the listener.
     */
    public void queryPurchases() {
        List<Purchase> owned = new ArrayList<>();
        // A type whose query fails is skipped, so the list may hold only one type. The list is
        // passed on even when empty, which reads as owning nothing.
        for (String skuType : new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = client.queryPurchases(skuType);
            if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                owned.addAll(result.getPurchasesList());
            }
        }
        listener.onPurchasesUpdated(owned);
    }

    public void destroy() {
        client.endConnection();
    }

    /**
     * The client's report after a purchase flow; only a successful one carries purchases.
     */
    @Override
    public void onPurchasesUpdated(int purchaseResponseCode, List<Purchase> purchases) {
        // Cancelled or failed flows, and a null list, are dropped without telling the listener.
        if (purchaseResponseCode == BillingClient.BillingResponse.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        }
    }
}
