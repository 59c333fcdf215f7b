/*
 * Fetches getInitialInfo.php under a base URL on a background thread and hands five fields of its
 * JSON body to the subclass's handleResult on the UI thread. doInBackground returns the body only
 * for status 200 or 201, and null for any other status or on any exception. onPostExecute passes
 * that string to JsonParser, which reads the fields into this object before calling handleResult.
 */
package alpha.upwapp.updateforwhatsalpha.server_fetching_classes_alpha;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class getInitialInfoAlpha extends AsyncTask<Void, Void, String> {
    private Context context;
    private String url_root;
    private String versionLinkPro, downLinkPro, downFileNamePro, packageWastapPro;
    private int maxRandomPro;

    public getInitialInfoAlpha(Context context, String url_root) {
        this.context = context;
        this.url_root = url_root;
    }

    @Override
    protected String doInBackground(Void... params) {

        String s = null;

        try {
            // url_root is joined directly to the script name, so it needs a trailing slash.
            URL u = new URL(url_root + "getInitialInfo.php");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.connect();
            int status = c.getResponseCode();

            // Any other status falls through and leaves s null, the same as a failed request.
            switch (status) {
                case 200:
                case 201:
                    BufferedReader br = new BufferedReader(new
                            InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so one newline is added back after each
                        // line.
                        sb.append(line+"\n");
                    }
                    br.close();
                    s = sb.toString();
            }

        } catch (Exception e) {
            Log.e("PHP", "Error send Request");
        }
        return s;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        JsonParser(result);

    }

    /**
     * A null or malformed body throws inside the try and is only printed, so handleResult is not
     * called in that case.
     */
    private void JsonParser(String result) {
        try {
            JSONObject jsonResponse = new JSONObject(result);
            //Versionlinkpro
            versionLinkPro = jsonResponse.optString("VersionLinkPro");
            //DownLinkPro
            downLinkPro = jsonResponse.optString("DownLinkPro");
            //File Name
            downFileNamePro = jsonResponse.optString("DownFileNamePro");
            //MaxRandom
            maxRandomPro = jsonResponse.optInt("MaxRandomPro");
            //PackageWastapPro
            packageWastapPro = jsonResponse.optString("PackageWastapPro");

            // Absent keys arrive here as empty strings or 0, because optString and optInt return
            // defaults instead of throwing.
            handleResult(versionLinkPro, downLinkPro, downFileNamePro, maxRandomPro, packageWastapPro);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public abstract void handleResult (String versionLinkPro, String downLinkPro,
                                       String downFileNamePro, int maxRandomPro,
                                       String packageWastapPro);
}
