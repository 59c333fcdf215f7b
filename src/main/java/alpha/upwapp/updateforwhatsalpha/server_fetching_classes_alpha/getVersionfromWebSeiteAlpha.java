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
    public Elements elementPro1, elementPro;
    public String total = "";
    public String[] total1;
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
            elementPro = document.getElementsByClass("version");
            total = elementPro.text();
            total1 = total.split(" ");
            // the version number is the second word of the text
            if (total1.length > 1) {
                version = total1[1];
            }
            elementPro1 = document.getElementsByClass("button");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        handleResult(version);
    }

    public abstract void handleResult(String version);
}
