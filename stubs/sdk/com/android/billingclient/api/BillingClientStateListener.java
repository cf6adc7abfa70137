/* Stand-in for the Google Play Billing Library, not served by any registry here: see BillingClient. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
