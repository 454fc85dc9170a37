/*
 * Drives the Play Billing flow for one activity: it wraps a BillingManager, queries owned and
 * pending purchases, shows confirmation dialogs, starts purchases and reports each outcome to a
 * BillingResultListener with a ResultType code. The mBillingRunning flag marks a user-facing flow
 * in progress; non-silent checkInventory is the only place that sets it, and finishBillingRunning
 * clears it after calling onFinished. init must run before any query, purchase or consume call,
 * since those all go through mBillingManager. querySkuDetails fills the static mSkuInfo map that
 * startBilling and the purchase dialog look products up in.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.libs.billing.gpbl.BillingManager;
import jp.valdefen.libs.logger.Logger;

public class BillingController implements BillingManager.BillingUpdatesListener {
    /**
     * Outcome codes passed as the result argument to the listener: zero and positive values are
     * normal outcomes, negative values are cancellations, refusals or failures. They are plain int
     * constants, so callers compare numbers rather than enum values.
     */
    public @interface ResultType {
        int USER_CANCELLED = -1;
        int OK = 0;
        int NEW_PURCHASE = 1;
        int RESTORE = 2;
        int CAN_START_BILLING = 3;
        int API_ERROR = -3;
        int ALREADY_RUNNING = -4;
        int CALL_QUERY_SKU_DETAILS = -2;
        int ITEM_NOT_FOUND = -5;
        int NW_NOT_REACHABLE = -6;
        int NO_PERMITTED = -7;
        int ANOTHER_ERROR = -8;
    }

    public static final String TAG = "BillingController";
    /**
     * Static, so product details loaded through querySkuDetails are shared by every controller
     * instance; keyed by SKU id and replaced as a whole on each successful query.
     */
    public static HashMap<String, SkuDetails> mSkuInfo = new HashMap<>();
    public Activity mActivity;
    /**
     * While true, checkInventory answers ALREADY_RUNNING instead of querying.
     */
    public boolean mBillingRunning;
    public BillingManager mBillingManager;
    public BillingResultListener mBillingResultListener;
    /**
     * Kept so resetRunning can dismiss the purchase confirmation dialog; set back to null whenever
     * the dialog is answered or cancelled.
     */
    public AlertDialog mNewPurchaseAlertDialog = null;
    /**
     * Kept so resetRunning can dismiss the restore dialog; set back to null when the dialog is
     * answered or cancelled.
     */
    public AlertDialog mInventoryFoundAlertDialog = null;

    /**
     * A null listener is rejected by throwing a checked Exception through sneakyThrow, so the
     * constructor needs no throws clause; most later callbacks use the listener without a null
     * check.
     */
    public BillingController(Activity activity, final BillingResultListener listener) {
        try {
            if (listener == null) {
                throw new Exception("listener must not be null.");
            }
            mActivity = activity;
            mBillingResultListener = listener;
            mBillingRunning = false;
        } catch (final Exception exception) {
            // rethrow the checked exception unchanged
            throw BillingController.<RuntimeException>sneakyThrow(exception);
        }
    }

    /**
     * Relies on generic erasure: the cast to T is unchecked and vanishes at runtime, so any
     * Throwable is thrown as it is; the RuntimeException return type only lets callers write throw
     * in front of the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** 課金処理の後処理 */
    final void finishBillingRunning() {
        // The listener hears onFinished before the flag clears, so a checkInventory started from
        // inside onFinished is still answered with ALREADY_RUNNING.
        mBillingResultListener.onFinished();
        mBillingRunning = false;
    }

    /**
     * The controller registers itself as the BillingManager's update listener, so setup, purchase
     * and consume results come back through the override methods below.
     */
    public void init() {
        mBillingManager = new BillingManager(mActivity, this, null);
        mBillingManager.init();
    }

    /**
     * Keeps only purchases in PURCHASED state, then reports them directly in silent mode, reports
     * CAN_START_BILLING when none are left, or asks the user through a dialog whether to restore
     * them. For example a result with one PENDING and one PURCHASED purchase leaves a one-element
     * list, which in non-silent mode opens the recovery dialog.
     */
    private void processCheckInventoryResult(
            final BillingManager.ValdefenPurchaseResult result,
            final boolean silent,
            final String halfUserId,
            final String halfAccessToken) {
        ArrayList<Purchase> purchases = new ArrayList<>();

        // A null purchase list is handled like an empty one.
        if (result.getPurchasesList() != null) {
            Logger.dLog(TAG, "[IABV3] processCheckInventoryResult " + result.getPurchasesList().size());
            if (result.getPurchasesList().size() > 0) {
                for (final Purchase p : result.getPurchasesList()) {
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        Logger.dLog(TAG, "[IABV3] skip purchase Purchase = " + p);
                    } else {
                        purchases.add(p);
                    }
                }
            }
        }

        // Silent mode reports OK with the filtered list and an empty user id and token, and does
        // not clear the running flag.
        if (silent) {
            mBillingResultListener.onInventoryChecked(purchases, ResultType.OK, result.getResponseCode(), true, "", "");
        } else {
            // Nothing to restore: the half user id and token are passed back so the caller can go
            // on to a purchase, and the running flag stays set here.
            if (purchases.size() == 0) {
                // silent でないなら処理が終わったので終了
                mBillingResultListener.onInventoryChecked(purchases, ResultType.CAN_START_BILLING, result.getResponseCode(), false, halfUserId, halfAccessToken);
                return;
            }

            // silent でなく、未処理が存在するので未処理ダイアログを表示する
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String strDialogMessage = ResourceManager.getString(mActivity,
                            "dialog_message_terms_recovery2");

                    AlertDialog.Builder dialog =
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(ResourceManager.getString(mActivity,
                                            "dialog_title_terms_recovery"))
                                    .setMessage(strDialogMessage)
                                    .setPositiveButton(ResourceManager.getString(mActivity,
                                            "dialog_button_terms_conditions_exec"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final
                                                int id) {
                                                    if (purchases.size() == 0) {
                                                        // 処理すべき未処理はないのでここでもう一度 CheckInventory する
                                                        resetRunning();
                                                        checkInventory(silent, halfUserId, halfAccessToken, false);
                                                    } else {
                                                        // The filtered purchases go to the listener tagged
                                                        // RESTORE, with the response code of the original
                                                        // query.
                                                        mBillingResultListener.onPurchasesUpdated(purchases, ResultType.RESTORE, result.getResponseCode());
                                                        mInventoryFoundAlertDialog = null;
                                                        // まだ処理は終わってないので　finishBillingRunning() しない。
                                                    }
                                                }
                                            })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(final DialogInterface dialog) {
                                            mInventoryFoundAlertDialog = null;
                                            // Cancelling the dialog, for example with the back
                                            // key, reports USER_CANCELLED with the filtered list
                                            // and ends the flow.
                                            mBillingResultListener.onInventoryChecked(purchases, ResultType.USER_CANCELLED, result.getResponseCode(), silent, "", "");
                                            finishBillingRunning();
                                        }
                                    });

                    mInventoryFoundAlertDialog = dialog.create();
                    mInventoryFoundAlertDialog.show();
                }
            });
        }
    }

    /**
     * Callback for checkPending: a failed query reports (false, false); a successful one reports
     * whether any purchase is in PENDING state, with queried true. In both cases the flow is
     * finished afterwards.
     */
    public BillingManager.QueryPurchasesResponseListener mGotCheckPendingInventoryListener =
            new BillingManager.QueryPurchasesResponseListener() {
                @Override
                public void onQueryPurchaseFinished(final BillingManager.ValdefenPurchaseResult result) {
                    if (!BillingManager.isOkResponse(result)) {
                        Logger.eLog(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) problem : " +
                                result.getResponseCode());
                        mBillingResultListener.onCheckedPending(false, false);
                    } else {
                        Logger.dLog(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) success ");

                        boolean hasPending = false;

                        List<Purchase> purchases = result.getPurchasesList();
                        if (purchases != null && purchases.size() > 0) {
                            for (final Purchase p : purchases) {
                                // Only PENDING purchases count; one is enough to set hasPending,
                                // and the others are only logged.
                                if (p.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                                    Logger.eLog(TAG, "(checkPending) Skip Purchase p = " + p);
                                } else {
                                    hasPending = true;
                                }
                            }
                        }

                        if (mBillingResultListener != null) {
                            mBillingResultListener.onCheckedPending(hasPending, true);
                        }
                    }
                    finishBillingRunning();
                }
            };

    /**
     * Queries owned purchases through BillingManager, passing forceRefresh on unchanged; the
     * answer arrives asynchronously in the callback below.
     */
    public void checkInventory(final boolean silent, final String halfUserId,
                               final String halfAccessToken, final boolean forceRefresh) {
        if (mBillingRunning) {
            Logger.dLog(TAG, "[IABV3] Billing Process is already running");
            // The purchase result code sent here is the fixed value 4, not a code returned by a
            // query.
            mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.ALREADY_RUNNING, 4, silent, "", "");

            return;
        }

        // Silent checks run without claiming the flag, so they never cause a later user-facing
        // flow to be refused.
        if (!silent) {
            mBillingRunning = true;
        }

        Logger.dLog(TAG, "[IABV3] checkInventory start querying inventory");

        // purchase inventory
        mBillingManager.queryPurchases(
                new BillingManager.QueryPurchasesResponseListener() {
                    @Override
                    public void onQueryPurchaseFinished(final BillingManager.ValdefenPurchaseResult result) {
                        if (!BillingManager.isOkResponse(result)) {
                            Logger.eLog(TAG, "[IABV3] onQueryPurchaseFinished problem : " + result.getResponseCode());
                            mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.API_ERROR, result.getResponseCode(), silent, "", "");
                            // Only a non-silent call set the flag, so only such a call finishes
                            // the flow here.
                            if (!silent) {
                                finishBillingRunning();
                            }
                        } else {
                            Logger.dLog(TAG, "[IABV3] onQueryPurchaseFinished success");
                            processCheckInventoryResult(result, silent, halfUserId, halfAccessToken);
                        }
                    }
                },
                forceRefresh
        );
    }

    /**
     * Unlike checkInventory, this never sets the running flag; the shared listener above finishes
     * the flow once the query returns.
     */
    public void checkPending() {
        if (mBillingRunning) {
            Logger.dLog(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onCheckedPending(false, false);
            finishBillingRunning();
        } else {
            Logger.dLog(TAG, "[IABV3] checkPending start querying inventory");
            mBillingManager.queryPurchases(mGotCheckPendingInventoryListener, false);
        }
    }

    /**
     * Shows the terms dialog before a purchase. Continue launches the Play purchase flow, whose
     * result later arrives in onPurchasesUpdated; Cancel or back reports USER_CANCELLED with an
     * empty list and response code OK, and finishes the flow.
     */
    private void showPurchaseDialog(final String productID, final String userId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog =
                        new AlertDialog.Builder(mActivity)
                                .setTitle(ResourceManager.getString(mActivity,
                                        "dialog_title_terms_conditions"))
                                .setMessage(ResourceManager.getString(mActivity,
                                        "dialog_message_terms_conditions2"))
                                .setNegativeButton(ResourceManager.getString(mActivity,
                                        "dialog_button_cancel"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, BillingClient.BillingResponseCode.OK);
                                                mNewPurchaseAlertDialog = null;
                                                finishBillingRunning();
                                            }
                                        })
                                .setPositiveButton(ResourceManager.getString(mActivity,
                                        "dialog_button_terms_conditions_continue"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                final Handler handler =
                                                        new Handler(Looper.getMainLooper());
                                                // Posting to the main looper runs the launch after
                                                // the click handler returns; the SKU is looked up in
                                                // mSkuInfo at that moment rather than captured when
                                                // the dialog was built.
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        mNewPurchaseAlertDialog = null;
                                                        mBillingManager.initiatePurchaseFlow(mSkuInfo.get(productID), userId);
                                                    }
                                                });
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        mNewPurchaseAlertDialog = null;
                                        mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, BillingClient.BillingResponseCode.OK);
                                        finishBillingRunning();
                                    }
                                });

                mNewPurchaseAlertDialog = dialog.create();
                mNewPurchaseAlertDialog.show();
            }
        });
    }

    /**
     * Informational only: the button has no listener, so pressing it just closes the dialog.
     */
    private void showSimpleDialog(final String title, final String message, final String button) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog =
                        new AlertDialog.Builder(mActivity)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, null);
                dialog.create().show();
            }
        });
    }

    public void consumePurchase(final String purchaseToken, final String productID) {
        // The result arrives later through onConsumeFinished.
        mBillingManager.consumeAsync(purchaseToken, productID);
    }

    @Override
    public void onBillingClientSetupFinished() {
        mBillingResultListener.onSetupFinished();
    }

    @Override
    public void onConsumeFinished(final String token, final int result, final String productId) {
        // The arguments are reordered: the listener takes the product id before the result code.
        mBillingResultListener.onConsumeFinished(token, productId, result);
    }

    /**
     * Called by BillingManager when a purchase flow ends. A non-OK code shows an error dialog and
     * reports USER_CANCELLED or API_ERROR; an OK code forwards PURCHASED entries as NEW_PURCHASE.
     * Both paths finish the flow.
     */
    @Override
    public void onPurchasesUpdated(final int responseCode, final List<Purchase> purchases) {

        Logger.dLog(TAG, "[IABV3] onPurchasesUpdated: " + responseCode + ", purchase: " + purchases);

        if (!BillingManager.isOkResponse(responseCode)) {
            Logger.eLog(TAG, "[IABV3] onPurchasesUpdated : " + responseCode);
            // Title and message both depend on whether the code means the user cancelled;
            // otherwise the message is network_purchase_error formatted with the numeric code.
            showSimpleDialog(
                    BillingManager.isUserCancelled(responseCode) ?
                            ResourceManager.getString(mActivity, "dialog_button_cancel") :
                            ResourceManager.getString(mActivity, "network_error"),
                    BillingManager.isUserCancelled(responseCode) ?
                            ResourceManager.getString(mActivity, "payment_user_cancelled") :
                            String.format(ResourceManager.getString(mActivity,
                            "network_purchase_error"),
                            responseCode),
                    ResourceManager.getString(mActivity, "dialog_button_ok"));
            // On this error path the purchases list is passed on as received, without filtering.
            mBillingResultListener.onPurchasesUpdated(purchases, BillingManager.isUserCancelled(responseCode) ? ResultType.USER_CANCELLED : ResultType.API_ERROR, responseCode);
            finishBillingRunning();
            return;
        }

        // Collects only purchases in PURCHASED state. For example a list [PURCHASED, PENDING]
        // yields a one-item list reported as NEW_PURCHASE.
        ArrayList<Purchase> incomplete = new ArrayList<Purchase>();
        for (final Purchase p : purchases) {
            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Logger.dLog(TAG, "[IABV3] onPurchasesUpdated skip purchase Purchase = " + p);
            } else {
                incomplete.add(p);
            }
        }
        Logger.dLog(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");
        mBillingResultListener.onPurchasesUpdated(incomplete, ResultType.NEW_PURCHASE, responseCode);
        finishBillingRunning();
    }

    public void destroy() {
        Logger.eLog(TAG, "destroy");
        mBillingManager.destroy();
    }

    /**
     * Needs querySkuDetails to have filled mSkuInfo first. An unknown product reports
     * CALL_QUERY_SKU_DETAILS when the map is empty and ITEM_NOT_FOUND otherwise, each with the
     * fixed code 4, then finishes the flow; a known product opens the terms dialog.
     */
    public void startBilling(final String productId, final String halfUserId) {
        // 商品の情報を取り出す
        SkuDetails product = mSkuInfo.get(productId);
        if (product == null) {
            mBillingResultListener.onPurchasesUpdated(
                    new ArrayList<Purchase>(),
                    mSkuInfo.size() == 0 ? ResultType.CALL_QUERY_SKU_DETAILS : ResultType.ITEM_NOT_FOUND,
                    4);
            finishBillingRunning();
        } else {
            showPurchaseDialog(productId, halfUserId);
        }

    }

    /**
     * Does nothing unless a flow is running. dismiss does not fire a dialog's cancel listener, so
     * the listener hears only onFinished, with no USER_CANCELLED report.
     */
    public void resetRunning() {
        if (mBillingRunning) {
            Logger.eLog(TAG, "resetRunning");
            if (mNewPurchaseAlertDialog != null) {
                mNewPurchaseAlertDialog.dismiss();
                mNewPurchaseAlertDialog = null;
            }
            if (mInventoryFoundAlertDialog != null) {
                mInventoryFoundAlertDialog.dismiss();
                mInventoryFoundAlertDialog = null;
            }
            mBillingRunning = false;
            finishBillingRunning();
        }
    }

    /**
     * On success the static map is cleared and refilled from the returned list, so ids missing
     * from this query are dropped; on failure or a null list the previous map is kept.
     * notifyListener controls only the callback, which then receives the raw list, possibly null,
     * and the response code.
     */
    public void querySkuDetails(final List<String> productIds, final boolean notifyListener) {
        mBillingManager.querySkuDetailsAsync(productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Logger.eLog(TAG, "Unsuccessful query. Error code: " + responseCode);
                } else if (skuDetailsList == null) {
                    Logger.eLog(TAG, "SkuDetails is null");
                } else {
                    mSkuInfo.clear();
                    StringBuilder skuDetailsSb = new StringBuilder();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        mSkuInfo.put(skuDetails.getSku(), skuDetails);
                        skuDetailsSb.append(skuDetails.toString());
                        skuDetailsSb.append(", ");
                    }
                    Logger.eLog(TAG, "GetSkuDetails result=" + skuDetailsSb);
                }
                if (notifyListener) {
                    mBillingResultListener.onSkuDataReceived(skuDetailsList, responseCode);
                }
            }
        });
    }

    /**
     * Returns null for an unknown id or before any successful query.
     */
    public SkuDetails getSkuDetails(final String productId) {
        return mSkuInfo.get(productId);
    }

    public boolean isServiceConnected() {
        return mBillingManager.isServiceConnected();
    }
}
