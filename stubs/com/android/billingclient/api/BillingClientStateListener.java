// Stand-in for Google Play Billing 3.x (a billing service is not rebuilt here): only what MainActivity calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
