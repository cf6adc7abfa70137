// Stand-in for Google Mobile Ads (not served by any registry here): only what AdManager calls.
// Showing reports shown, the reward earned, then dismissed, on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback loadCallback) {
        request.answerLater(adUnitId, () -> loadCallback.onAdLoaded(new RewardedAd()), loadCallback);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback shown = callback;
        // Nothing plays here, and the reward is always granted; the library grants it only when
        // the user earns it.
        new Handler(Looper.getMainLooper()).post(() -> {
            shown.onAdShowedFullScreenContent();
            rewardListener.onUserEarnedReward(new RewardItem() {});
            shown.onAdDismissedFullScreenContent();
        });
    }
}
