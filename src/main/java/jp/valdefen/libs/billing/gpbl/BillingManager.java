/*
 * Wraps a BillingClient for one Activity so callers can connect, query, buy and consume in-app
 * products. init() builds the client with this object as its purchase listener and starts the
 * connection; a successful setup sets mIsServiceConnected and tells the BillingUpdatesListener.
 * Purchase-flow results and consume results return through that listener. Purchase queries go to a
 * per-call QueryPurchasesResponseListener, and SKU queries go to the caller's listener. Every
 * method that reaches mBillingClient needs init() first, except isServiceConnected and destroy,
 * which test for that case. Every query and flow uses the INAPP product type.
 */
package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import jp.valdefen.libs.logger.Logger;

/**
 * Google Play Billing Library のラッパー
 */
public class BillingManager implements PurchasesUpdatedListener {
    public static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        /**
         * Receives the raw response code. It also receives the productId given to consumeAsync,
         * which the client's consume callback does not carry.
         */
        void onConsumeFinished(String token, int result, String productId);

        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    public interface QueryPurchasesResponseListener {
        void onQueryPurchaseFinished(ValdefenPurchaseResult result);
    }

    /** 購入情報の問い合わせ結果 */
    public static class ValdefenPurchaseResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchasesList;

        public ValdefenPurchaseResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;
    /**
     * Set to true only after a setup that answers OK, and set to false on a disconnect; destroy()
     * leaves it unchanged.
     */
    private boolean mIsServiceConnected;

    /**
     * The only caller passes null for the third argument, and nothing reads it.
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener, Object unused) {
        // Only stores the references. No client exists until init(), so calling a query, the flow
        // or consume before init() fails on a null mBillingClient.
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
    }

    public void init() {
        // setListener(this) routes every purchase-flow result to onPurchasesUpdated below, which
        // forwards it to mBillingUpdatesListener.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.dLog(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
                // Setup codes other than OK are only logged: the flag stays false and the listener
                // is never told.
                if (isOkResponse(billingResult.getResponseCode())) {
                    mIsServiceConnected = true;
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.eLog(TAG, "onBillingServiceDisconnected");
                mIsServiceConnected = false;
            }
        });
    }

    public boolean isServiceConnected() {
        // Both must hold. The flag alone survives destroy(), so isReady() catches an ended
        // connection. Before init() the flag is false, so the null client is never touched.
        return mIsServiceConnected && mBillingClient.isReady();
    }

    public static boolean isOkResponse(int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public static boolean isOkResponse(ValdefenPurchaseResult result) {
        return isOkResponse(result.getResponseCode());
    }

    public static boolean isUserCancelled(int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.USER_CANCELED;
    }

    /**
     * With forceRefresh the purchase history is asked first, then the INAPP purchases.
     */
    public void queryPurchases(final QueryPurchasesResponseListener listener, boolean forceRefresh) {
        // With forceRefresh, the history answer is logged and its records are dropped. The INAPP
        // query starts only from inside that callback, so both paths end in queryInAppPurchases.
        if (forceRefresh) {
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                    new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
                            Logger.dLog(TAG, "onPurchaseHistoryResponse: " + billingResult.getResponseCode());
                            queryInAppPurchases(listener);
                        }
                    });
        } else {
            queryInAppPurchases(listener);
        }
    }

    private void queryInAppPurchases(final QueryPurchasesResponseListener listener) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // A non-OK code still reaches the listener, wrapped with whatever list came back.
                listener.onQueryPurchaseFinished(new ValdefenPurchaseResult(billingResult.getResponseCode(), purchases));
            }
        });
    }

    public void querySkuDetailsAsync(List<String> skuList, SkuDetailsResponseListener listener) {
        // Every SKU in the list is asked for as INAPP.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails, String userId) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(userId)
                .build();
        // The returned BillingResult is dropped; the outcome reaches the caller only through
        // onPurchasesUpdated.
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    public void consumeAsync(final String purchaseToken, final String productId) {
        // Only the token goes to the client. productId stays in this closure so onConsumeFinished
        // can report it.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode(), productId);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mBillingUpdatesListener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }

    public void destroy() {
        // Does nothing when init() never ran or the client is not ready.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }
}
