// Stand-in for the User Messaging Platform (not served by any registry here): only what ConsentManager calls.
// One per application. The update answers on the main thread; it finds consent and privacy
// options required for a device whose country (that of the default locale) is in the EEA or the UK.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    private static final List<String> EEA_AND_UK = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI",
            "ES", "SE", "IS", "LI", "NO", "GB");
    private static ConsentInformation current;

    private final Context application;
    private boolean updated;
    private boolean regulated;
    boolean consentObtained;

    private ConsentInformation(Context application) {
        this.application = application;
    }

    static ConsentInformation of(Context context) {
        Context application = context.getApplicationContext();
        if (current == null || current.application != application) {
            current = new ConsentInformation(application);
        }
        return current;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            final OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        // This never fails and ignores the parameters; the library asks its servers and can report
        // a failure.
        new Handler(Looper.getMainLooper()).post(() -> {
            regulated = EEA_AND_UK.contains(Locale.getDefault().getCountry());
            updated = true;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        // This is true as soon as an update has answered, even while consent is still required; in
        // the library the answer depends on consent having been obtained or not being required.
        return updated;
    }

    boolean isConsentRequired() {
        return regulated && !consentObtained;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!updated) {
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        }
        return regulated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
