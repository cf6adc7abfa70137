// Stand-in for the User Messaging Platform (not served by any registry here): only what ConsentManager calls.
// A form is a plain AlertDialog that reports dismissed, with no error, when closed.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.of(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            final ConsentForm.OnConsentFormDismissedListener listener) {
        final ConsentInformation information = ConsentInformation.of(activity);
        if (!information.isConsentRequired()) {
            listener.onConsentFormDismissed(null);
            return;
        }
        // Closing the dialog in any way counts as consent given; the library's form records the
        // user's actual choice.
        showForm(activity, "Consent", () -> {
            information.consentObtained = true;
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        showForm(activity, "Privacy options", () -> listener.onConsentFormDismissed(null));
    }

    private static void showForm(Activity activity, String title, final Runnable onDismissed) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Stand-in for the " + title.toLowerCase() + " form.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> onDismissed.run())
                .show();
    }
}
