// Stand-in for Google Play Billing 3.x (a billing service is not rebuilt here): only what MainActivity calls.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String obfuscatedAccountId;
    private SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /**
         * Hands back the builder's single object, so later setter calls change it; Play Billing's
         * build makes a new object.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
