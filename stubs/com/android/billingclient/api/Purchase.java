/*
 * Stand-in for Google Play Billing Library (SkuDetails era), which no registry here serves.
 * Only what BillingManager and BillingController call; see README.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads its fields from the purchase's JSON. */
public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public int getPurchaseState() {
        return mParsedJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }
}
