/*
 * Robolectric tests of BillingHelper's static API over the BillingClient shown here. That client
 * answers synchronously and cancels purchase flows unless paid is set. The listener turns each
 * callback into a string in events, so each test compares the whole ordered sequence. setUp clears
 * cached SKU data and initialises with a new activity; tearDown turns paid off again. Terms and
 * restore dialogs are driven through ShadowAlertDialog, idling the main looper after each action.
 */
package jp.valdefen.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private final List<String> events = new ArrayList<>();
    private List<Purchase> lastPurchases;

    /**
     * Inventory events record only the result code and purchase count; the flags and the half ids
     * are ignored.
     */
    private final BillingResultListener listener = new BillingResultListener() {
        public void onSetupFinished() { events.add("setup"); }
        public void onInventoryChecked(List<Purchase> purchases, int result, int purchaseResult, boolean silent, String halfUserId, String halfAccessToken) {
            events.add("inventory:" + result + ":" + purchases.size());
        }
        public void onCheckedPending(boolean hasPending, boolean queried) { events.add("pending:" + hasPending + ":" + queried); }
        public void onPurchasesUpdated(List<Purchase> purchases, int result, int purchaseResult) {
            lastPurchases = purchases;
            events.add("purchases:" + result + ":" + purchaseResult);
        }
        public void onFinished() { events.add("finished"); }
        public void onConsumeFinished(String token, String productId, int result) { events.add("consume:" + productId + ":" + result); }
        public void onSkuDataReceived(List<SkuDetails> details, int code) { events.add("sku:" + code + ":" + details.size()); }
    };

    @Before
    public void setUp() {
        // mSkuInfo is static, so SKUs queried in an earlier test would otherwise still count as
        // known.
        BillingController.mSkuInfo.clear();
        BillingHelper.Init(Robolectric.buildActivity(Activity.class).setup().get(), listener);
        // Drops the "setup" event from Init, so each test's list starts with its own calls.
        events.clear();
    }

    @After
    public void tearDown() {
        // paid is static and would otherwise make later purchase flows succeed.
        BillingClient.paid = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after the click lets handlers the dialog posts to the main looper run before the test
     * checks events.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    private static String latestMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Caches the SKU without a sku event, turns paid on, starts billing and accepts the terms
     * dialog. It returns the token of the purchase handed to onPurchasesUpdated.
     */
    private String buy(String productId) {
        BillingHelper.QuerySkuDetails(Arrays.asList(productId), false);
        BillingClient.paid = true;
        BillingHelper.StartBilling(productId, "user-1");
        click(DialogInterface.BUTTON_POSITIVE);
        return lastPurchases.get(0).getPurchaseToken();
    }

    @Test
    public void initConnectsAndDestroyDisconnects() {
        BillingHelper.Init(Robolectric.buildActivity(Activity.class).setup().get(), listener);
        // The connection answers at once, so setup is already reported when Init returns.
        assertEquals(Arrays.asList("setup"), events);
        assertTrue(BillingHelper.IsServiceConnected());
        assertEquals("google", BillingHelper.GetPurchaseType());

        BillingHelper.destroy();
        // destroy() ends the client connection, so isReady() and then IsServiceConnected() turn
        // false.
        assertFalse(BillingHelper.IsServiceConnected());
    }

    @Test
    public void skuDetailsGiveProductNames() {
        // With true, the result reaches onSkuDataReceived as code 0 with two details; tests that
        // pass false get no sku event.
        BillingHelper.QuerySkuDetails(Arrays.asList("gem1", "gem2"), true);

        assertEquals(Arrays.asList("sku:0:2"), events);
        // Names are the titles BillingClient builds, "Item " plus the id; an id never queried
        // gives "".
        assertEquals("Item gem1", BillingHelper.GetProductNameById("gem1"));
        assertEquals("", BillingHelper.GetProductNameById("gem3"));
    }

    @Test
    public void startBillingWithoutTheProductSaysWhy() {
        BillingHelper.StartBilling("gem1", "user-1");
        BillingHelper.QuerySkuDetails(Arrays.asList("gem2"), false);
        BillingHelper.StartBilling("gem1", "user-1");

        // Before any query, StartBilling reports -2:4. Once only another product is known, it
        // reports -5:4. Both are followed by finished.
        assertEquals(Arrays.asList("purchases:-2:4", "finished", "purchases:-5:4", "finished"), events);
    }

    @Test
    public void termsDialogCancelOrBackDeclines() {
        BillingHelper.QuerySkuDetails(Arrays.asList("gem1"), false);
        BillingHelper.StartBilling("gem1", "user-1");
        assertEquals("Terms of purchase", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Cancel, like back below, reports -1:0 then finished.
        click(DialogInterface.BUTTON_NEGATIVE);

        BillingHelper.StartBilling("gem1", "user-1");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();

        assertEquals(Arrays.asList("purchases:-1:0", "finished", "purchases:-1:0", "finished"), events);
    }

    @Test
    public void continueIntoUnpaidFlowIsCancelledByUser() {
        BillingHelper.QuerySkuDetails(Arrays.asList("gem1"), false);
        BillingHelper.StartBilling("gem1", "user-1");
        click(DialogInterface.BUTTON_POSITIVE);

        // An unpaid flow answers USER_CANCELED, which becomes -1:1 and a dialog with the
        // cancellation message.
        assertEquals(Arrays.asList("purchases:-1:1", "finished"), events);
        assertEquals("The payment was cancelled.", latestMessage());
    }

    @Test
    public void continueIntoPaidFlowDeliversPurchase() {
        buy("gem1");

        // A paid flow delivers one PURCHASED purchase as 1:0.
        assertEquals(Arrays.asList("purchases:1:0", "finished"), events);
        assertEquals(Purchase.PurchaseState.PURCHASED, lastPurchases.get(0).getPurchaseState());
    }

    @Test
    public void consumeForgetsThePurchase() {
        String token = buy("gem1");
        events.clear();
        BillingHelper.ConsumePurchase(token, "gem1");
        BillingHelper.ConsumePurchase(token, "gem1");
        BillingHelper.CheckInventory(true, "", "", false);

        // The first consume removes the purchase (0); the second finds no such token (8);
        // inventory then holds 0 purchases.
        assertEquals(Arrays.asList("consume:gem1:0", "consume:gem1:8", "inventory:0:0"), events);
    }

    @Test
    public void inventoryWithoutPurchasesLetsBillingStart() {
        // A silent check with no purchases reports 0:0. The following non-silent check with half
        // ids reports 3:0, and the repeat gets -4:0 because the run is still held.
        BillingHelper.CheckInventory(true, "", "", true);
        BillingHelper.CheckInventory(false, "half-user", "half-token", false);
        // The non-silent check keeps the run for the purchase that follows.
        BillingHelper.CheckInventory(false, "half-user", "half-token", false);
        // Reports no pending purchase, not queried, and ends the run with finished.
        BillingHelper.CheckPending();

        assertEquals(Arrays.asList("inventory:0:0", "inventory:3:0", "inventory:-4:0", "pending:false:false", "finished"), events);
    }

    @Test
    public void restoreDialogHandsOnPurchases() {
        buy("gem1");
        events.clear();
        // With one owned purchase, a non-silent check shows the restore dialog instead of an
        // inventory event.
        BillingHelper.CheckInventory(false, "half-user", "half-token", true);
        assertEquals("Restore purchases", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, lastPurchases.size());
        // The restore is still running until the host ends it.
        BillingHelper.CheckInventory(false, "half-user", "half-token", false);

        // Accepting hands the purchase on as 2:0. The next check is refused with -4:0 because the
        // restore still holds the run.
        assertEquals(Arrays.asList("purchases:2:0", "inventory:-4:0"), events);
    }

    @Test
    public void restoreDialogBackAndResetReleaseTheRun() {
        buy("gem1");
        events.clear();
        BillingHelper.CheckInventory(false, "", "", false);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        // Back on the restore dialog reports -1:1 and finished, freeing the run for the next
        // check.
        idle();

        BillingHelper.CheckInventory(false, "", "", false);
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        // resetRunning closes the open restore dialog and reports finished. CheckPending then
        // reports false:true.
        BillingHelper.resetRunning();
        assertFalse(restore.isShowing());
        BillingHelper.CheckPending();

        assertEquals(Arrays.asList("inventory:-1:1", "finished", "finished", "pending:false:true", "finished"), events);
    }
}
