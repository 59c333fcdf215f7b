/*
 * Loads a web page with Jsoup in the background, takes the combined text of elements with class
 * version, and passes its second space-separated word to handleResult on the UI thread. The page's
 * button elements are also kept in a public field for callers to read.
 */
package alpha.upwapp.updateforwhatsalpha.server_fetching_classes_alpha;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public abstract class getVersionfromWebSeiteAlpha extends AsyncTask<Void, Void, String> {
    private Context context;
    private String urlLink;
    public Elements buttonElements, versionElements;
    public String versionText = "";
    public String[] versionWords;
    // stays null when the page can't be read or holds no version, which the callers skip
    public String version = null;

    public getVersionfromWebSeiteAlpha(Context context, String urlLink) {
        this.context = context;
        this.urlLink = urlLink;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Document document;
            document = Jsoup.connect(urlLink).get();
            //Version
            versionElements = document.getElementsByClass("version");
            versionText = versionElements.text();
            // Jsoup joins the texts of the matched elements with spaces, so text like Version 2.1
            // splits into [Version, 2.1] and index 1 is taken.
            versionWords = versionText.split(" ");
            // the version number is the second word of the text
            if (versionWords.length > 1) {
                version = versionWords[1];
            }
            buttonElements = document.getElementsByClass("button");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result travels in the version field, not in this return value.
        return null;
    }


    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        handleResult(version);
    }

    public abstract void handleResult(String version);
}
