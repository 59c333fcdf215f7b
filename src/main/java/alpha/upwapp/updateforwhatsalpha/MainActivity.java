/*
 * Shows the installed version of one tracked package next to the newest version a server
 * publishes. It lets the user check again, download the newer package archive into an
 * external-storage folder and hand it to the system installer. Startup fetches server settings
 * through getInitialInfoAlpha, whose callback stores them and goes on to getAvailableVersionPro,
 * which feeds compareVersionNumbersAlpha. That comparison sets buttonType, and the single button's
 * click handler dispatches on it. A download starts only after the storage permission result
 * arrives, and DownFileAlpha's progress and completion callbacks drive the arc progress and the
 * install intent. A repeating alarm for AlarmReceiverAlpha is scheduled at startup and rescheduled
 * or cancelled when the settings screen returns.
 */
package alpha.upwapp.updateforwhatsalpha;

import alpha.upwapp.updateforwhatsalpha.ads_uptodatewapp_alpha.ProAdsRandControl_UWP;
import alpha.upwapp.updateforwhatsalpha.alarmPackage_alpha.AlarmReceiverAlpha;
import alpha.upwapp.updateforwhatsalpha.server_fetching_classes_alpha.DownFileAlpha;
import alpha.upwapp.updateforwhatsalpha.server_fetching_classes_alpha.getInitialInfoAlpha;
import alpha.upwapp.updateforwhatsalpha.server_fetching_classes_alpha.getVersionfromWebSeiteAlpha;
import alpha.upwapp.updateforwhatsalpha.utils_alpha.PreferenceKeys;
import alpha.upwapp.updateforwhatsalpha.utils_alpha.VersionNumbers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private TextView installedVersionAlpha, availableVersionAlpha, infoTextAlpha;
    private Button commonButton;
    private LinearLayout colorChangeLayoutAlpha;
    private ArcProgress arcProgress;
    private ImageView successImage, iconSetting;
    /**
     * Version name of the tracked package as read by getCurrentVersionAlpha, or "1.0.0" when no
     * installed package matched.
     */
    private String installedVersionNumberAlpha;
    private static final String TAG = "MainActivity";
    private String availableVersionNumberAlpha;
    private ProgressDialog progressBarAlpha;
    private File folder;
    /**
     * Shared by the store intent and the settings screen, so onActivityResult handles both results
     * alike.
     */
    private static final int Request_Code = 633;
    /**
     * Server base handed to getInitialInfoAlpha; a system property of that name replaces the
     * built-in default.
     */
    private String url_root = System.getProperty("upwapp.url_root", "http://203.0.113.10/UpWappAlpha/");
    private String downloadLinkAlpha;
    private String downloadFileNameAlpha;
    /**
     * Passed to every ProAdsRandControl_UWP construction; replaced by the server value in
     * setInitialInfo.
     */
    private int maxRandom = 10;
    private PackageManager pm;
    // "Server" until the server's info arrives: a download then asks to try later
    private String packageWastapAlpha = "Server";
    private Boolean storageGrant = false;
    private static final int REQUEST_WRITE_PERMISSION = 434;
    /**
     * Set by the cancel branch so a download that still completes does not open the installer;
     * cleared before each new check or download.
     */
    private boolean isStopped = false;
    /**
     * Button mode: 0 checks for a version, 1 downloads or opens the store, 2 cancels a running
     * download. Set by compareVersionNumbersAlpha, the download progress callback, the cancel
     * branch and download completion.
     */
    private int buttonType = 0;
    /**
     * pendingIntent is built once in onCreate and is the one initAlarmAlpha schedules;
     * pendingIntentAlarm is rebuilt on every initAlarmAlpha call.
     */
    private PendingIntent pendingIntent, pendingIntentAlarm;
    private AlarmManager alarmManager;
    private SharedPreferences sharedPreferences;
    /**
     * Version page address from the server; while it is null, before setInitialInfo runs,
     * getAvailableVersionPro uses its built-in version.
     */
    private String versionLinkAlpha;
    private SharedPreferences.Editor prefEditor;

    /**
     * The order of steps matters: sharedPreferences must be assigned and pendingIntent built
     * before initAlarmAlpha reads and schedules them. The installed version is read before any
     * server result can arrive and be compared against it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        installedVersionAlpha = findViewById(R.id.installed_version);
        availableVersionAlpha = findViewById(R.id.available_version);
        infoTextAlpha = findViewById(R.id.info_text);
        commonButton = findViewById(R.id.checkButton);
        colorChangeLayoutAlpha = findViewById(R.id.color_layout);
        arcProgress = findViewById(R.id.arc_progress);
        successImage = findViewById(R.id.success);
        iconSetting = findViewById(R.id.icon_setting);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        Intent alarmIntent = new Intent(MainActivity.this, AlarmReceiverAlpha.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        sharedPreferences = getSharedPreferences("MyWhatsappPro", MODE_PRIVATE);
        initAlarmAlpha();
        arcProgress.setProgress(0);
        getCurrentVersionAlpha();
        // Must be the same folder handleResult rebuilds when it points the installer at the
        // downloaded file.
        folder = new File(Environment.getExternalStorageDirectory(), "WhatsUpdate Pro");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // An offline start leaves versionLinkAlpha null and packageWastapAlpha at "Server", so a
        // later check shows the built-in version and a download asks to try later.
        if (isNetworkAvailable())
            getInitialInfoPro();
        else
            Toast.makeText(this, getResources().getString(R.string.Internet_Connection), Toast.LENGTH_SHORT).show();
        commonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ButtonType", buttonType + "");
                // Mode 0 rereads the installed version and fetches the published one; the
                // comparison callback then picks the next mode.
                if (buttonType == 0) {
                    new ProAdsRandControl_UWP(MainActivity.this, maxRandom);
                    isStopped = false;
                    DownFileAlpha.isCancelled = false;
                    getCurrentVersionAlpha();
                    getAvailableVersionPro();
                    infoTextAlpha.setText(R.string.info_checking);
                    arcProgress.setProgress(0);

                } else if (buttonType == 1) {
                    // A package name from the server means the update goes through its store
                    // listing rather than a direct download.
                    if (!packageWastapAlpha.equals("Server") && !packageWastapAlpha.equals("") && packageWastapAlpha != "") {
                        Uri uri = Uri.parse("market://details?id=" + packageWastapAlpha);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // To count with Play market backstack, After pressing back button,
                        // to taken back to our application, we need to add following flags to intent.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivityForResult(goToMarket, Request_Code);
                        } catch (ActivityNotFoundException e) {
                            // Runs when no app handles the market: URI, so a direct web download
                            // is opened instead.
                            startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.whatsapp.com/android/current/WhatsApp.apk")), Request_Code);
                        }
                    } else if (packageWastapAlpha.equals("Server")) {
                        // Server info has not arrived yet, so a spinner shows for 4000 ms and the
                        // user is then asked to try later.
                        progressBarAlpha = new ProgressDialog(MainActivity.this);
                        progressBarAlpha.setCancelable(true);
                        progressBarAlpha.setMessage(getString(R.string.connectServer));
                        progressBarAlpha.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressBarAlpha.setProgress(0);
                        progressBarAlpha.setMax(100);
                        progressBarAlpha.show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBarAlpha.cancel();
                                new ProAdsRandControl_UWP(MainActivity.this, maxRandom);
                                Toast.makeText(MainActivity.this, R.string.try_later, Toast.LENGTH_LONG).show();
                            }
                        }, 4000);
                    } else {
                        // An empty package name means a direct download, which starts only after
                        // the storage permission is granted.
                        isStopped = false;
                        DownFileAlpha.isCancelled = false;
                        requestPermissionAlpha();

                    }
                } else {
                    // Mode 2 raises the static DownFileAlpha.isCancelled flag and isStopped, which
                    // handleResult checks before launching the installer. The button returns to
                    // check mode.
                    new ProAdsRandControl_UWP(MainActivity.this, maxRandom);
                    DownFileAlpha.isCancelled = true;
                    isStopped = true;
                    buttonType = 0;
                    commonButton.setText(getResources().getString(R.string.common_button_check));
                    infoTextAlpha.setText("Download is cancelled!");
                }
            }
        });
        iconSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to Settings activity
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                // Uses the shared Request_Code so onActivityResult cancels or reschedules the
                // alarm from the settings result.
                startActivityForResult(intent, Request_Code);
            }
        });
    }

    /**
     * A linear scan over all installed packages; the first package named com.whatsapp supplies the
     * versionName shown. The field is never reset, so on a repeated call a failed lookup keeps the
     * earlier value, and only a first failure falls back to "1.0.0".
     */
    private void getCurrentVersionAlpha() {
        pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("com.whatsapp")) {
                installedVersionNumberAlpha = packageInfo.versionName;
                installedVersionAlpha.setText(installedVersionNumberAlpha);
                break;
            }
        }
        // Wenn aus irgendwelchen Gründen , die Whatsapp Version nicht kann
        // aktuell in Telefonhandy
        // überprüft werden, wird auf Standard die Version "1.0.0" gesetzt
        if (installedVersionNumberAlpha == null) {
            installedVersionNumberAlpha = "1.0.0";
        }
    }

    /**
     * Shows the published version, then switches the screen between the update-available state
     * (mode 1, arc shown) and the up-to-date state (mode 0, success image shown). A null version
     * on either side leaves colours, text and mode unchanged. For example, "2.19.118" against the
     * fallback "1.0.0" goes through VersionNumbers.isNewer, and a true result enables download
     * mode.
     */
    public void compareVersionNumbersAlpha(String availableVersionNumber) {
        availableVersionAlpha.setText(availableVersionNumber);
        if (availableVersionNumber != null && !availableVersionNumber.equals(null) &&
                installedVersionNumberAlpha != null && !installedVersionNumberAlpha.equals(null)) {
            if (VersionNumbers.isNewer(availableVersionNumber, installedVersionNumberAlpha)) {
                colorChangeLayoutAlpha.setBackgroundColor(Color.parseColor("#FFF90112"));
                infoTextAlpha.setText(R.string.info_text_new_version);
                commonButton.setText(R.string.common_button_download);
                successImage.setVisibility(View.INVISIBLE);
                arcProgress.setVisibility(View.VISIBLE);
                buttonType = 1;
            } else {
                colorChangeLayoutAlpha.setBackgroundColor(Color.parseColor("#25d366"));
                infoTextAlpha.setText(R.string.info_text_latest_version);
                commonButton.setText(R.string.common_button_check);
                successImage.setVisibility(View.VISIBLE);
                arcProgress.setVisibility(View.INVISIBLE);
                buttonType = 0;
            }
        }
    }

    /**
     * Runs getInitialInfoAlpha asynchronously against url_root; its handleResult callback passes
     * the five values on to setInitialInfo.
     */
    private void getInitialInfoPro() {
        new getInitialInfoAlpha(this, url_root) {
            @Override
            public void handleResult(String versionLinkPro, String downloadLinkPro, String downloadFileNamePro, int maxRandom, String packageWastapPro) {
                setInitialInfo(versionLinkPro, downloadLinkPro, downloadFileNamePro, maxRandom, packageWastapPro);
            }
        }.execute();
    }

    /**
     * Stores the server settings and persists the version link under PreferenceKeys.VersionLink.
     * It then fetches the published version at once, so the screen updates without a click. The
     * parameter maxRandom shadows the field, hence the this. prefix.
     */
    private void setInitialInfo(String versionLinkPro, String downloadLinkPro, String downloadFileNamePro, int maxRandom, String packageWastapPro) {
        downloadLinkAlpha = downloadLinkPro;
        downloadFileNameAlpha = downloadFileNamePro;
        this.maxRandom = maxRandom;
        this.versionLinkAlpha = versionLinkPro;
        this.packageWastapAlpha = packageWastapPro;
        prefEditor = sharedPreferences.edit();
        prefEditor.putString(PreferenceKeys.VersionLink, versionLinkPro);
        prefEditor.apply();
        getAvailableVersionPro();
    }

    /**
     * Fetches only when the link starts with "http". Otherwise, for example while it is still null
     * or when it is empty, the literal "2.19.118" is compared instead.
     */
    private void getAvailableVersionPro() {
        if (versionLinkAlpha != null && versionLinkAlpha.startsWith("http")) {
            new getVersionfromWebSeiteAlpha(this, versionLinkAlpha) {
                @Override
                public void handleResult(String versionNumber) {
                    availableVersionNumberAlpha = versionNumber;
                    compareVersionNumbersAlpha(versionNumber);
                }
            }.execute();
        } else {
            availableVersionAlpha.setText("2.19.118");
            compareVersionNumbersAlpha("2.19.118");
        }
    }

    /**
     * Starts DownFileAlpha for the server's link and file name. Its progress callback feeds the
     * arc and switches the button to cancel mode on the first update. Its completion callback
     * opens the saved archive in the package installer unless isStopped was set.
     */
    private void downloadFileAndInstall() {
        Log.d("Check", "Scachat1");
        infoTextAlpha.setText(R.string.info_text_downloading);
        new DownFileAlpha(MainActivity.this, downloadLinkAlpha, downloadFileNameAlpha) {
            @Override
            public void publishProgressPro(String result) {
                // Progress arrives as a decimal string; Integer.valueOf throws on anything that is
                // not an integer.
                arcProgress.setProgress(Integer.valueOf(result));
                if (buttonType != 2) {
                    buttonType = 2;
                    commonButton.setText(R.string.common_button_cancel);
                }
            }

            @Override
            public void handleResult() {
                if (!isStopped) {
                    Log.d("Check", "Scachat4");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The path must match the folder created in onCreate and the file name
                        // DownFileAlpha was given.
                        Uri apkURI = FileProvider.getUriForFile(MainActivity.this, "alpha.upwapp.updateforwhatsalpha.file.provider",
                                new File(Environment.getExternalStorageDirectory()
                                        + "/WhatsUpdate Pro/" + downloadFileNameAlpha));
                        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                    } else {
                        Log.d("pdfVersion", String.valueOf(Build.VERSION.SDK_INT));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/WhatsUpdate Pro/" + downloadFileNameAlpha)), "application/vnd.android.package-archive");
                    }
                    startActivity(intent);
                    buttonType = 0;
                    commonButton.setText(getResources().getString(R.string.common_button_check));
                }
            }
        }.execute();

    }

    /**
     * On Android M and later the download waits for onRequestPermissionsResult; older versions
     * grant the permission at install time, so the download starts at once.
     */
    private void requestPermissionAlpha() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
        } else {
            storageGrant = true;
            downloadFileAndInstall();
        }
    }

    /**
     * Downloads only for this request code when the first permission is granted. A denial shows
     * nothing and leaves the button in download mode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_WRITE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            storageGrant = true;
            downloadFileAndInstall();
        } else {
            storageGrant = false;
        }
    }

    /**
     * Schedules an inexact repeating RTC_WAKEUP alarm with the stored interval, or INTERVAL_DAY
     * when the stored value is 0 or absent. The calendar keeps today's date, so after 1:12 the
     * first trigger time is already past. It runs at startup and again whenever the settings
     * screen returns with auto check on.
     */
    public void initAlarmAlpha() {
        long interval = AlarmManager.INTERVAL_DAY;
        if (sharedPreferences.getLong(PreferenceKeys.IntervalMillis, 0) != 0)
            interval = sharedPreferences.getLong(PreferenceKeys.IntervalMillis, 0);
        // Set the alarm to start at approximately 1:12 a.m.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 12);
        calendar.set(Calendar.SECOND, 0);
        // Intent to invoke Alarm Receiver class when the alarm goes off
        Intent intent = new Intent(this, AlarmReceiverAlpha.class);
        pendingIntentAlarm = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Get the AlarmManager service
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // interval is one day unless another one was chosen in the settings; none when auto check is off
        if (sharedPreferences.getBoolean(PreferenceKeys.AutoCheck, true))
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    /**
     * A RESULT_OK with AutoCheck false cancels pendingIntentAlarm; any other RESULT_OK
     * reschedules, which also picks up an interval changed in settings. data must be non-null on
     * RESULT_OK; SettingActivity sets a result intent in onCreate to provide it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Request_Code) {
            // Make sure the request was successful
            Log.d(TAG, "Setting");
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "AutoCheck: " + data.getBooleanExtra(PreferenceKeys.AutoCheck, true));
                if (!data.getBooleanExtra(PreferenceKeys.AutoCheck, true))
                    alarmManager.cancel(pendingIntentAlarm);
                else
                    initAlarmAlpha();
            }
        }
    }

    /**
     * No active network, or one that is not yet connected, counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Constructs ProAdsRandControl_UWP before asking for confirmation; "Yes" ends the whole
     * process with status 1 rather than only finishing this activity.
     */
    @Override
    public void onBackPressed() {
        new ProAdsRandControl_UWP(MainActivity.this, maxRandom);
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to exit?")
                .setCancelable(true)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                System.exit(1);
                            }
                        })
                .setNegativeButton("No", null)
                .show();
    }

}
