/*
 * Stand-in for Google Play Billing Library (SkuDetails era), which no registry here serves.
 * Only what BillingManager and BillingController call; see README.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
