/*
 * Stand-in for the game's native library (C++ engine and game code, not part of this project): a
 * Robolectric shadow of the native methods of LDJniHelper that the project calls, registered in
 * robolectric.properties. Getters answer from native.properties beside this file; each call into
 * the game is recorded in order in calls and printed.
 */
package com.alvinex.popcat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@Implements(LDJniHelper.class)
public class ShadowLDJniHelper {
    /** What the getters answer; a test may change an entry for itself. */
    public static final Properties settings = new Properties();
    /** The calls into the game, in order, as name(arguments). */
    public static final List<String> calls = new ArrayList<>();

    static {
        reset();
    }

    /** Back to the settings file and no calls; each test class calls it before each test. */
    public static void reset() {
        calls.clear();
        settings.clear();
        try (InputStream in = ShadowLDJniHelper.class.getResourceAsStream("native.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void record(String name, Object... args) {
        String call = name + Arrays.deepToString(args).replace('[', '(').replace(']', ')');
        calls.add(call);
        System.out.println("native: " + call);
    }

    // The game's answers

    @Implementation
    protected static String getLocalizedString(String name, String defaultValue) {
        return settings.getProperty("text." + name, name);
    }

    @Implementation
    protected static String getAdmobDefaultBannerID() {
        return settings.getProperty("getAdmobDefaultBannerID");
    }

    @Implementation
    protected static String getAdmobDefaultInterstitialID() {
        return settings.getProperty("getAdmobDefaultInterstitialID");
    }

    @Implementation
    protected static String getAdmobDefaultInterstitialIDSuccess() {
        return settings.getProperty("getAdmobDefaultInterstitialIDSuccess");
    }

    @Implementation
    protected static String getDefaultAdmobVideoID() {
        return settings.getProperty("getDefaultAdmobVideoID");
    }

    @Implementation
    protected static boolean isVideoAdsSoundEnable() {
        return Boolean.parseBoolean(settings.getProperty("isVideoAdsSoundEnable"));
    }

    @Implementation
    protected static boolean isConsumableProduct(String productId) {
        return Arrays.asList(settings.getProperty("consumableProducts", "").split(",")).contains(productId);
    }

    /** No key unless a test sets one in settings. */
    @Implementation
    protected static String getGooglePlayIABBase64Key() {
        return settings.getProperty("getGooglePlayIABBase64Key");
    }

    // Calls into the game

    @Implementation
    protected static void didPurchaseProduct(String productId, String receipt, int purchasedType) {
        record("didPurchaseProduct", productId, receipt, purchasedType);
    }

    @Implementation
    protected static void purchaseProductFailed(String productId, String errorMessage, int purchasedType) {
        record("purchaseProductFailed", productId, errorMessage, purchasedType);
    }

    @Implementation
    protected static void didUpdateAllLocalizedPrice(String[] productIds, String[] regularPrices) {
        record("didUpdateAllLocalizedPrice", productIds, regularPrices);
    }

    @Implementation
    protected static void updateAllLocalizedPriceFailed(String errorMessage) {
        record("updateAllLocalizedPriceFailed", errorMessage);
    }

    @Implementation
    protected static void didPressRateLaterButton() {
        record("didPressRateLaterButton");
    }

    @Implementation
    protected static void didPressRateButton() {
        record("didPressRateButton");
    }

    @Implementation
    protected static void didSaveImageToAlbum() {
        record("didSaveImageToAlbum");
    }

    @Implementation
    protected static void videoAdsDidCache(int adsType) {
        record("videoAdsDidCache", adsType);
    }

    @Implementation
    protected static void videoAdsPlayFailed(int adsType) {
        record("videoAdsPlayFailed", adsType);
    }

    @Implementation
    protected static void videoAdsDidShow(int adsType) {
        record("videoAdsDidShow", adsType);
    }

    @Implementation
    protected static void videoAdsDidDismiss(int adsType) {
        record("videoAdsDidDismiss", adsType);
    }

    @Implementation
    protected static void videoAdsCompleted(int adsType) {
        record("videoAdsCompleted", adsType);
    }

    @Implementation
    protected static void postWillShowBannerAdNotification() {
        record("postWillShowBannerAdNotification");
    }

    @Implementation
    protected static void postWillDismissBannerAdNotification() {
        record("postWillDismissBannerAdNotification");
    }

    @Implementation
    protected static void setBannerAdHeightInternal(float leftPadding, float bottomPadding) {
        record("setBannerAdHeightInternal", leftPadding, bottomPadding);
    }
}
