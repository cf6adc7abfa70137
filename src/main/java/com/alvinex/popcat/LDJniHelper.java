/*
 * Static bridge between native game code and the Android side. Getters answer on the calling
 * thread. Actions are posted to the UI thread of the shared PopCat activity, where they drive
 * dialogs, notifications, mail, ads through the AdManager singleton and purchases through the
 * BillingManager singleton. The show methods return an availability flag that is read before the
 * posted work runs. The native declarations at the end go the other way: through them Java reports
 * button presses, purchases and ad events, and reads configuration such as ad IDs. Most methods
 * dereference PopCat.sharedInstance(), so it must exist before they are called.
 */
package com.alvinex.popcat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Locale;

import billing.BillingManager;

public class LDJniHelper {
    /**
     * Plain getters like these run synchronously on whatever thread calls them, unlike the action
     * methods below that hop to the UI thread.
     */
    public static String getAppName() {
        return PopCat.sharedInstance().getAppName();
    }

    public static String getAppPackageName() {
        return PopCat.sharedInstance().getPackageID();
    }

    public static String getAppVersion() {
        return PopCat.getAppVersion();
    }

    /**
     * Posted to the UI thread because the dialog must be built there; the caller returns before
     * the alert appears.
     */
    public static void showAlert(final String title, final String message, final String buttonText) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().showAlert(title, message, buttonText);
            }
        });
    }

    public static void showAlertRate(final String message, final String rateButtonText, final String laterButtonText) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The positive slot holds the "later" label and the negative slot holds the "rate"
                // label, so each listener is wired opposite to what its slot name suggests; both
                // report back to native code.
                new AlertDialog.Builder(PopCat.sharedInstance())
                        .setTitle(PopCat.sharedInstance().getAppName())
                        .setMessage(message)
                        .setPositiveButton(laterButtonText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        didPressRateLaterButton();
                                    }
                                })
                        .setNegativeButton(rateButtonText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Native code is notified before the store page opens;
                                        // openRateUrl posts yet another runnable, so the page
                                        // opens only after this click handler returns.
                                        didPressRateButton();
                                        openRateUrl();
                                    }
                                }).create().show();
            }
        });
    }

    /**
     * Matches the device locale's country against the ISO codes of the 27 EU member states; an
     * empty or unlisted country, or any exception, yields false. Example: fr_FR gives true, en_US
     * gives false.
     */
    public static boolean isGDPRCountry() {
		try {
			final String country = Locale.getDefault().getCountry();
			if (country == null)
				return false;
			if (country.equals("FR"))
				return true;
			if (country.equals("DE"))
				return true;
			if (country.equals("IT"))
				return true;
			if (country.equals("NL"))
				return true;
			if (country.equals("LU"))
				return true;
			if (country.equals("BE"))
				return true;
			if (country.equals("DK"))
				return true;
			if (country.equals("IE"))
				return true;
			if (country.equals("GR"))
				return true;
			if (country.equals("PT"))
				return true;
			if (country.equals("ES"))
				return true;
			if (country.equals("AT"))
				return true;
			if (country.equals("SE"))
				return true;
			if (country.equals("FI"))
				return true;
			if (country.equals("MT"))
				return true;
			if (country.equals("CY"))
				return true;
			if (country.equals("PL"))
				return true;
			if (country.equals("HU"))
				return true;
			if (country.equals("SK"))
				return true;
			if (country.equals("CZ"))
				return true;
			if (country.equals("SI"))
				return true;
			if (country.equals("EE"))
				return true;
			if (country.equals("LV"))
				return true;
			if (country.equals("LT"))
				return true;
            if (country.equals("RO"))
	            return true;
            if (country.equals("BG"))
	            return true;
            if (country.equals("HR"))
	            return true;
		} catch (Exception e) {
		}
		return false;
    }

    public static boolean isInitiativeInviteRateUs() {
    // Defaults to true, so any language other than the one excluded below, and any exception while
    // reading the locale, still allows the prompt.
    boolean initiativeInviteRateUs = true;
    try {
        String language = Locale.getDefault().getLanguage();
        if (language == null) {
            return true;
        }

        // 印尼语用户不主动邀请评分
        if (language.equals("in")) {
            initiativeInviteRateUs = false;
        }
    } catch (Exception e) {
    }
    return initiativeInviteRateUs;
}

/**
 * True only when the language is zh and the country is one of the three listed regions; zh_CN,
 * plain zh with an empty country, or any exception give false.
 */
public static boolean isTraditionalChineseLanguage() {
		try {
			String country = Locale.getDefault().getCountry();
			String lang = Locale.getDefault().getLanguage();
			if (lang == null) {
				return false;
			}
			// The language is checked first, so a non-Chinese language returns false without ever
			// looking at the country.
			if (lang.equals("zh")) {
				if (country == null)
					return false;

				// 台湾、香港、澳门
				if (country.equals("TW")) {
					return true;
				}
				if (country.equals("HK")
						|| country.equals("MO")) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
    }

    public static void cancelAllLocalNotifications() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().cancelAllLocalNotifications();
            }
        });
    }

    /**
     * delay and message are captured as finals and handed to PopCat unchanged once the UI thread
     * runs the task.
     */
    public static void scheduleLocalNotification(final double delay, final String message) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().scheduleLocalNotification(delay, message);
            }
        });
    }

    public static void openSupportMail(final String recipient, final String subject, final String content, final String extraInfo) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().openSupportMail(recipient, subject, content, extraInfo);
            }
        });
    }

    /**
     * openRateUrl and openRateUrlNormal call static PopCat methods rather than the shared
     * instance, but they are still posted to the UI thread.
     */
    public static void openRateUrl() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.openRateUrl();
            }
        });
    }

    public static void openRateUrlNormal() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.openRateUrlNormal();
            }
        });
    }

    public static void showMoreGamesPage() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
	    public void run() {
	        PopCat.sharedInstance().openMoreGames();
	    }
	});
    }

    public static void gameExit() {
	PopCat.sharedInstance().runOnUiThread(new Runnable() {
	    @Override
            public void run() {
	        PopCat.gameExit();
	    }
        });
    }

    public static void openGDPRPrivacyPolicyUrl() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().openGDPRPrivacyPolicyUrl();
            }
        });
    }

    public static void openGDPRTermsOfServicesUrl() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().openGDPRTermsOfServicesUrl();
            }
        });
    }

    /**
     * The boolean from delete() is discarded and exceptions are swallowed, so the caller gets no
     * signal whether the file existed or was removed.
     */
    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
        }
    }

    public static void showWaitingScreen(final String message) {
       PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
            PopCat.sharedInstance().showWaitingScreen(message);
        }});
    }

    public static void dismissWaitingScreen() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
            PopCat.sharedInstance().dismissWaitingScreen();
        }});
    }

    /**
     * Returns synchronously, unlike the save callbacks below, which post to the UI thread.
     */
    public static String getImageAlbumFolderPath() {
        return PopCat.sharedInstance().getImageAlbumFolderPath();
    }

    /**
     * Distinct from the no-argument native didSaveImageToAlbum declared below; this overload
     * forwards the path to PopCat on the UI thread.
     */
    public static void didSaveImageToAlbum(final String path) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().didSaveImageToAlbum(path);
            }
        });
    }

    public static void saveImageToAlbumFailed(final String path) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().saveImageToAlbumFailed(path);
            }
        });
    }

    /**
     * Both this method and initInterstitalAd call preloadInterstitial, whereas
     * prepareInterstitialLevelBeginAd uses loadInterstitial.
     */
    public static void prepareInterstitialAd() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().preloadInterstitial();
            }
        });
    }

    public static void prepareInterstitialLevelBeginAd() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().loadInterstitial();
            }
        });
    }

    /**
     * ready is sampled on the calling thread before the show runnable is posted, so it tells
     * native code whether an ad was loaded at call time; showInterstitial is posted either way.
     */
    public static boolean showInterstitialLevelBeginAd() {
        boolean ready = AdManager.getInstance().isInterstitialLoaded();
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().showInterstitial();
            }
        });
        return ready;
    }

    /**
     * Same loaded check that showInterstitialLevelBeginAd samples, without showing anything.
     */
    public static boolean isInterstitialLevelBeginAvailabel() {
        return AdManager.getInstance().isInterstitialLoaded();
    }

    public static void prepareVideoAds() {
       PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
            AdManager.getInstance().loadRewarded();
        }});
    }

    /**
     * Any exception from AdManager is treated as no ad available, which also makes showVideoAd
     * return false in that case.
     */
    public static boolean isVideoAdAvailable() {
        try {
            return AdManager.getInstance().isRewardedLoaded();
        }
	   catch (Exception e) {
            return false;
        }
    }

    /**
     * Availability is taken before posting, and showRewarded is still posted when it is false.
     */
    public static boolean showVideoAd() {
        boolean ready = isVideoAdAvailable();
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
            AdManager.getInstance().showRewarded();
        }});

        return ready;
    }

    public static void umengReportEvent(String eventName) {
    }

    /**
     * Build.BRAND is trimmed and uppercased before comparison, so "motorola" or " Motorola " both
     * match the blacklist and return false; every other brand returns true.
     */
    public static boolean checkSoundEffectAvailable() {
        String deviceName = Build.BRAND.trim().toUpperCase();
        String[] blacklist = new String[] {
            "MOTOROLA"
        };

        if (deviceName != null) {
            for (String blacklistItem : blacklist) {
                if (deviceName.equals(blacklistItem)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Read synchronously from ConsentManager, while showing the options form goes through
     * AdManager on the UI thread.
     */
    public static boolean isPrivacyOptionsRequired() {
        return ConsentManager.getInstance().isPrivacyOptionsRequired();
    }

    public static void showPrivacyOptionsForm() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().requestPrivacyOptions();
            }
        });
    }

    public static void initLiMei() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
        }});
    }

    public static void showLiMeiPointWall() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
        }});
    }

    public static void initTapjoy() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
        }});
    }

    public static void showTapjoyPointsWall() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
        }});
    }

    public static void showTapjoyVideoAd() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }});
    }

    public static void showYouMiWall() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
        }});
    }

    public static void initYouMiWall() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
        }});
    }

    public static void initInterstitalAd() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
            AdManager.getInstance().preloadInterstitial();
        }});
    }

    /**
     * Uses the separate success interstitial (isSuccessLoaded and showSuccessInterstitial), not
     * the level-begin one; the return value is sampled before the show is posted.
     */
    public static boolean showInterstitialAd() {
        boolean ready = AdManager.getInstance().isSuccessLoaded();
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().showSuccessInterstitial();
            }
        });
        return ready;
    }

    public static boolean isInterstitialAdAvailable() {
        return AdManager.getInstance().isSuccessLoaded();
    }

    /**
     * Three overloads share this name: with no arguments placement is left to PopCat, one float
     * passes a vertical offset to AdManager, and two floats pass an x,y position.
     */
    public static void showBannerAd() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().showBannerAd();
            }});
    }

    public static void showBannerAd(final float offsetY) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().showBannerAtOffset(offsetY);
            }});
    }

    public static void showBannerAdOnBottom() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().showBannerAtBottom();
            }});
    }

    /**
     * Read synchronously from PopCat without posting to the UI thread.
     */
    public static boolean isDisplayingBannerAd() {
        return PopCat.sharedInstance().isDisplayingBannerAd();
    }

    public static void dismissBannerAd() {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().dismissBannerAd();
            }});
    }

    public static void trackPayEvnts(String name, float amount) {
    }

    /**
     * Any exception while checking is reported as not installed.
     */
    public static boolean isInstalledApp(String packageName) {
        try {
            return PopCat.isInstalledApp(packageName);
        }
	   catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the source as text through character streams in 1024-char chunks, using the platform
     * default charset for both reading and writing. Returns false if the source is missing, is not
     * a regular file, is unreadable, or if any step throws; an empty source yields an empty
     * destination and true.
     */
    public static boolean keyedArchiverCopyFile(String srFile, String dtFile){
        try{
            File read = new File(srFile);
            File save = new File(dtFile);

            if (!read.exists()) {
                return false;
            }
            if (!read.isFile()) {
                return false;
            }
            if (!read.canRead()) {
                return false;
            }

            // The existing destination is removed first without checking the result; FileWriter
            // then creates or truncates the file.
            if (save.exists()) {
                save.delete();
            }

            // try-with-resources closes both streams even when the copy throws, and the outer
            // catch turns that failure into false.
            try (FileReader fr= new FileReader(read);
                 FileWriter fw= new FileWriter(save)) {
                int len = 0;
                char[] data = new char[1024];
                // read returns -1 at end of stream, which ends the loop; only the count actually
                // read is written, so a final short chunk of 300 chars writes just those 300.
                while((len = fr.read(data))>0 ) {
                    fw.write(data, 0, len);
                }
                fw.flush();
            }

            return true;
        }catch(Exception e){
            return false;
        }

    }

    public static  void showBannerAd(final float x, final float y) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
        public void run() {
            AdManager.getInstance().showBannerAt(x, y);
        }});
    }

    /*
     * iap
     */
    public static void initIAP() {
        // Billing setup is posted to the UI thread; requestLocalizedPrice and purchaseProduct
        // below take the same path, so calls made from one thread are queued in call order.
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingManager.getInstance().initialize();
            }
        });
    }

    /**
     * The product ID array is passed through as is, on the UI thread.
     */
    public static void requestLocalizedPrice(final String[] productIdArray) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingManager.getInstance().queryInAppProducts(productIdArray,null);
            }
        });
    }

    public static void purchaseProduct(final String productId) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingManager.getInstance().purchaseProduct(productId,false);
            }
        });
    }

    /**
     * Unlike the other ad calls, this one is not posted; AdManager.initAdsAsync runs on the
     * calling thread.
     */
    public static void initializeAds() {
        AdManager.initAdsAsync();
    }

    /**
     * consent is captured by the anonymous Runnable, which Java allows because the parameter is
     * never reassigned and so is effectively final.
     */
    public static void sendGDPRResult(boolean consent) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().applyGdprConsent(consent);
            }
        });
    }

    public static void setVideoAdsSoundEnable(final boolean enable) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.setVideoAdsSound(enable);
            }
        });
    }

    /**
     * These are implemented in native code loaded at runtime; calling one before its library is
     * loaded throws UnsatisfiedLinkError.
     */
    public static native void setBannerAdHeightInternal(float leftPadding, float bottomPadding);

    public static native void postWillDismissBannerAdNotification();

    public static native void postWillShowBannerAdNotification();

    /**
     * Callbacks into native code that report purchase results and localized price queries.
     */
    public static native void didPurchaseProduct(String productId, String receipt, int purchasedType);

    public static native void purchaseProductFailed(String productId, String errorMessage, int purchasedType);

    public static native void didUpdateAllLocalizedPrice(String[] productIds, String[] regularPrices);

    public static native void updateAllLocalizedPriceFailed(String errorMessage);

    /**
     * Called from the rate dialog's click listeners above.
     */
    public static native void didPressRateLaterButton();

    public static native void didPressRateButton();

    public static native void didSaveImageToAlbum();

    public static native void didPurchasedAlertDismiss();

    public static native String getLocalizedString(String name, String defaultValue);

    public static native String getUnityAppID();

    public static native boolean isVungleEnable();

    public static native String getVungleAppID();

    public static native String getVunglePlacementID();

    public static native String getAdmobDefaultAppID();

    public static native String getAdmobDefaultBannerID();

    public static native String getAdmobDefaultInterstitialID();

    public static native String getAdmobDefaultInterstitialIDSuccess();

    public static native String getDefaultAdmobVideoID();

    public static native Boolean isFacebookAdEnable();

    public static native String getFacebookBannerID();

    public static native String getFacebookInterstitialID();

    public static native String getFacebookRewardedVideoID();

    /**
     * Ad lifecycle callbacks, each tagged with an adsType int passed through from the caller.
     */
    public static native void videoAdsDidCache(int adsType);

    public static native void videoAdsPlayFailed(int adsType);

    public static native void videoAdsDidShow(int adsType);

    public static native void videoAdsDidDismiss(int adsType);

    public static native void videoAdsCompleted(int adsType);

    /**
     * Configuration getters answered by native code, covering purchase settings, store keys and ad
     * sound state.
     */
    public static native boolean isIAPUseSystemUI();

    public static native boolean isConsumableProduct(String productId);

    public static native String getGooglePlayIABBase64Key();

    public static native String getGooglePlayIABPaySecretKey();

    public static native String getAppsFlyerDEVKEY();

    public static native boolean getAppsFlyerEnable();

    public static native boolean isVideoAdsSoundEnable();

    public static native int getCurrentLanguage();
}
