/*
 * Stand-in for the Play Billing Library 1.x BillingClient (billing is a store service that is not
 * rebuilt here). It answers as the store does for a user who has paid nothing: connecting
 * succeeds, no product is listed, no purchase is owned, and a purchase flow ends without a
 * purchase. Only a test's own call to setOwnedPurchases adds an owned purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();

    /**
     * The purchase flow launched last, for tests to read.
     */
    public static BillingFlowParams lastLaunchedFlow;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * For tests only: the purchases of that type that the user owns from now on.
     */
    public static void setOwnedPurchases(String skuType, Purchase... purchases) {
        ownedPurchases.put(skuType, new ArrayList<>(Arrays.asList(purchases)));
    }

    /**
     * The context is ignored here; the library's builder needs a valid one and throws
     * IllegalArgumentException without it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here, unlike the library, whose build throws
         * IllegalArgumentException when no purchases-updated listener is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED,
                new ArrayList<SkuDetails>()));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        lastLaunchedFlow = params;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> owned = ownedPurchases.get(skuType);
        return new Purchase.PurchasesResult(BillingResponse.OK, owned == null ? new ArrayList<Purchase>() : new ArrayList<>(owned));
    }
}
