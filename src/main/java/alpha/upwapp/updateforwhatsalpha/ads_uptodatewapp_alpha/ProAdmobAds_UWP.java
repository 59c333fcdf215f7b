/*
 * Requests one interstitial ad as soon as an instance is built and shows it the moment it has
 * loaded, so constructing the object is the only call a caller makes.
 */
package alpha.upwapp.updateforwhatsalpha.ads_uptodatewapp_alpha;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ProAdmobAds_UWP {

    // Google's sample interstitial unit, which shows test ads only
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    private InterstitialAd interstitialAd;

    public ProAdmobAds_UWP(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        // Set before loadAd, so a load that completes cannot go unheard.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
