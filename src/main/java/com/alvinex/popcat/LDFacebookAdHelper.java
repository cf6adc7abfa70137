/*
 * Wraps Facebook interstitial and rewarded video ads behind one lazily created shared instance,
 * which is also the listener for both ad objects. Callers start loads with prepareInterstitial or
 * prepareVideoAd and play with showInterstitial or showVideoAd. The SDK callbacks then update the
 * shared flags and timestamps, telling the two ads apart by reference equality. Video events reach
 * native code through LDJniHelper on the GL thread, and a reward completion is reported only after
 * both the completed and closed callbacks have fired, in either order.
 */
package com.alvinex.popcat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class LDFacebookAdHelper implements InterstitialAdListener, RewardedVideoAdListener {

	private InterstitialAd m_interstitialAd = null;
	private boolean m_didLoadInterstitial = false;
	private long m_interstitialCachedDate = 0L;

	private String m_videoID = null;
	private RewardedVideoAd m_videoAd = null;
	private boolean m_isLoadingVideo = false;
	private boolean m_isVideoCached = false;

	private boolean m_isVideoClosed = false;
	private boolean m_isVideoPlayFinished = false;

	private long m_videoLoadingDate = 0L;

	static LDFacebookAdHelper __sharedFacebookAdHelperInstance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	static public LDFacebookAdHelper sharedInstance() {
		if (null == __sharedFacebookAdHelperInstance) {
			__sharedFacebookAdHelperInstance = new LDFacebookAdHelper();
		}
		return __sharedFacebookAdHelperInstance;
	}

	public void sendGDPRResult(boolean allowAd) {
	}

	/**
	 * Creates and loads only when no interstitial exists, so repeated calls while one is loading
	 * or loaded do nothing.
	 */
	public void prepareInterstitial() {
		try {
			if (null == m_interstitialAd) {
				m_interstitialAd = new InterstitialAd(PopCat.sharedInstance(), LDJniHelper.getFacebookInterstitialID());
				m_interstitialAd.setAdListener(this);
				m_interstitialAd.loadAd();
			}
		} catch (Exception e) {
		}
	}

	// A cached interstitial counts as outdated after one hour
	private boolean isCachedInterstitialOutDate() {
		try {
			if (m_interstitialCachedDate > 0) {
				// Example: cached at t and checked at t + 3,600,000 ms returns true; a date of 0
				// means nothing is cached and yields false.
				return System.currentTimeMillis() - m_interstitialCachedDate >= 3600000L;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean didLoadInterstitial() {
		return m_didLoadInterstitial;
	}
	
	/**
	 * Returns true only when a loaded ad was shown. A missing ad starts a load and returns false,
	 * and an existing but unloaded ad returns false without reloading.
	 */
	public boolean showInterstitial() {
		try {
			if (null == m_interstitialAd) {
				prepareInterstitial();
				return false;
			} else if (m_interstitialAd.isAdLoaded()) {
				// Ready state is cleared before show so the ad being displayed is no longer
				// reported as loaded.
				m_didLoadInterstitial = false;
				m_interstitialCachedDate = 0;
				m_interstitialAd.show();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public String getVideoID() {
		if (null == m_videoID) {
			m_videoID = LDJniHelper.getFacebookRewardedVideoID();
		}
		return m_videoID;
	}

	/**
	 * True means a load is in progress, either already running or just started. False means an ad
	 * is already loaded or setup threw.
	 */
	public boolean prepareVideoAd() {
		try {
			if (null == m_videoAd) {
				m_videoAd = new RewardedVideoAd(PopCat.sharedInstance(), getVideoID());
				m_videoAd.setAdListener(this);
			}
			if (m_isLoadingVideo) {
				return true;
			}
			if (m_videoAd.isAdLoaded()) {
				m_videoLoadingDate = 0L;
				g.a(g.g_3);
				return false;
			}
			// Flags are set before loadAd so the listener callbacks, which reset them, are not
			// overwritten afterward.
			m_isLoadingVideo = true;
			m_isVideoCached = false;
			m_videoLoadingDate = System.currentTimeMillis();
			m_videoAd.loadAd();
			return true;
		} catch (Exception e) {
			m_videoLoadingDate = 0L;
			m_isLoadingVideo = false;
		}
		return false;
	}

	public boolean isLoadingVideo() {
		return m_isLoadingVideo;
	}

	// Loading counts as timed out after five minutes
	public boolean isPreparingAndTimeOut() {
		try {
			if (m_isLoadingVideo) {
				if (m_videoLoadingDate > 0) {
					if (System.currentTimeMillis() - m_videoLoadingDate > 300000L) {
						return true;
					}
				}
			}
		} catch (Exception e) {}
		return false;
	}

	public boolean isVideoAdAvailable() {
		// Set only in onAdLoaded and cleared on show, error, new load and destroy; unlike
		// showVideoAd, it does not ask the SDK.
		return m_isVideoCached;
	}

	public boolean showVideoAd() {
		try {
			if (null != m_videoAd) {
				if (m_videoAd.isAdLoaded()) {
					// Both reward flags are reset so the completed/closed pairing starts fresh for
					// this playback.
					m_isVideoClosed = false;
					m_isVideoPlayFinished = false;
					m_isVideoCached = false;
					m_videoAd.show();
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}

	@Override
	public void onAdClicked(Ad ad) {
	}

	@Override
	public void onError(Ad ad, AdError adError) {
		// A failed interstitial is destroyed and dropped without a reload, so the next
		// showInterstitial call starts a new one. A failed video keeps its ad object and clears
		// only its load state, so prepareVideoAd can retry on the same object.
		if (ad == m_interstitialAd) {
			m_interstitialAd.destroy();
			m_interstitialAd = null;
			m_didLoadInterstitial = false;
			m_interstitialCachedDate = 0L;
		} else if (ad == m_videoAd) {
			m_isLoadingVideo = false;
			m_isVideoCached = false;
			m_videoLoadingDate = 0L;
			g.b(g.g_3);
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		if (ad == m_interstitialAd) {
			m_didLoadInterstitial = true;
			try {
				m_interstitialCachedDate = System.currentTimeMillis();
			} catch (Exception e) {}
		} else if (ad == m_videoAd) {
			m_isLoadingVideo = false;
			m_isVideoCached = true;
			m_videoLoadingDate = 0L;
			g.a(g.g_3);
			PopCat.sharedInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					LDJniHelper.videoAdsDidCache(g.g_3);
				}
			});
		}
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		if (ad == m_interstitialAd) {
			// The dismissed ad is replaced right away so a fresh one loads for the next show.
			m_interstitialAd.destroy();
			m_interstitialAd = null;
			prepareInterstitial();
		}
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		if (ad == m_videoAd) {
			PopCat.sharedInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					LDJniHelper.videoAdsDidShow(g.g_3);
				}
			});
		}
	}

	@Override
	public void onRewardedVideoCompleted() {
		m_isVideoPlayFinished = true;
		// If closed already fired, completion is reported here and both flags reset. Otherwise
		// onRewardedVideoClosed reports it later.
		if (m_isVideoPlayFinished && m_isVideoClosed) {
			PopCat.sharedInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					LDJniHelper.videoAdsCompleted(g.g_3);
				}
			});
			m_isVideoPlayFinished = false;
			m_isVideoClosed = false;
		}
	}

	@Override
	public void onRewardedVideoClosed() {
		m_isVideoClosed = true;
		g.c(g.g_3);
		// Completed-then-closed reports completion and dismissal in that order in one runnable.
		// Closed without completion reports dismissal only.
		if (m_isVideoClosed && m_isVideoPlayFinished) {
			PopCat.sharedInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					LDJniHelper.videoAdsCompleted(g.g_3);
					LDJniHelper.videoAdsDidDismiss(g.g_3);
				}
			});
			m_isVideoPlayFinished = false;
			m_isVideoClosed = false;
		} else {
			PopCat.sharedInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					LDJniHelper.videoAdsDidDismiss(g.g_3);
				}
			});
		}
	}

	protected void onDestroy() {
		if (null != m_interstitialAd) {
			m_interstitialAd.destroy();
			m_interstitialAd = null;
			m_interstitialCachedDate = 0L;
			m_didLoadInterstitial = false;
		}
		if (null != m_videoAd) {
			m_videoAd.destroy();
			m_videoAd = null;
			m_isLoadingVideo = false;
			m_isVideoCached = false;
			m_videoLoadingDate = 0L;
		}
	}

}
