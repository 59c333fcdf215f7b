/*
 * Runs on each alarm broadcast and checks whether a newer release of a tracked app exists than the
 * one installed. It first reads the installed version. Then, if a version page link is stored in
 * the "MyWhatsappPro" preferences, it starts an async web fetch whose result is checked in
 * compareVersionNumbers. When the web version is newer, it posts a notification that opens
 * MainActivity. The context and installed version are kept in fields because the fetch callback
 * runs after onReceive has returned.
 */
package alpha.upwapp.updateforwhatsalpha.alarmPackage_alpha;

import alpha.upwapp.updateforwhatsalpha.MainActivity;
import alpha.upwapp.updateforwhatsalpha.R;
import alpha.upwapp.updateforwhatsalpha.server_fetching_classes_alpha.getVersionfromWebSeiteAlpha;
import alpha.upwapp.updateforwhatsalpha.utils_alpha.PreferenceKeys;
import alpha.upwapp.updateforwhatsalpha.utils_alpha.VersionNumbers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.List;

public class AlarmReceiverAlpha extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiverAlpha";
    private String installedVersionNumber = null;
    private String availableVersionNumber = null;
    private Context context;
    private SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context  = context;
        // Must run before the fetch starts, so that installedVersionNumber is set when the
        // callback compares. After this call it is never null.
        getCurrentVersionPro(context);

        sharedPreferences = context.getSharedPreferences("MyWhatsappPro", Context.MODE_PRIVATE);
        String versionLinkPro = null;
        // With no stored link, no check is made and no notification is posted.
        if (sharedPreferences.getString(PreferenceKeys.VersionLink, null) != null) {
             versionLinkPro = sharedPreferences.getString(PreferenceKeys.VersionLink, null);
            Log.d(TAG,versionLinkPro);
            getAvailableVersionPro(context, versionLinkPro);
        }

        Log.d(TAG,installedVersionNumber);
    }

    /**
     * Looks for the package named below and takes its versionName. If that package is absent, it
     * falls back to 1.0.0 so the comparison still has a value.
     */
    private void getCurrentVersionPro(Context context) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for(PackageInfo packageInfo : packages)
        {
            String packageName = packageInfo.packageName;
            if(packageName.equals("com.whatsapp"))
            {
                installedVersionNumber = packageInfo.versionName;
                break;
            }
        }
        if (installedVersionNumber == null)
        {
            installedVersionNumber = "1.0.0";
        }
    }

    private void getAvailableVersionPro(Context contex,String versionLinkPro) {
        // Only links starting with "http" are fetched. Any other link just sets a fixed value in
        // the field, and no comparison or notification follows.
        if (versionLinkPro != null && versionLinkPro.startsWith("http"))
        {
            new getVersionfromWebSeiteAlpha(contex,versionLinkPro) {
                @Override
                public void handleResult(String availableVersionNumber) {
                    // Runs once the download completes and relies on the context and
                    // installedVersionNumber fields set during onReceive.
                    compareVersionNumbers(availableVersionNumber);
                    Log.d(TAG, "From Web:  " + availableVersionNumber);
                }
            }.execute();

        }else
            availableVersionNumber = "3.13.16";
    }

    public void compareVersionNumbers(String webVersion)
    {
        // A null web result comes from a failed fetch, and in that case nothing is posted.
        if (webVersion == null || webVersion.equals(null) ||installedVersionNumber == null ||installedVersionNumber.equals(null) ) {
        } else {
            // Notifies only when VersionNumbers.isNewer reports the web version, passed first, as
            // ahead of the installed one.
            if (VersionNumbers.isNewer(webVersion, installedVersionNumber)) {
                Log.d(TAG, "From Web:  " + webVersion);
                Log.d(TAG, "From Local:  " + installedVersionNumber);


                long when = System.currentTimeMillis();

                NotificationManager notificationManager;
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                android.support.v4.app.NotificationCompat.Builder mNotifyBuilder;

                Intent notificationIntent = new Intent(context, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward by clearing any activities
                // above it instead of stacking another copy.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT makes repeated alarms reuse one
                // PendingIntent and update it in place.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Define the notification settings.
                mNotifyBuilder = new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.icon_notific))
                        .setSmallIcon(R.drawable.icon_notific_small)
                        .setContentTitle("Update Available")
                        .setContentText("A new version for WhatsApp is available")
                        .setAutoCancel(true)
                        .setWhen(when)
                        .setContentIntent(pendingIntent);
                // The fixed id 0 replaces any earlier update notification instead of adding a new
                // one.
                notificationManager.notify(0, mNotifyBuilder.build());

            }
        }
    }
}
