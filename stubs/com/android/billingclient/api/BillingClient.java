// Stand-in for the Play billing 1.x BillingClient: it answers unpaid (no store catalogue, no purchases; a purchase flow ends USER_CANCELED) unless a test calls addTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Purchases that a test has made; the next flow for such a sku completes with it. */
    private static final Map<String, Purchase> pendingTestPurchases = new HashMap<>();
    /** Purchases completed through a flow; history and later flows for the sku see them. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test-only: the next purchase flow for this purchase's sku completes with it. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        pendingTestPurchases.put(purchase.getSku(), purchase);
    }

    /** Test-only: forgets every test purchase, pending or owned. */
    public static synchronized void clearTestPurchases() {
        pendingTestPurchases.clear();
        ownedPurchases.clear();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final String sku = params.getSku();
        final int responseCode;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (findOwned(sku) != null) {
                responseCode = BillingResponse.ITEM_ALREADY_OWNED;
                purchases = null;
            } else if (pendingTestPurchases.containsKey(sku)) {
                Purchase purchase = pendingTestPurchases.remove(sku);
                ownedPurchases.add(purchase);
                responseCode = BillingResponse.OK;
                purchases = new ArrayList<>();
                purchases.add(purchase);
            } else {
                // nothing is paid here: the user leaves the flow without buying
                responseCode = BillingResponse.USER_CANCELED;
                purchases = null;
            }
        }
        handler.post(() -> listener.onPurchasesUpdated(responseCode, purchases));
        return BillingResponse.OK;
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(ownedPurchases);
        }
        handler.post(() -> historyListener.onPurchaseHistoryResponse(ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED, purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        // the stand-in store has no product catalogue
        handler.post(() -> detailsListener.onSkuDetailsResponse(ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED, new ArrayList<SkuDetails>()));
    }

    private static Purchase findOwned(String sku) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
