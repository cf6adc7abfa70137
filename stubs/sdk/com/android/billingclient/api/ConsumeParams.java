/* Stand-in for the Google Play Billing Library, not served by any registry here: see BillingClient. */
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike the library, this builds without a purchase token instead of throwing.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
