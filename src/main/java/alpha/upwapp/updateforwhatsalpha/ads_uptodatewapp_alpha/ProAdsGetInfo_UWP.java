/*
 * Downloads the ad settings from getAdsInfo.php under the given root on a background thread, then
 * parses them on the UI thread and passes them to a subclass through handleResult. The body is
 * read as a JSON object with AlertDialogShow, MaxAds and keys AdsID_1 through AdsID_n. Callers
 * subclass inline and call execute once.
 */
package alpha.upwapp.updateforwhatsalpha.ads_uptodatewapp_alpha;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ProAdsGetInfo_UWP extends AsyncTask<Void,Void,String> {

    private String url_root;
    private Context context;
    private boolean alertDialogShow;
    private int totalAds;
    private ArrayList<String> adsID = new ArrayList<>();

    public ProAdsGetInfo_UWP(Context context, String url_root) {
        this.context = context;
        this.url_root = url_root;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Stays null for any status other than 200 or 201 and after any exception, and that null
        // is what onPostExecute receives.
        String resultTo = null;
        int status = 0;
        try {
            URL u = new URL(url_root + "getAdsInfo.php");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.connect();
            status = c.getResponseCode();

            switch (status) {
                case 200:
                case 201:
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so a newline is added back after each
                        // line.
                        sb.append(line + "\n");
                    }
                    br.close();
                    resultTo = sb.toString();
            }

        } catch (Exception e1) {
            // Failures are only logged. The null result then reaches JsonParser, and handleResult
            // runs only if the response parses.
            Log.e("PHP", "Error send Request");
        }
        return resultTo;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        JsonParser(result);

    }

    private void JsonParser(String result) {
        try{
            JSONObject jsonResponse = new JSONObject(result);
            alertDialogShow = jsonResponse.optBoolean("AlertDialogShow");
            // optInt gives 0 when MaxAds is missing, so the loop adds nothing and handleResult
            // still runs with an empty list.
            totalAds = jsonResponse.optInt("MaxAds");
            for(int i=0;i<totalAds;i++)
            {
                // getString throws if any key up to MaxAds is missing. For example, MaxAds 3 with
                // only AdsID_1 and AdsID_2 stops before handleResult, and the catch only prints
                // the trace.
                adsID.add(jsonResponse.getString("AdsID_" + (i+1)));
            }
            handleResult(alertDialogShow,totalAds,adsID);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receives maxAds equal to the number of ids collected, in server order.
     */
    public abstract void handleResult(boolean alertDialogShow,int maxAds, ArrayList<String> adsID);
}
