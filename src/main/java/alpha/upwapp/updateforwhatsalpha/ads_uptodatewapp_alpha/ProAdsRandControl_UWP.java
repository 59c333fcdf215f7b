/*
 * Decides on construction whether an ad is shown. One constructor always asks the ad server. The
 * other draws a random value and picks either an AdMob ad or the server-driven ad. The server path
 * shows nothing unless the response sets AlertDialogShow.
 */
package alpha.upwapp.updateforwhatsalpha.ads_uptodatewapp_alpha;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

public class ProAdsRandControl_UWP {

    private int randomValue,maxRandom;
    private Context context;
    private ProAdmobAds_UWP admobAds;
    private ArrayList<String> adsID;
    private String url_root = System.getProperty("upwapp.ads_url_root", "http://203.0.113.1/UpWappAlpha/MyAds/");
    public ProAdsRandControl_UWP(Context context){
        this.context = context;
        getMyAdsInfo();
    }

    public ProAdsRandControl_UWP(Context context, int maxRandom){
        this.context = context;
        this.maxRandom = maxRandom;
        Random random= new Random();
        // nextInt(maxRandom)+1 yields 1..maxRandom, and maxRandom must be positive. With maxRandom
        // 10, values 1–5 create the AdMob ad and 6–10 query the server. With maxRandom 20, values
        // 11–20 do nothing.
        randomValue = random.nextInt(maxRandom)+1;
        if (randomValue >= 1 && randomValue <= 5){
            admobAds = new ProAdmobAds_UWP(context);
        }else if(randomValue >= 6 && randomValue <= 10){
            getMyAdsInfo();
        }
    }

    private void getMyAdsInfo() {
        // The anonymous subclass supplies handleResult, which runs after the download finishes.
        new ProAdsGetInfo_UWP(context,url_root) {
            @Override
            public void handleResult(boolean alertDialogShow, int maxAds, ArrayList<String> adsID) {
                if (alertDialogShow){
                    new ProManipInfoAds_UWP(context,maxAds,adsID);
                }
            }
        }.execute();
    }

}
