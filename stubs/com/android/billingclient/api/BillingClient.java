/*
 * Stand-in for Google Play Billing Library (SkuDetails era), which no registry here serves.
 * Only what BillingManager and BillingController call; see README.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Answers on the caller's thread and keeps the purchases it records in memory. The purchase
 * flow answers unpaid (USER_CANCELED) unless a test sets {@link #paid}.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** Set only by tests: the purchase flow then records a PURCHASED purchase. */
    public static boolean paid = false;

    private final PurchasesUpdatedListener mListener;
    private final List<Purchase> mPurchases = new ArrayList<>();
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Returns the builder unchanged. In the real library this call is required, and build()
         * throws when it was not made.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * Connects at once and never reports a disconnect; the real client binds to the Play service
     * and may call onBillingServiceDisconnected later.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku)
                        .put("type", params.getSkuType()).put("title", "Item " + sku).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return new BillingResult(BillingResponseCode.OK);
        }
        try {
            Purchase purchase = new Purchase(new JSONObject()
                    .put("productId", params.getSkuDetails().getSku())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED).toString(), "");
            mPurchases.add(purchase);
            List<Purchase> updated = new ArrayList<>();
            updated.add(purchase);
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), updated);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(mPurchases));
    }

    /**
     * Builds history only from purchases not yet consumed. The real history also returns each
     * product's latest purchase after it is consumed.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : mPurchases) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), ""));
        }
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : mPurchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                mPurchases.remove(purchase);
                code = BillingResponseCode.OK;
                break;
            }
        }
        listener.onConsumeResponse(new BillingResult(code), token);
    }
}
