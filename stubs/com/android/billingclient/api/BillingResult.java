// Stand-in for Google Play Billing 3.x (a billing service is not rebuilt here): only what MainActivity calls.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
