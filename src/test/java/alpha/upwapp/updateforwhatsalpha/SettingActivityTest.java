/*
 * Robolectric tests of SettingActivity on its own: rows and a switch toggle auto-check, a dialog
 * picks the check interval, and other rows open the about dialog and the privacy page. Choices
 * land in the MyWhatsappPro preferences, and the auto-check choice is also handed back as the
 * activity's result, which MainActivity reads when settings close.
 */
package alpha.upwapp.updateforwhatsalpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.upwapp.updateforwhatsalpha.utils_alpha.PreferenceKeys;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * JUnit makes a new test instance per test, so each test drives its own freshly built
     * activity.
     */
    private final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences("MyWhatsappPro", Context.MODE_PRIVATE);

    private void assertAutoCheck(boolean on, SwitchCompat autoCheck) {
        assertEquals(on, autoCheck.isChecked());
        // The default is the opposite of the expected value, so a missing preference or extra
        // fails instead of passing.
        assertEquals(on, prefs.getBoolean(PreferenceKeys.AutoCheck, !on));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(on, shadowOf(activity).getResultIntent().getBooleanExtra(PreferenceKeys.AutoCheck, !on));
    }

    @Test
    public void rowAndSwitchEachToggleAutoCheck() {
        SwitchCompat autoCheck = activity.findViewById(R.id.check_updates);
        // Auto-check starts on with nothing saved.
        assertTrue(autoCheck.isChecked());
        // Tapping the whole row toggles the switch just as tapping the switch itself does.
        activity.findViewById(R.id.relativeView2).performClick();
        assertAutoCheck(false, autoCheck);
        autoCheck.performClick();
        assertAutoCheck(true, autoCheck);
    }

    private Dialog openIntervalDialog() {
        activity.findViewById(R.id.relativeView3).performClick();
        // The latest dialog is the one this click opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void intervalIsSavedOnOkOnlyAndShownAgain() {
        Dialog dialog = openIntervalDialog();
        dialog.findViewById(R.id.radioOnceWeek).performClick();
        // Cancel drops the choice made in the dialog.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(prefs.contains(PreferenceKeys.IntervalMillis));

        dialog = openIntervalDialog();
        dialog.findViewById(R.id.radio12hours).performClick();
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, prefs.getLong(PreferenceKeys.IntervalMillis, 0));
        // Besides the interval, the label of the chosen button is stored, and the dialog uses it
        // to check that button again.
        assertEquals(activity.getString(R.string.once_12_hours), prefs.getString(PreferenceKeys.RadioGroupStateMain, null));

        assertTrue(((RadioButton) openIntervalDialog().findViewById(R.id.radio12hours)).isChecked());
    }

    @Test
    public void aboutClosesOnOkPrivacyOpensBrowserAndUpCloses() {
        activity.findViewById(R.id.relativeView4).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.ok).performClick();
        assertFalse(about.isShowing());

        activity.findViewById(R.id.relativeView5).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The privacy page is opened as a plain view intent with a fixed link.
        assertEquals("http://203.0.113.10/UpWappPro/PrivacyPolicy/Privacy%20Policy.htm", browser.getDataString());

        assertFalse(activity.isFinishing());
        // The home button in the action bar finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
