/*
 * Robolectric tests that drive the ad calls of LDJniHelper on a running PopCat and check the
 * effects in four places: the mute flag and last ad request of the ad SDK classes, the banner view
 * put into the content view, the consent dialogs, and the ordered calls into the game that
 * ShadowLDJniHelper records. setUp restores the static settings, the recorded calls and the mute
 * flag before each test, so no test sees what an earlier one left behind. Loads and their
 * callbacks come on the main looper rather than inline, so nearly every test idles the looper
 * before it asserts.
 */
package com.alvinex.popcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private PopCat activity;

    @Before
    public void setUp() {
        // The settings and calls are static; without this, a test that blanks the unit IDs or
        // records calls would change what the next test sees.
        ShadowLDJniHelper.reset();
        // The mute flag is static too, and the tests that expect it to turn true need it to start
        // false.
        MobileAds.setAppMuted(false);
        // setup() takes the activity through create, start and resume, so the ad calls have a live
        // PopCat and content view to work on.
        activity = Robolectric.buildActivity(PopCat.class).setup().get();
    }

    private static void idle() {
        // Runs what is waiting on the main looper; posted loads and callbacks only take effect
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ad SDK starts on a thread of its own, then answers on the main thread. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idle();
        // Gives up after 200 rounds of 10 ms, about two seconds; the caller's assertion then fails
        // rather than the test hanging.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The content view holds the game's view, then the banner over it. */
    private AdView banner() {
        // Index 1 holds only once a banner has been added; before that getChildAt gives null, and
        // bannerPlace() would throw on it.
        return (AdView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    private FrameLayout.LayoutParams bannerPlace() {
        return (FrameLayout.LayoutParams) banner().getLayoutParams();
    }

    private static void assertCalls(String... calls) {
        // Compares whole lists, so a missing call, an extra call or a changed order all fail.
        assertEquals(Arrays.asList(calls), ShadowLDJniHelper.calls);
    }

    @Test
    public void initializeAdsStartsTheAdSdkWithTheGamesSound() throws InterruptedException {
        // The value of isVideoAdsSoundEnable; "false" means sound off, so the SDK should come up
        // muted.
        ShadowLDJniHelper.settings.setProperty("isVideoAdsSoundEnable", "false");
        LDJniHelper.initializeAds();
        idleUntil(MobileAds::isAppMuted);
        assertTrue(MobileAds.isAppMuted());
    }

    @Test
    public void eachInterstitialIsShownAndLoadedAgain() {
        LDJniHelper.prepareInterstitialAd();
        LDJniHelper.prepareInterstitialLevelBeginAd();
        idle();
        // Both kinds load on one idle after their prepare calls.
        assertTrue(LDJniHelper.isInterstitialAdAvailable() && LDJniHelper.isInterstitialLevelBeginAvailabel());
        assertTrue(LDJniHelper.showInterstitialAd());
        assertTrue(LDJniHelper.showInterstitialLevelBeginAd());
        // Showing uses up the loaded ad, so neither is available until the reload that the show
        // starts has run on the next idle.
        assertFalse(LDJniHelper.isInterstitialAdAvailable() || LDJniHelper.isInterstitialLevelBeginAvailabel());
        idle();
        assertTrue(LDJniHelper.isInterstitialAdAvailable() && LDJniHelper.isInterstitialLevelBeginAvailabel());
    }

    @Test
    public void interstitialShowBeforeAnyLoadAnswersFalseAndLoads() {
        // With nothing loaded, show answers false but still starts a load, which is ready after
        // one idle.
        assertFalse(LDJniHelper.showInterstitialAd());
        assertFalse(LDJniHelper.showInterstitialLevelBeginAd());
        idle();
        assertTrue(LDJniHelper.isInterstitialAdAvailable());
        assertTrue(LDJniHelper.isInterstitialLevelBeginAvailabel());
    }

    @Test
    public void rewardedVideoIsCachedShownCompletedDismissedAndLoadedAgain() {
        LDJniHelper.prepareVideoAds();
        idle();
        assertTrue(LDJniHelper.showVideoAd());
        idle();
        // Every callback carries 3, the adsType the game sees; the last cache comes from the
        // reload that follows the dismiss.
        assertCalls("videoAdsDidCache(3)", "videoAdsDidShow(3)", "videoAdsCompleted(3)", "videoAdsDidDismiss(3)",
                "videoAdsDidCache(3)");
    }

    @Test
    public void showVideoAdWithNoneLoadedReportsPlayFailedAndLoads() {
        assertFalse(LDJniHelper.showVideoAd());
        idle();
        // The failed show is reported first, then the load it starts is reported as cached.
        assertCalls("videoAdsPlayFailed(3)", "videoAdsDidCache(3)");
    }

    @Test
    public void aSecondPrepareWhileLoadingStartsNoLoad() {
        LDJniHelper.prepareVideoAds();
        // The second prepare comes before any idle, while the first load is still pending, so only
        // one cache is reported.
        LDJniHelper.prepareVideoAds();
        idle();
        assertCalls("videoAdsDidCache(3)");
    }

    @Test
    public void setVideoAdsSoundEnableFalseMutes() {
        LDJniHelper.setVideoAdsSoundEnable(false);
        idle();
        assertTrue(MobileAds.isAppMuted());
    }

    @Test
    public void bannerAtBottomShowsUntilDismissed() {
        LDJniHelper.showBannerAd();
        idle();
        // With no position given the banner sits at the bottom, centred.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bannerPlace().gravity);
        // The banner's text carries its unit ID from the settings.
        assertEquals("banner-unit", banner().getText().toString());
        assertTrue(LDJniHelper.isDisplayingBannerAd());
        LDJniHelper.dismissBannerAd();
        idle();
        assertFalse(LDJniHelper.isDisplayingBannerAd());
        // The two numbers are the left and bottom paddings passed to the game, as the parameter
        // names show.
        assertCalls("postWillShowBannerAdNotification()", "setBannerAdHeightInternal(0.0, 50.0)",
                "postWillDismissBannerAdNotification()");
    }

    @Test
    public void bannerAtOffsetShowsThatFarFromTheTop() {
        LDJniHelper.showBannerAd(100f);
        idle();
        // A single offset anchors the banner to the top, centred, with the offset as top margin.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, bannerPlace().gravity);
        assertEquals(100, bannerPlace().topMargin);
        assertCalls("postWillShowBannerAdNotification()", "setBannerAdHeightInternal(0.0, 370.0)");
    }

    @Test
    public void bannerAtXYShowsThere() {
        LDJniHelper.showBannerAd(10f, 20f);
        idle();
        // An x and y anchor it top-left with those margins; x also comes back as the left padding
        // (10.0).
        assertEquals(Gravity.TOP | Gravity.LEFT, bannerPlace().gravity);
        assertEquals(10, bannerPlace().leftMargin);
        assertEquals(20, bannerPlace().topMargin);
        // The bottom padding is 80 lower than with a top offset of 20 here... rather, 370 at
        // offset 100 against 450 at offset 20: it shrinks by the 80 the offset grows.
        assertCalls("postWillShowBannerAdNotification()", "setBannerAdHeightInternal(10.0, 450.0)");
    }

    @Test
    public void dismissedBannerShownAgainIsMovedNotAdded() {
        LDJniHelper.showBannerAdOnBottom();
        LDJniHelper.dismissBannerAd();
        LDJniHelper.showBannerAd(100f);
        idle();
        assertTrue(LDJniHelper.isDisplayingBannerAd());
        assertEquals(100, bannerPlace().topMargin);
        // Two children, the game's view and one banner, show that the view was reused rather than
        // a second one added.
        assertEquals(2, ((ViewGroup) banner().getParent()).getChildCount());
    }

    @Test
    public void sendGDPRResultFalseMakesTheNextRequestNonPersonalized() {
        LDJniHelper.prepareVideoAds();
        // Before any GDPR answer the request has no AdMob extras at all.
        assertNull(AdRequest.lastLoaded.getNetworkExtrasBundle(AdMobAdapter.class));
        LDJniHelper.sendGDPRResult(false);
        LDJniHelper.prepareInterstitialAd();
        idle();
        // AdMob's "npa" extra set to "1" asks for non-personalized ads; the answer reaches
        // requests made after it.
        assertEquals("1", AdRequest.lastLoaded.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void inFranceConsentIsAskedAndPrivacyOptionsAreRequired() {
        // These tests tie consent to the default locale's country: France asks, the US does not.
        Locale.setDefault(Locale.FRANCE);
        LDJniHelper.initializeAds();
        idle();
        Dialog consentForm = ShadowDialog.getLatestDialog();
        assertTrue(consentForm.isShowing());
        assertTrue(LDJniHelper.isPrivacyOptionsRequired());
        consentForm.dismiss();
        LDJniHelper.showPrivacyOptionsForm();
        idle();
        // The privacy options come in a new dialog, not the dismissed consent form shown again.
        assertNotSame(consentForm, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inTheUsNoConsentIsAskedAndNoPrivacyOptionsAreRequired() {
        Locale.setDefault(Locale.US);
        LDJniHelper.initializeAds();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(LDJniHelper.isPrivacyOptionsRequired());
    }

    @Test
    public void adSdkStartsOnlyOnceTheConsentFormIsClosed() throws InterruptedException {
        Locale.setDefault(Locale.FRANCE);
        ShadowLDJniHelper.settings.setProperty("isVideoAdsSoundEnable", "false");
        LDJniHelper.initializeAds();
        idle();
        // The looper has idled, yet the mute setting has not been applied, because the SDK waits
        // for the form to close.
        assertFalse(MobileAds.isAppMuted());
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil(MobileAds::isAppMuted);
        assertTrue(MobileAds.isAppMuted());
    }

    @Test
    public void emptyUnitIdsMakeLoadsFailAndTheNextPrepareLoads() {
        for (String unitId : new String[] {"getAdmobDefaultInterstitialIDSuccess", "getAdmobDefaultInterstitialID",
                "getDefaultAdmobVideoID", "getAdmobDefaultBannerID"}) {
            // Blank unit IDs for both interstitials, the rewarded video and the banner.
            ShadowLDJniHelper.settings.setProperty(unitId, "");
        }
        LDJniHelper.prepareInterstitialAd();
        LDJniHelper.prepareInterstitialLevelBeginAd();
        LDJniHelper.prepareVideoAds();
        LDJniHelper.showBannerAdOnBottom();
        idle();
        assertFalse(LDJniHelper.isInterstitialAdAvailable());
        assertFalse(LDJniHelper.isInterstitialLevelBeginAvailabel());
        assertFalse(LDJniHelper.isVideoAdAvailable());
        // The banner is still added, but with an empty unit ID.
        assertEquals("", banner().getText().toString());
        // Once an ID is back, the next prepare loads, so failed loads do not block later ones.
        ShadowLDJniHelper.settings.setProperty("getDefaultAdmobVideoID", "rewarded-video-unit");
        LDJniHelper.prepareVideoAds();
        idle();
        assertTrue(LDJniHelper.isVideoAdAvailable());
    }
}
