// Stand-in for the interstitial ad of Google's ad SDK, which is not served here: it loads no ad,
// so its listener never hears of one and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Drops the listener; the real class calls it back.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void show() {
    }
}
