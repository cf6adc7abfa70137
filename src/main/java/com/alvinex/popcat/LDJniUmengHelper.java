/*
 * Bridges native callers to the Umeng game analytics and online-config SDKs, and maps the device
 * locale to a channel label. The logging methods post their SDK call to the PopCat activity's UI
 * thread with runOnUiThread, so a caller on another thread returns before the call runs. Page and
 * timed-event methods come in begin/end pairs, matched by the same name, or the same id and label.
 * getConfigParams instead reads on the caller's thread and returns an empty string when it throws.
 */
package com.alvinex.popcat;

import com.umeng.analytics.game.UMGameAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LDJniUmengHelper {

	/**
	 * Maps language and country to a label. For example, en-IN gives India_En, zh-HK gives
	 * Chinese_TW, hi-IN gives India_Hi, ta-IN gives India and de-AT gives German. An unlisted
	 * language outside India gives Other.
	 */
	public static String getLanguageChannel() {
		try {
			String languageCode = "Other";
			String nationalCode = Locale.getDefault().getCountry();
			String lang = Locale.getDefault().getLanguage();
			// Whitespace-only values count as empty, and a missing country sends every language,
			// English included, to Other.
			if (null == lang || "".equals(lang.trim()) || null == nationalCode || "".equals(nationalCode.trim())) { 
				return languageCode;
			}
			if (lang.equals("en")) {
				if (nationalCode.equals("IN")) {
					languageCode = "India_En";
				} else if (nationalCode.equals("ID")) {
					languageCode = "Indonesia_En";
				} else {
					languageCode = "English";
				}
			} else if (lang.equals("in")) {
				languageCode = "Indonesia";
			} else if (lang.equals("fr")) {
				languageCode = "French";
			} else if (lang.equals("it")) {
				languageCode = "Italian";
			} else if (lang.equals("de")) {
				languageCode = "German";
			} else if (lang.equals("es")) {
				languageCode = "Spanish";
			} else if (lang.equals("nl")) {
				languageCode = "Dutch";
			} else if (lang.equals("ru")) {
				languageCode = "Russian";
			} else if (lang.equals("ko")) {
				languageCode = "Korean";
			} else if (lang.equals("ja")) {
				languageCode = "Japanese";
			} else if (lang.equals("hu")) {
				languageCode = "Hungarian";
			} else if (lang.equals("pt")) {
				languageCode = "Portuguese";
			} else if (lang.equals("ar")) {
				languageCode = "Arabic";
			} else if (lang.equals("vi")) {
				languageCode = "Vietnamese";
			} else if (lang.equals("th")) {
				languageCode = "Thai";
			} else if (lang.equals("zh")) {
				if (nationalCode.equals("TW") || nationalCode.equals("HK") || nationalCode.equals("MO")) {
					languageCode = "Chinese_TW";
				} else {
					languageCode = "Chinese";
				}
			} else {
				if (nationalCode.equals("IN")) {
					if (lang.equals("hi")){
						languageCode = "India_Hi";
					} else {
						languageCode = "India";
					}
				}
			}
			return languageCode;
		} catch (Exception e) {
		}
		return "Other";
	}

	public static void beginLogPageView(final String pageName) {
		PopCat.sharedInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Here the try sits inside the Runnable, so an SDK exception is dropped on the UI
				// thread.
				try {
					UMGameAgent.onPageStart(pageName);
				} catch (Exception e) {}
			}
		});
	}

	public static void endLogPageView(final String pageName) {
		PopCat.sharedInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					UMGameAgent.onPageEnd(pageName);
				} catch (Exception e) {}
			}
		});
	}

	public static void event(final String eventId) {
		// Here the try surrounds only the posting, so an exception thrown by onEvent inside the
		// Runnable is not caught by it.
		try {
			PopCat.sharedInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UMGameAgent.onEvent(PopCat.sharedInstance(), eventId);
				}
			});
		} catch (Exception e) {}
	}

	public static void event(final String eventId, final String label) {
		PopCat.sharedInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					UMGameAgent.onEvent(PopCat.sharedInstance(), eventId, label);
				} catch (Exception e) {}
			}
		});
	}

	public static void event(final String eventId, final String[] keyArray, final String[] valueArray) {
		PopCat.sharedInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> mapData = new HashMap<String, String>();
					// Pairs keys and values by index up to the shorter array, so 3 keys and 2
					// values make 2 entries. A repeated key keeps its last value, and a null array
					// throws, which is caught, so no event is sent.
					int maxCnt = Math.min(keyArray.length, valueArray.length);
					for (int i = 0; i < maxCnt; ++i) {
						mapData.put(keyArray[i], valueArray[i]);
					}
					UMGameAgent.onEvent(PopCat.sharedInstance(), eventId, mapData);
				} catch (Exception e) {}
			}
		});
	}

	/**
	 * As with the other begin/end methods without an inner try, only the posting is guarded, not
	 * the SDK call.
	 */
	public static void beginEvent(final String eventId) {
		try {
			PopCat.sharedInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UMGameAgent.onEventBegin(PopCat.sharedInstance(), eventId);
				}
			});
		} catch (Exception e) {}
	}

	public static void endEvent(final String eventId) {
		try {
			PopCat.sharedInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UMGameAgent.onEventEnd(PopCat.sharedInstance(), eventId);
				}
			});
		} catch (Exception e) {}
	}
	
	public static void beginEvent(final String eventId, final String label) {
		try {
			PopCat.sharedInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UMGameAgent.onEventBegin(PopCat.sharedInstance(), eventId, label);
				}
			});
		} catch (Exception e) {}
	}

	public static void endEvent(final String eventId, final String label) {
		try {
			PopCat.sharedInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UMGameAgent.onEventEnd(PopCat.sharedInstance(), eventId, label);
				}
			});
		} catch (Exception e) {}
	}

	public static void updateOnlineConfig() {
		try {
			// The refresh is posted and nothing waits for it, so getConfigParams returns whatever
			// values the SDK holds when it is called.
			PopCat.sharedInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OnlineConfigAgent.getInstance().updateOnlineConfig(PopCat.sharedInstance());
				}
			});
		} catch (Exception e) {}
	}

	public static String getConfigParams(String key) {
		try {
			return OnlineConfigAgent.getInstance().getConfigParams(PopCat.sharedInstance(), key);
		} catch (Exception e) {}
		return "";
	}

	/**
	 * Implemented in native code, so the library defining it must be loaded before the first call.
	 */
	public static native String getUmengAppID();

}
