/*
 * Static facade over a single BillingController, so callers without an instance can drive billing
 * through plain static calls. Init must run first, since it creates the controller and starts its
 * BillingManager; most other methods forward to the controller without a null check, while
 * resetRunning and destroy skip the call when there is none.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import jp.valdefen.libs.logger.Logger;

/**
 * Google課金のヘルパー
 */
public class BillingHelper {
    public static final String TAG = "BillingHelper";
    public static BillingController billingController;

    /**
     * Calling Init again replaces the controller, so its running flag and dialogs start fresh,
     * while the static SKU map on BillingController is kept.
     */
    public static void Init(Activity activity, final BillingResultListener billingResultListener) {
        Logger.dLog(TAG, "init");

        billingController = new BillingController(activity, billingResultListener);
        billingController.init();
    }

    public static boolean IsServiceConnected() {
        return billingController.isServiceConnected();
    }

    public static void CheckInventory(boolean silent, String halfUserId, String halfAccessToken, boolean forceRefresh) {
        billingController.checkInventory(silent, halfUserId, halfAccessToken, forceRefresh);
    }

    public static void CheckPending() {
        billingController.checkPending();
    }

    public static void StartBilling(String productId, String userId) {
        Logger.dLog(TAG, "StartBilling productId: " + productId);
        billingController.startBilling(productId, userId);
    }

    public static void ConsumePurchase(String purchaseToken, String productID) {
        billingController.consumePurchase(purchaseToken, productID);
    }

    public static void QuerySkuDetails(final List<String> productIds, final boolean notifyListener) {
        billingController.querySkuDetails(productIds, notifyListener);
    }

    /**
     * Returns the SKU title, or an empty string when the product is unknown, details were never
     * loaded, or the title is null.
     */
    public static String GetProductNameById(String productId) {
        SkuDetails product = billingController.getSkuDetails(productId);
        String productName = "";
        if (product != null) {
            String value = product.getTitle();
            if (value != null) {
                productName = value;
            }
        }
        return productName;
    }

    public static String GetPurchaseType() {
        // Always the same fixed label, whatever the state of the controller.
        String type = "google";
        Logger.dLog(TAG, "GetPurchaseType : type = " + type);
        return type;
    }

    public static void resetRunning() {
        if (billingController != null) {
            billingController.resetRunning();
        }
    }

    public static void destroy() {
        if (billingController != null) {
            billingController.destroy();
        }
    }

}
