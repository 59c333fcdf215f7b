/*
 * Downloads a file from a given link into a fixed folder on external storage in the background and
 * reports percent progress to a subclass. The constructor resolves the target file and deletes any
 * old copy. doInBackground streams the response into that file, and onProgressUpdate forwards only
 * rising percentages through publishProgressPro. onPostExecute calls handleResult when
 * doInBackground returned null, and otherwise shows the returned text in a Toast. The static
 * isCancelled flag is shared by every instance and ends any running copy loop after its next read.
 */
package alpha.upwapp.updateforwhatsalpha.server_fetching_classes_alpha;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background Async Task to download file
 * */
public abstract class DownFileAlpha extends AsyncTask<Void, String, String> {
    private Context context;
    /**
     * Static, so setting it affects every running download at once; the loop reads a chunk first
     * and then checks the flag, so a set flag ends the copy before that chunk is written.
     */
    public static boolean isCancelled = false;
    private String downloadLinkPro;
    private String downloadFileNamePro;
    /**
     * Highest percentage forwarded so far; starting at -1 lets the first 0% report pass.
     */
    private int check = -1;


    public DownFileAlpha( Context context, String downloadLinkPro, String downloadFileNamePro ) {
        this.context = context;
        this.downloadLinkPro = downloadLinkPro;
        this.downloadFileNamePro = downloadFileNamePro;
        Log.d("Check", "Scachat2");
        deleteFileBeforeDownload();
    }

    /**
     * A bad name is only logged here, so the constructor never throws for it; doInBackground later
     * fails on the same check and returns its error text.
     */
    private void deleteFileBeforeDownload(){
        File file;
        try {
            file = getTargetFile();
        } catch (IOException e) {
            Log.e("Error: ", "" + e.getMessage());
            return;
        }
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Compares canonical paths, so a name such as ../x.apk, which resolves outside the WhatsUpdate
     * Pro folder, raises IOException instead of returning a file.
     */
    private File getTargetFile() throws IOException {
        File baseDir = new File(Environment.getExternalStorageDirectory() + "/WhatsUpdate Pro");
        File file = new File(Environment.getExternalStorageDirectory() + "/WhatsUpdate Pro/" +
                downloadFileNamePro);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + downloadFileNamePro);
        }
        return file;
    }

    @Override
    protected String doInBackground(Void... params) {
        int count;
        try {
            File targetFile = getTargetFile();
            URL url = new URL(downloadLinkPro);
            URLConnection conection = url.openConnection();
            conection.connect();
            // this will be useful so that you can show a tipical 0-100%
            // progress bar
            int lenghtOfFile = conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(),
                    8192);

            // Output stream
            OutputStream output = new FileOutputStream(targetFile);

            // Copies 1024 bytes at a time; each chunk adds to total and reports total*100/length,
            // so 2048 of 10000 bytes gives 20.
            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1 && isCancelled != true) {
                total += count;
                // publishing the progress....
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

            // Null marks success, and onPostExecute calls handleResult only for null.
            return null;
        } catch (Exception e) {
            Log.e("Error: ", "" + e.getMessage());
            // Any failure, including a malformed URL or a rejected file name, returns this text,
            // which onPostExecute shows as a Toast.
            return "Download failed!";
        }
    }

    /**
     * Updating progress bar
     * */
    @Override
    protected void onProgressUpdate(String... progress) {
        // Many chunks can give the same integer percent; only values above check pass, so the
        // subclass sees each percent at most once and in rising order.
        if (Integer.valueOf(progress[0]) > check) {
            Log.d("Check", ""+ check);
            // setting progress percentage
            check = Integer.valueOf(progress[0]);

            publishProgressPro(progress[0]);
        }
    }

    /**after done**/
    @Override
    protected void onPostExecute( String result) {
        super.onPostExecute(result);
        // a failed download is no result: the file is missing or partial
        if (result == null)
            handleResult();
        else
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
    }

    public abstract void publishProgressPro(String percent);

    public abstract void handleResult();
}
