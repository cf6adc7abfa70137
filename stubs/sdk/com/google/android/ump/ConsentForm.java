// Stand-in for the User Messaging Platform (not served by any registry here): only what ConsentManager calls.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
