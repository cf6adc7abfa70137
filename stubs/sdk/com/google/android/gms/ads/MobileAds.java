// Stand-in for Google Mobile Ads (not served by any registry here): only what AdManager calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static volatile boolean appMuted;

    /** Calls back on the main thread, from whatever thread it is called on. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // Completion is reported at once with a status that holds no adapter states; the library
        // first starts its adapters.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    /** Stand-in only: the flag setAppMuted set. */
    public static boolean isAppMuted() {
        return appMuted;
    }
}
