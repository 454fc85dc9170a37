/*
 * Stand-in for Google Play Billing Library (SkuDetails era), which no registry here serves.
 * Only what BillingManager and BillingController call; see README.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails mSkuDetails;
    private String mObfuscatedAccountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public String getObfuscatedAccountId() {
        return mObfuscatedAccountId;
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            mParams.mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
