/*
 * Shows a full-screen ad whose image and close icon are loaded with Picasso from a per-ad folder
 * on the ad server, chosen by the index in the launching intent. Tapping the close icon only
 * finishes the screen. Tapping the image stores the ad's package id in the "MyPref" preferences
 * with value 1 and opens that package's store page, so ProManipInfoAds_UWP passes over this ad
 * afterwards.
 */
package alpha.upwapp.updateforwhatsalpha.ads_uptodatewapp_alpha;

import alpha.upwapp.updateforwhatsalpha.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ProAdsActivity_UWP extends AppCompatActivity {

    private ImageView ignoreIcon, background;
    private String adID;
    private int adIndex;
    /**
     * The base path ends in "Ads_", so appending the index names folders such as Ads_3 for AdIndex
     * 3.
     */
    private String url_root = System.getProperty("upwapp.ads_url_root", "http://203.0.113.1/UpWappAlpha/MyAds/") + "Ads_";
    private SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_ads_uwp);
        ignoreIcon = findViewById(R.id.ads_cancel);
        background = findViewById(R.id.ads_background);

        Intent intent = getIntent();
        adID = intent.getStringExtra("AdID");
        // Defaults to 0 when the extra is absent, which would point at an Ads_0 folder.
        adIndex = intent.getIntExtra("AdIndex",0);

        sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sharedPreferences.edit();


        Picasso.with(this).load(url_root + adIndex + "/ads_image.png").into(background);
        Picasso.with(this).load(url_root + adIndex + "/cancel_icon.png").into(ignoreIcon);
        Log.d("link",adID);
        ignoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is marked as taken before the store opens, and commit writes
                // synchronously, so the flag is saved even if this screen is then left.
                prefEditor.putInt(adID, 1);
                prefEditor.commit();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adID)));
            }
        });
    }
}
