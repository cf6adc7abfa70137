/*
 * Keeps the User Messaging Platform's consent state for the current activity. gatherConsent
 * refreshes that state and shows the form if needed before handing control back. canRequestAds and
 * the privacy options status read the stored result, and the options form can be reopened at any
 * later time.
 */
package com.alvinex.popcat;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Consent through the User Messaging Platform, for the current activity: AdManager gathers it
 * before the ad SDK starts; the game asks whether a privacy options entry point is required.
 */
public class ConsentManager {
    private static final String TAG = "ConsentManager";
    private static ConsentManager instance;

    private final Activity activity;
    private final ConsentInformation consentInformation;

    private ConsentManager(Activity activity) {
        this.activity = activity;
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    }

    /** The manager of the current activity; a new activity gets a new one. */
    public static synchronized ConsentManager getInstance() {
        // Compared by identity with the current activity, as in AdManager, so a recreated activity
        // gets a fresh manager.
        if (instance == null || instance.activity != PopCat.sharedInstance()) {
            instance = new ConsentManager(PopCat.sharedInstance());
        }
        return instance;
    }

    /**
     * On the UI thread: updates the consent information, shows the consent form when it is
     * required, then runs onDone, whether or not that went well.
     */
    void gatherConsent(final Runnable onDone) {
        // Uses default request parameters. Both the success path and the failure path end in
        // onDone, so a failed update or form never stops the caller from deciding with
        // canRequestAds.
        consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> {
                    logError(error);
                    onDone.run();
                }),
                error -> {
                    logError(error);
                    onDone.run();
                });
    }

    boolean canRequestAds() {
        // Reflects the stored consent, so an answer from an earlier session still counts when this
        // session's update failed.
        return consentInformation.canRequestAds();
    }

    public boolean isPrivacyOptionsRequired() {
        // True only for REQUIRED; NOT_REQUIRED and UNKNOWN both give false.
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    void showPrivacyOptionsForm() {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, this::logError);
    }

    private void logError(FormError error) {
        // The platform passes null when the form showed, or was not needed, without error.
        if (error != null) {
            Log.w(TAG, error.getMessage());
        }
    }
}
