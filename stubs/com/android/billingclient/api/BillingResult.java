/*
 * Stand-in for Google Play Billing Library (SkuDetails era), which no registry here serves.
 * Only what BillingManager and BillingController call; see README.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
