// Stand-in for Google Mobile Ads (not served by any registry here): only what AdManager calls.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    /** Stand-in only: the request of the last load started. */
    public static volatile AdRequest lastLoaded;

    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    /**
     * Stand-in only: records this request, then answers on the main thread: loaded for a unit id,
     * failed (to the callback, when there is one) for none.
     */
    public void answerLater(final String adUnitId, final Runnable loaded, final AdLoadCallback<?> callback) {
        lastLoaded = this;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && !adUnitId.isEmpty()) {
                // Every non-empty id loads here without any network request; the library fetches
                // an ad and can fail, for example when there is no fill or a network error.
                loaded.run();
            } else if (callback != null) {
                callback.onAdFailedToLoad(new LoadAdError("Invalid ad unit id"));
            }
        });
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
