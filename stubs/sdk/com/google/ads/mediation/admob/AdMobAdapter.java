// Stand-in for Google Mobile Ads (not served by any registry here): only what AdManager calls.
// Only a key for AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
