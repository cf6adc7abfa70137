/*
 * Keeps at most one ad ready per full-screen slot. A slot loads on demand, is emptied the moment
 * it is shown, and reloads after a dismissal or a failed show. Every request asks for
 * non-personalized ads once applyGdprConsent(false) has run. The singleton follows
 * PopCat.sharedInstance, so a new activity starts with empty slots. Rewarded events and banner
 * placement reach the game through tellGame.
 */
package com.alvinex.popcat;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.function.Supplier;

/**
 * AdMob for the current activity: two interstitials, a rewarded video and a banner, with unit ids
 * from the game. Loads, shows and the banner run on the UI thread (LDJniHelper posts them there);
 * the is... queries may come from the game's thread. Video events reach the game on its GL thread.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    /** The adsType the game is told with each video event: AdMob. */
    static final int ADS_TYPE = 3;
    /**
     * Replaced by getInstance whenever the current activity changes.
     */
    private static AdManager instance;

    private final PopCat activity;
    /**
     * The unit id is read from the game at each load, through the supplier.
     */
    private final Interstitial success = new Interstitial(LDJniHelper::getAdmobDefaultInterstitialIDSuccess);
    private final Interstitial levelBegin = new Interstitial(LDJniHelper::getAdmobDefaultInterstitialID);
    /**
     * volatile because isRewardedLoaded may read it from the game's thread while the UI thread
     * sets it.
     */
    private volatile RewardedAd rewarded;
    /**
     * Blocks a second rewarded load while one is in flight; either load callback clears it.
     */
    private boolean rewardedLoading;
    /**
     * Created by the first showBanner call, then only moved, shown or hidden.
     */
    private AdView banner;
    /**
     * Read by newRequest, so a change affects only requests made afterwards; the banner's first
     * request is not redone.
     */
    private boolean personalizedAds = true;

    private AdManager(PopCat activity) {
        this.activity = activity;
    }

    /** The manager of the current activity; a new activity gets a new one. */
    public static synchronized AdManager getInstance() {
        // A manager built for an earlier activity would load and show ads against that activity,
        // so a fresh one replaces it.
        if (instance == null || instance.activity != PopCat.sharedInstance()) {
            instance = new AdManager(PopCat.sharedInstance());
        }
        return instance;
    }

    /**
     * Gathers consent on the UI thread, then, when ads may be requested, starts the ad SDK on a
     * thread of its own and applies the game's sound setting once it is up.
     */
    public static void initAdsAsync() {
        final PopCat activity = PopCat.sharedInstance();
        // gatherConsent must run on the UI thread. The ad SDK starts only when consent allows
        // requests.
        activity.runOnUiThread(() -> ConsentManager.getInstance().gatherConsent(() -> {
            if (ConsentManager.getInstance().canRequestAds()) {
                new Thread(() -> MobileAds.initialize(activity,
                        status -> setVideoAdsSound(LDJniHelper.isVideoAdsSoundEnable()))).start();
            }
        }));
    }

    public static void setVideoAdsSound(boolean enable) {
        // Inverts the flag: enable=false mutes the app's ads.
        MobileAds.setAppMuted(!enable);
    }

    /** Without consent, later requests ask for non-personalized ads. */
    public void applyGdprConsent(boolean consent) {
        personalizedAds = consent;
    }

    public void requestPrivacyOptions() {
        ConsentManager.getInstance().showPrivacyOptionsForm();
    }

    private AdRequest newRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalizedAds) {
            Bundle extras = new Bundle();
            // The npa=1 network extra is AdMob's switch for non-personalized ads.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Native game code must run on the GL thread, not on the UI thread that delivers SDK
     * callbacks.
     */
    private void tellGame(Runnable call) {
        activity.runOnGLThread(call);
    }

    // Interstitials

    public void preloadInterstitial() {
        success.load();
    }

    public boolean isSuccessLoaded() {
        // Reads the volatile field. The answer can go stale before show runs, but show copes with
        // a null ad.
        return success.ad != null;
    }

    public void showSuccessInterstitial() {
        success.show();
    }

    public void loadInterstitial() {
        levelBegin.load();
    }

    public boolean isInterstitialLoaded() {
        return levelBegin.ad != null;
    }

    public void showInterstitial() {
        levelBegin.show();
    }

    /** One interstitial slot: at most one ad loaded or loading; the next loads after a show. */
    private class Interstitial {
        private final Supplier<String> unitId;
        /**
         * volatile because isSuccessLoaded and isInterstitialLoaded read it from the game's
         * thread.
         */
        volatile InterstitialAd ad;
        private boolean loading;

        Interstitial(Supplier<String> unitId) {
            this.unitId = unitId;
        }

        void load() {
            // Together with loading, this keeps one ad per slot: a call while an ad is ready or
            // loading does nothing.
            if (ad != null || loading) {
                return;
            }
            loading = true;
            InterstitialAd.load(activity, unitId.get(), newRequest(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd loaded) {
                    loading = false;
                    ad = loaded;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // A failure leaves ad null and loading false, so the next load or show call
                    // retries; nothing retries on its own.
                    loading = false;
                    Log.w(TAG, "interstitial: " + error.getMessage());
                }
            });
        }

        void show() {
            // Takes a local copy so the field can be cleared before the ad is shown.
            InterstitialAd showing = ad;
            if (showing == null) {
                // With nothing ready, nothing is shown and the caller gets no notice; only a load
                // starts.
                load();
                return;
            }
            // Cleared before showing so the is... query answers false and the reload after
            // dismissal is not blocked by the ad != null check.
            ad = null;
            showing.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    load();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    Log.w(TAG, "interstitial: " + error.getMessage());
                    load();
                }
            });
            showing.show(activity);
        }
    }

    // Rewarded video

    public void loadRewarded() {
        if (rewarded != null || rewardedLoading) {
            return;
        }
        rewardedLoading = true;
        RewardedAd.load(activity, LDJniHelper.getDefaultAdmobVideoID(), newRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedLoading = false;
                rewarded = ad;
                // The game is told on its GL thread that a video is ready.
                tellGame(() -> LDJniHelper.videoAdsDidCache(ADS_TYPE));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                rewardedLoading = false;
                Log.w(TAG, "rewarded: " + error.getMessage());
            }
        });
    }

    public boolean isRewardedLoaded() {
        return rewarded != null;
    }

    /** With no ad loaded the game is told the play failed and a load starts. */
    public void showRewarded() {
        RewardedAd showing = rewarded;
        if (showing == null) {
            // The game hears of the failure at once, before the load finishes.
            tellGame(() -> LDJniHelper.videoAdsPlayFailed(ADS_TYPE));
            loadRewarded();
            return;
        }
        // Emptied before showing, as for interstitials, so loadRewarded can refill the slot
        // afterwards.
        rewarded = null;
        showing.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                tellGame(() -> LDJniHelper.videoAdsDidShow(ADS_TYPE));
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                tellGame(() -> LDJniHelper.videoAdsDidDismiss(ADS_TYPE));
                loadRewarded();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                tellGame(() -> LDJniHelper.videoAdsPlayFailed(ADS_TYPE));
                loadRewarded();
            }
        });
        // videoAdsCompleted is sent only from the reward callback. A video closed before the
        // reward gets Show and Dismiss without Completed.
        showing.show(activity, reward -> tellGame(() -> LDJniHelper.videoAdsCompleted(ADS_TYPE)));
    }

    // Banner

    public void showBannerAtBottom() {
        showBanner(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void showBannerAtOffset(float offsetY) {
        // offsetY is truncated toward zero, for example 12.7 becomes a 12-pixel top margin.
        showBanner(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) offsetY);
    }

    public void showBannerAt(float x, float y) {
        showBanner(Gravity.TOP | Gravity.LEFT, (int) x, (int) y);
    }

    /**
     * Places the banner over the game's view (x and y are left and top margins) and tells the game
     * where it stands, in pixels: its left edge, and how high its top edge is above the bottom.
     */
    private void showBanner(int gravity, int x, int y) {
        // AdSize.BANNER is 320x50 dp. At density 2 that gives width 640 and height 100 pixels.
        int width = AdSize.BANNER.getWidthInPixels(activity);
        int height = AdSize.BANNER.getHeightInPixels(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        params.leftMargin = x;
        params.topMargin = y;
        // The first call creates the banner, adds it over the content and loads it. Later calls
        // only reposition and show it, without a new request.
        if (banner == null) {
            banner = new AdView(activity);
            banner.setAdSize(AdSize.BANNER);
            banner.setAdUnitId(LDJniHelper.getAdmobDefaultBannerID());
            activity.addContentView(banner, params);
            banner.loadAd(newRequest());
        } else {
            banner.setLayoutParams(params);
            banner.setVisibility(View.VISIBLE);
        }
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Centered: (screenWidth - width) / 2, for example (1080 - 640) / 2 = 220. With left
        // gravity the margin x is used as is.
        final float left = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
                ? (screen.widthPixels - width) / 2f : x;
        // At the bottom the top edge stands height pixels up, for example 100. Otherwise
        // screenHeight - y, for example 1920 - 300 = 1620.
        final float bottom = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                ? height : screen.heightPixels - y;
        // Both calls share one runnable, so the game always receives the notification before the
        // position.
        tellGame(() -> {
            LDJniHelper.postWillShowBannerAdNotification();
            LDJniHelper.setBannerAdHeightInternal(left, bottom);
        });
    }

    public boolean isBannerShowing() {
        AdView shown = banner;
        // Works on a local copy of the field; GONE counts as not showing.
        return shown != null && shown.getVisibility() == View.VISIBLE;
    }

    public void hideBanner() {
        // The dismiss notification goes out only when the banner was visible, so repeated hides
        // send it once.
        if (isBannerShowing()) {
            banner.setVisibility(View.GONE);
            tellGame(LDJniHelper::postWillDismissBannerAdNotification);
        }
    }
}
