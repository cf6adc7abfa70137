// Stand-in for Google Mobile Ads (not served by any registry here): only what AdManager calls.
// The banner is a plain TextView that shows its unit id once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size is ignored here; the library sizes the banner by it.
     */
    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        request.answerLater(adUnitId, () -> setText(adUnitId), null);
    }
}
