/*
 * Stand-in for Google Play Billing Library (SkuDetails era), which no registry here serves.
 * Only what BillingManager and BillingController call; see README.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads its fields from the product's JSON. */
public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public String getTitle() {
        return mParsedJson.optString("title");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mOriginalJson;
    }
}
