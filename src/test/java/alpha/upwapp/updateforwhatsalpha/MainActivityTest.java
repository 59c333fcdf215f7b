/*
 * Robolectric tests of MainActivity against the local server: each test points the version root at
 * a server folder, installs a fake com.whatsapp with a chosen version and builds the activity,
 * which reads version.html and shows whether the install is behind. The folder also decides where
 * Download leads: Store opens the market page, Server shows a connecting dialog, UpWappAlpha and
 * NoFile ask for storage permission and then download update.apk. Further tests cover the
 * repeating alarm, its notification, the settings result and the exit dialog.
 */
package alpha.upwapp.updateforwhatsalpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.upwapp.updateforwhatsalpha.utils_alpha.PreferenceKeys;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStubServer {

    private static final String ROOT = "http://127.0.0.1:8765/";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // the own ads drawn by chance are turned off on this server, so no ad screen interferes
        System.setProperty("upwapp.ads_url_root", ROOT + "NoAds/");
    }

    @After
    public void tearDown() {
        // Both roots are JVM-wide and shared with the other test classes, so each is put back to
        // the default server folders after every test.
        System.setProperty("upwapp.url_root", ROOT + "UpWappAlpha/");
        System.setProperty("upwapp.ads_url_root", ROOT + "UpWappAlpha/MyAds/");
    }

    /**
     * Every folder passed here must serve a version page naming 2.19.118, or the wait ends in a
     * failure after 10 s.
     */
    private void start(String serverFolder, String installedVersion) throws Exception {
        System.setProperty("upwapp.url_root", ROOT + serverFolder + "/");
        install("com.whatsapp", installedVersion);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> text(R.id.available_version).equals("2.19.118"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background() {
        // Reads the layout's background colour, the value the tests use to tell the outdated state
        // from the current one.
        return ((ColorDrawable) activity.findViewById(R.id.color_layout).getBackground()).getColor();
    }

    private void clickButton() {
        activity.findViewById(R.id.checkButton).performClick();
    }

    @Test
    public void startShowsNewVersionAndSavesTheVersionLink() throws Exception {
        start("UpWappAlpha", "2.19.100");
        assertEquals("2.19.100", text(R.id.installed_version));
        // Colour shown while the install is behind.
        assertEquals(0xFFF90112, background());
        assertEquals(activity.getString(R.string.info_text_new_version), text(R.id.info_text));
        assertEquals(activity.getString(R.string.common_button_download), text(R.id.checkButton));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.success).getVisibility());
        // The link saved is the full URL of the page read, built from the url_root set in start.
        assertEquals(ROOT + "UpWappAlpha/version.html", activity.getSharedPreferences("MyWhatsappPro", Context.MODE_PRIVATE)
                .getString(PreferenceKeys.VersionLink, null));
    }

    @Test
    public void startWithLatestVersionShowsSuccess() throws Exception {
        start("UpWappAlpha", "2.19.118");
        // Equal versions count as current.
        assertEquals(0xFF25D366, background());
        assertEquals(activity.getString(R.string.info_text_latest_version), text(R.id.info_text));
        assertEquals(activity.getString(R.string.common_button_check), text(R.id.checkButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.success).getVisibility());
    }

    @Test
    public void startWithoutNetworkShowsToastAndAsksNothing() throws Exception {
        // A null active network is what makes the activity treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        install("com.whatsapp", "2.19.100");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // There is nothing to wait for, so the clock just runs a second for the toast to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.Internet_Connection), ShadowToast.getTextOfLatestToast());
        assertEquals("2.19.100", text(R.id.installed_version));
        // requests is empty since the per-test clear, so no page was asked for.
        assertTrue(requests.isEmpty());
        // without the server's info the check falls back to its own version; a download then asks to try later
        clickButton();
        assertEquals(activity.getString(R.string.common_button_download), text(R.id.checkButton));
        // The second click is the download, which in this state opens a dialog.
        clickButton();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void versionsCompareByPartsAndTheirDigits() throws Exception {
        // 20 beats 19 in the second part, so 2.20.1 is current against 2.19.118.
        start("UpWappAlpha", "2.20.1");
        assertEquals(activity.getString(R.string.info_text_latest_version), text(R.id.info_text));
        // A second activity is built; 9 loses to 19 and the trailing beta is ignored, so this one
        // is behind.
        start("UpWappAlpha", "2.9.118 beta");
        assertEquals(activity.getString(R.string.info_text_new_version), text(R.id.info_text));
    }

    @Test
    public void unreadableVersionPageGivesNoVerdict() throws Exception {
        // start() is not used here, because its wait for 2.19.118 would never end when the page
        // gives no version.
        System.setProperty("upwapp.url_root", ROOT + "NoVersion/");
        install("com.whatsapp", "2.19.118");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> requestsFor("NoVersion/version.html") == 1);
        // The page has been read once; idling on lets its result arrive, and the view must still
        // say checking with no success mark.
        idleBriefly();
        assertEquals(activity.getString(R.string.info_checking), text(R.id.info_text));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.success).getVisibility());
    }

    @Test
    public void checkReadsTheVersionPageAgain() throws Exception {
        start("UpWappAlpha", "2.19.118");
        // The install changes after start, so the check must re-read both the installed package
        // and the page.
        install("com.whatsapp", "2.19.100");
        clickButton();
        // The checking text is set within the click, before the new lookup answers.
        assertEquals(activity.getString(R.string.info_checking), text(R.id.info_text));
        idleUntil(() -> text(R.id.checkButton).equals(activity.getString(R.string.common_button_download)));
        assertEquals("2.19.100", text(R.id.installed_version));
        // One lookup from start, one from the click.
        assertEquals(2, requestsFor("version.html"));
    }

    @Test
    public void downloadOpensTheStorePageElseTheBrowserLink() throws Exception {
        start("Store", "2.19.100");
        clickButton();
        // Without checkActivities Robolectric records any start, so the market intent counts as
        // opened.
        assertEquals("market://details?id=com.whatsapp", shadowOf(activity).getNextStartedActivity().getDataString());

        // From here an intent that no activity resolves fails, so the market link cannot open and
        // the activity falls back to the browser link, which alone is given a resolver.
        shadowOf(app).checkActivities(true);
        String browserLink = "http://www.whatsapp.com/android/current/WhatsApp.apk";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browserLink)), browser);
        clickButton();
        assertEquals(browserLink, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadFromServerConnectsThenAsksToTryLater() throws Exception {
        start("Server", "2.19.100");
        clickButton();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // Moving the clock 4 s lets the delayed dismissal of the connecting dialog and the toast
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(connecting.isShowing());
        assertEquals(activity.getString(R.string.try_later), ShadowToast.getTextOfLatestToast());
    }

    private void clickDownloadAndAnswerPermission(String serverFolder, int answer) throws Exception {
        start(serverFolder, "2.19.100");
        clickButton();
        // Robolectric records the permission request as a started activity with this action.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // The answer is handed straight to the callback, as the system dialog would; the file
        // download only starts after this.
        activity.onRequestPermissionsResult(434, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{answer});
    }

    private File downloaded() {
        // Where a direct download writes the APK, under the emulated external storage.
        return new File(Environment.getExternalStorageDirectory(), "WhatsUpdate Pro/update.apk");
    }

    @Test
    public void directDownloadSavesTheFileAndStartsTheInstaller() throws Exception {
        clickDownloadAndAnswerPermission("UpWappAlpha", PackageManager.PERMISSION_GRANTED);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's file provider, not the file path.
        assertEquals("content://alpha.upwapp.updateforwhatsalpha.file.provider/downloads/update.apk", installer.getDataString());
        // Byte for byte equal to the served file, so the whole body was written.
        assertArrayEquals(Files.readAllBytes(FILES.resolve("UpWappAlpha/update.apk")), Files.readAllBytes(downloaded().toPath()));
        assertEquals(100, ((ArcProgress) activity.findViewById(R.id.arc_progress)).getProgress());
        assertEquals(activity.getString(R.string.common_button_check), text(R.id.checkButton));
    }

    @Test
    public void failedDownloadSaysSoAndStartsNoInstaller() throws Exception {
        clickDownloadAndAnswerPermission("NoFile", PackageManager.PERMISSION_GRANTED);
        // NoFile serves no update.apk, so the server answers 404.
        idleUntil(() -> "Download failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deniedStorageDownloadsNothing() throws Exception {
        clickDownloadAndAnswerPermission("UpWappAlpha", PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(downloaded().exists());
        // Neither the file nor a request for it exists: a refusal stops before the transfer.
        assertFalse(requests.contains("/UpWappAlpha/update.apk"));
    }

    @Test
    public void cancelStopsTheDownloadWithoutInstaller() throws Exception {
        clickDownloadAndAnswerPermission("UpWappAlpha", PackageManager.PERMISSION_GRANTED);
        String cancel = activity.getString(R.string.common_button_cancel);
        long deadline = System.currentTimeMillis() + 10000;
        // Runs the looper one task at a time instead of idleUntil, whose 20 ms steps could let the
        // whole download finish before the button ever reads Cancel; when idle it sleeps so the
        // transfer thread moves on.
        while (!text(R.id.checkButton).equals(cancel) && System.currentTimeMillis() < deadline) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        clickButton();
        // Both labels change within the click itself.
        assertEquals("Download is cancelled!", text(R.id.info_text));
        assertEquals(activity.getString(R.string.common_button_check), text(R.id.checkButton));
        // Waiting for written bytes and then idling gives a finished transfer every chance to post
        // the installer, which the cancel must have stopped.
        idleUntil(() -> downloaded().length() > 0);
        idleBriefly();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsResultCancelsOrSetsTheAlarm() throws Exception {
        start("UpWappAlpha", "2.19.118");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // With nothing saved, starting the activity schedules a repeating alarm of one day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        activity.findViewById(R.id.icon_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        // The result is matched to the settings start; AutoCheck false cancels the alarm.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra(PreferenceKeys.AutoCheck, false));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        SharedPreferences prefs = activity.getSharedPreferences("MyWhatsappPro", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PreferenceKeys.AutoCheck, false).apply();
        // A fresh activity reads AutoCheck from the preferences and schedules nothing when it is
        // off.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        prefs.edit().putBoolean(PreferenceKeys.AutoCheck, true).putLong(PreferenceKeys.IntervalMillis, AlarmManager.INTERVAL_HALF_DAY).apply();
        // The interval comes from the saved IntervalMillis, not from the result, so it is stored
        // before the result is delivered.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra(PreferenceKeys.AutoCheck, true));
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void backAsksBeforeExitAndNoStays() throws Exception {
        start("UpWappAlpha", "2.19.118");
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("Are you sure you want to exit?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's dismissal run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        // No on the exit question closes only the dialog.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void alarmNotifiesOnlyOfANewerVersion() throws Exception {
        start("UpWappAlpha", "2.19.118");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing delivers the alarm's pending intent, which re-reads the version page in the
        // background.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // One request from start plus one per fired alarm.
        idleUntil(() -> requestsFor("version.html") == 2);
        idleBriefly();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // An install newer than the served 2.19.118 still brings no notification.
        install("com.whatsapp", "2.20.1");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idleUntil(() -> requestsFor("version.html") == 3);
        idleBriefly();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        install("com.whatsapp", "2.19.100");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Only an install behind the page, 2.19.100, brings a notification that reopens
        // MainActivity.
        idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Update Available", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
