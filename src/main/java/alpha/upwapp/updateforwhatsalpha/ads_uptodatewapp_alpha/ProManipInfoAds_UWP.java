/*
 * Picks the first ad, in server order, that the user has not tapped and whose package is not
 * installed, then launches ProAdsActivity_UWP for it straight from the constructor. It reads the
 * same "MyPref" preferences that ProAdsActivity_UWP sets to 1 for each tapped ad id.
 */
package alpha.upwapp.updateforwhatsalpha.ads_uptodatewapp_alpha;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ProManipInfoAds_UWP {

    private Context context;

    private SharedPreferences sharedPreferences ;
    private ArrayList<String> adsID;
    private Intent intent;
    private int maxAds;
    private boolean adShow = false;
    public PackageManager pm;
    public ProManipInfoAds_UWP(Context context, int maxAds, ArrayList<String> adsID) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        Log.d("PackageID",context.getPackageName());
        // maxAds must not exceed the list size, or get fails for the missing entries.
        for(int i =0;i<maxAds;i++){
            int check = sharedPreferences.getInt(adsID.get(i), 0);
            boolean isAppInstalled = isThisAppInstalled(adsID.get(i));
            if (check == 0 && isAppInstalled == false) {
                Log.d("Index",String.valueOf(i));
                intent = new Intent(context, ProAdsActivity_UWP.class);
                intent.putExtra("AdID",adsID.get(i));
                // The index is 1-based to match the AdsID_n keys and the Ads_n folders. For
                // example, the third entry sends AdIndex 3.
                intent.putExtra("AdIndex",(i+1));
                adShow = true;
                break;
            }
        }

        // When every ad has been tapped or is installed, no activity starts.
        if (adShow)
            context.startActivity(intent);
    }



    /**
     * Scans the full installed package list on every call, so each ad checked costs one package
     * query.
     */
    private boolean isThisAppInstalled(String appID) {
        boolean installed = false;
        pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(appID)) {
                installed = true;
                break;
            }
        }
        return installed;
    }
}
