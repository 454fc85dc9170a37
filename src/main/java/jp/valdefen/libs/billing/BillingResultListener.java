package jp.valdefen.libs.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * ライブラリの処理結果をリスナーとしてコールバックとして返す。
 */
public interface BillingResultListener {
    /** 課金SDK 初期化が終わった */
    public abstract void onSetupFinished();
    /**
     * 課金SDK の 在庫確認が終わった
     * @param purchases Inventory 未処理の請求情報
     * @param result int BillingController.ResultType
     * @param purchaseResult  google purchase result code
     * @param silent boolean サイレント処理。画面なし。
     * @param halfUserId  halfチェックアウトのユーザid
     */
    public abstract void onInventoryChecked(final List<Purchase> purchases, int result, int purchaseResult, final boolean silent, final String halfUserId, final String halfAccessToken);
    /**
     * 課金SDK の pendingステータス 確認が終わった
     * @param hasPending boolean pending payment exists = true
     * @param queried boolean queried successfully
     */
    public abstract void onCheckedPending(boolean hasPending, boolean queried);
    /**
     * 課金SDKの付与処理が終わった
     * @param purchases List<Purchase> list of purchased purchases
     * @param result int BillingController.ResultType
     * @param purchaseResult  google purchase result code
     */
    public abstract void onPurchasesUpdated(final List<Purchase> purchases, int result, int purchaseResult);
    /**
     * Called on every finishBillingRunning, before the running flag is cleared.
     */
    public abstract void onFinished();
    /**
     * The argument order differs from BillingController.onConsumeFinished, which passes token,
     * result, productId and reorders them when forwarding.
     */
    public abstract void onConsumeFinished(final String token, final String productId, final int result);
    /**
     * Also called after a failed query, when details may be null.
     */
    public abstract void onSkuDataReceived(final List<SkuDetails> details, final int code);
}
