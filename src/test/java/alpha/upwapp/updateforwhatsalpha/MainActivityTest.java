package alpha.upwapp.updateforwhatsalpha;

import static alpha.upwapp.updateforwhatsalpha.StubServer.idleUntil;
import static alpha.upwapp.updateforwhatsalpha.StubServer.requests;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.upwapp.updateforwhatsalpha.utils_alpha.PreferenceKeys;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ROOT = "http://127.0.0.1:8765/";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        requests.clear();
        // the own ads drawn by chance are turned off on this server, so no ad screen interferes
        System.setProperty("upwapp.ads_url_root", ROOT + "NoAds/");
    }

    @After
    public void tearDown() {
        System.setProperty("upwapp.url_root", ROOT + "UpWappAlpha/");
        System.setProperty("upwapp.ads_url_root", ROOT + "UpWappAlpha/MyAds/");
    }

    private void installMessenger(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void start(String serverFolder, String installedVersion) throws Exception {
        System.setProperty("upwapp.url_root", ROOT + serverFolder + "/");
        installMessenger(installedVersion);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> text(R.id.available_version).equals("2.19.118"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.color_layout).getBackground()).getColor();
    }

    private void clickButton() {
        activity.findViewById(R.id.checkButton).performClick();
    }

    @Test
    public void startShowsNewVersionAndSavesTheVersionLink() throws Exception {
        start("UpWappAlpha", "2.19.100");
        assertEquals("2.19.100", text(R.id.installed_version));
        assertEquals(0xFFF90112, background());
        assertEquals(activity.getString(R.string.info_text_new_version), text(R.id.info_text));
        assertEquals(activity.getString(R.string.common_button_download), text(R.id.checkButton));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.success).getVisibility());
        assertEquals(ROOT + "UpWappAlpha/version.html", activity.getSharedPreferences("MyWhatsappPro", Context.MODE_PRIVATE)
                .getString(PreferenceKeys.VersionLink, null));
    }

    @Test
    public void startWithLatestVersionShowsSuccess() throws Exception {
        start("UpWappAlpha", "2.19.118");
        assertEquals(0xFF25D366, background());
        assertEquals(activity.getString(R.string.info_text_latest_version), text(R.id.info_text));
        assertEquals(activity.getString(R.string.common_button_check), text(R.id.checkButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.success).getVisibility());
    }

    @Test
    public void startWithoutNetworkShowsToastAndAsksNothing() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        installMessenger("2.19.100");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.Internet_Connection), ShadowToast.getTextOfLatestToast());
        assertEquals("2.19.100", text(R.id.installed_version));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void checkReadsTheVersionPageAgain() throws Exception {
        start("UpWappAlpha", "2.19.118");
        installMessenger("2.19.100");
        clickButton();
        assertEquals(activity.getString(R.string.info_checking), text(R.id.info_text));
        idleUntil(() -> text(R.id.checkButton).equals(activity.getString(R.string.common_button_download)));
        assertEquals("2.19.100", text(R.id.installed_version));
        assertEquals(2, requests.stream().filter(p -> p.endsWith("version.html")).count());
    }
}
