/*
 * Robolectric tests of the app's own ads against the local server. ProAdsRandControl_UWP either
 * takes the AdMob path, which shows nothing here, or asks getAdsInfo.php and starts
 * ProAdsActivity_UWP for the first ad neither clicked nor installed. Each outcome is read from the
 * activity starts Robolectric records and from the paths the server logs.
 */
package alpha.upwapp.updateforwhatsalpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.upwapp.updateforwhatsalpha.ads_uptodatewapp_alpha.ProAdsActivity_UWP;
import alpha.upwapp.updateforwhatsalpha.ads_uptodatewapp_alpha.ProAdsRandControl_UWP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends WithStubServer {

    private static final String ADS_ROOT = "http://127.0.0.1:8765/UpWappAlpha/MyAds/";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences clicked = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

    /**
     * System properties outlive the test, so the ads root is put back for whatever test runs next.
     */
    @After
    public void tearDown() {
        System.setProperty("upwapp.ads_url_root", ADS_ROOT);
    }

    private Intent nextOwnAd() throws Exception {
        // peek leaves the start queued while polling; get below then takes it off, so the next
        // call sees the next ad.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProAdsActivity_UWP.class.getName(), ad.getComponent().getClassName());
        return ad;
    }

    private void assertNoOwnAdAfterRequests(int adsInfoRequests) throws Exception {
        // Waits for exactly this many ad lookups since the last clear, then idles so their answers
        // are handled before checking that no screen was started.
        idleUntil(() -> requestsFor("getAdsInfo.php") == adsInfoRequests);
        idleBriefly();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawShowsAdMobUpToFiveAndOwnAdFromSixToTen() throws Exception {
        // Draws up to five never reach the server: twenty of them leave zero lookups.
        for (int i = 0; i < 20; i++) {
            new ProAdsRandControl_UWP(activity, 5);
        }
        assertNoOwnAdAfterRequests(0);
        // Higher draws are random, so it redraws with ten until some lookup arrives, sleeping to
        // give each background request time, for at most 60 tries.
        for (int i = 0; i < 60 && requests.isEmpty(); i++) {
            new ProAdsRandControl_UWP(activity, 10);
            Thread.sleep(50);
        }
        nextOwnAd();
    }

    @Test
    public void ownAdIsTheFirstNeitherClickedNorInstalled() throws Exception {
        new ProAdsRandControl_UWP(activity);
        Intent ad = nextOwnAd();
        assertEquals("com.example.first.ad", ad.getStringExtra("AdID"));
        assertEquals(1, ad.getIntExtra("AdIndex", 0));

        // commit writes at once, so the next draw already skips the clicked first ad.
        clicked.edit().putInt("com.example.first.ad", 1).commit();
        new ProAdsRandControl_UWP(activity);
        ad = nextOwnAd();
        assertEquals("com.example.second.ad", ad.getStringExtra("AdID"));
        assertEquals(2, ad.getIntExtra("AdIndex", 0));

        // With the second ad's package installed no candidate is left; the third draw still asks
        // the server but starts nothing.
        install("com.example.second.ad", "1.0");
        new ProAdsRandControl_UWP(activity);
        assertNoOwnAdAfterRequests(3);
    }

    @Test
    public void noOwnAdWhenTheServerIsDownOrTurnsThemOff() throws Exception {
        System.setProperty("upwapp.ads_url_root", "http://127.0.0.1:1/");
        new ProAdsRandControl_UWP(activity);
        // the checks run one after the other: the first one is over once the second one has asked
        System.setProperty("upwapp.ads_url_root", "http://127.0.0.1:8765/NoAds/");
        new ProAdsRandControl_UWP(activity);
        assertNoOwnAdAfterRequests(1);
    }

    @Test
    public void ownAdScreenLoadsItsImagesRecordsTheClickAndCloses() throws Exception {
        // AdIndex 1 selects the Ads_1 folder the images come from, as the asserted request paths
        // show.
        Intent intent = new Intent(activity, ProAdsActivity_UWP.class).putExtra("AdID", "com.example.first.ad").putExtra("AdIndex", 1);
        ProAdsActivity_UWP screen = Robolectric.buildActivity(ProAdsActivity_UWP.class, intent).setup().get();
        ImageView image = screen.findViewById(R.id.ads_background);
        ImageView cancel = screen.findViewById(R.id.ads_cancel);
        idleUntil(() -> image.getDrawable() != null && cancel.getDrawable() != null);
        assertTrue(requests.contains("/UpWappAlpha/MyAds/Ads_1/ads_image.png"));
        assertTrue(requests.contains("/UpWappAlpha/MyAds/Ads_1/cancel_icon.png"));

        // A click stores 1 under the ad's package in MyPref and opens its store page.
        image.performClick();
        assertEquals(1, clicked.getInt("com.example.first.ad", 0));
        assertEquals("market://details?id=com.example.first.ad", shadowOf(screen).getNextStartedActivity().getDataString());
        cancel.performClick();
        assertTrue(screen.isFinishing());
    }
}
