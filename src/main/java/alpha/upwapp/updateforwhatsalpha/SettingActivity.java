/*
 * Settings screen for the periodic check: an auto-check switch, a check-interval dialog, an about
 * dialog and a privacy policy link. Choices are written to the same "MyWhatsappPro" preferences
 * MainActivity reads. The activity always returns RESULT_OK with the current AutoCheck flag, so
 * MainActivity's onActivityResult cancels or reschedules its alarm. The interval is not part of
 * the result; MainActivity rereads it from preferences when it reschedules.
 */
package alpha.upwapp.updateforwhatsalpha;

import alpha.upwapp.updateforwhatsalpha.utils_alpha.PreferenceKeys;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingActivity extends AppCompatActivity {

    private RelativeLayout checkUpdateLayout, checkIntervalLayout, aboutLayout, privacyLayout;
    private SwitchCompat checkUpdateSwitch;
    private SharedPreferences sharedPreferences;
    /**
     * Mirrors the stored AutoCheck flag and is copied into every result intent.
     */
    private boolean switchCompateState;
    private static final String TAG = "SettingActivity";

    /**
     * The row and the switch both go through changeSwitchState, so either one toggles the same
     * stored state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        checkUpdateLayout = findViewById(R.id.relativeView2);
        checkIntervalLayout = findViewById(R.id.relativeView3);
        aboutLayout = findViewById(R.id.relativeView4);
        privacyLayout = findViewById(R.id.relativeView5);
        checkUpdateSwitch = findViewById(R.id.check_updates);
        sharedPreferences = getSharedPreferences("MyWhatsappPro", MODE_PRIVATE);
        switchCompateState = sharedPreferences.getBoolean(PreferenceKeys.AutoCheck, true);
        checkUpdateSwitch.setChecked(switchCompateState);
        checkUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSwitchState();
            }
        });
        checkUpdateSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the switch has flipped itself before this listener: undo it, changeSwitchState() flips it
                checkUpdateSwitch.toggle();
                changeSwitchState();

            }
        });
        checkIntervalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeIntervalDialog();
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // About Dialog
                showAboutDialog();
            }
        });
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://203.0.113.10/UpWappPro/PrivacyPolicy/Privacy%20Policy.htm"));
                startActivity(intent);
            }
        });
        // Sets a result at once, so leaving without any change still hands MainActivity a non-null
        // intent carrying the current flag.
        Intent intent = new Intent();
        intent.putExtra(PreferenceKeys.AutoCheck, switchCompateState);
        setResult(Activity.RESULT_OK, intent);

    }

    /**
     * Every expression reads isChecked() before setChecked runs, so the field, the preference and
     * the switch all take the negated value. For example, a checked switch gives state false,
     * stores false and is set unchecked.
     */
    private void changeSwitchState() {
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        switchCompateState = !checkUpdateSwitch.isChecked();
        prefEditor.putBoolean(PreferenceKeys.AutoCheck, !checkUpdateSwitch.isChecked());
        prefEditor.apply();
        checkUpdateSwitch.setChecked(!checkUpdateSwitch.isChecked());
        // Mark if the AutoCheck is Switch ON or OFF and check again in onActivityResult inside MainActivity
        Intent intent = new Intent();
        intent.putExtra(PreferenceKeys.AutoCheck, switchCompateState);
        setResult(Activity.RESULT_OK, intent);
    }


    /**
     * Preselects the radio button matching the stored tag. Each selection is staged in one editor
     * that is applied only on OK, so Cancel or dismissing the dialog leaves preferences unchanged.
     */
    public void showTimeIntervalDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.check_interval_dialog);
        final SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        final RadioGroup radioButtonGroup = dialog.findViewById(R.id.alertRadioGroup);
        TextView cancel = dialog.findViewById(R.id.cancel);
        TextView ok = dialog.findViewById(R.id.ok);
        if (sharedPreferences.getString(PreferenceKeys.RadioGroupStateMain, null) != null) {
            AppCompatRadioButton radioButton;
            String radioTag = sharedPreferences.getString(PreferenceKeys.RadioGroupStateMain, null);
            Log.d(TAG, "RadioGroupID:  " + radioTag);
            // The stored value is the radio button's tag, matched against string resources; any
            // tag that matches neither selects the weekly button.
            if (radioTag.equals(getString(R.string.once_12_hours)))
                radioButton = dialog.findViewById(R.id.radio12hours);
            else if (radioTag.equals(getString(R.string.once_a_day)))
                radioButton = dialog.findViewById(R.id.radioOnceDay);
            else
                radioButton = dialog.findViewById(R.id.radioOnceWeek);
            radioButton.setChecked(true);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefEditor.apply();
                dialog.dismiss();
            }
        });
        radioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fallback for any id other than the 12-hour and daily buttons; it equals seven
                // INTERVAL_DAY periods.
                long durationRepeat = 604800000;
                if (checkedId == R.id.radio12hours)
                    durationRepeat = AlarmManager.INTERVAL_HALF_DAY;
                else if (checkedId == R.id.radioOnceDay)
                    durationRepeat = AlarmManager.INTERVAL_DAY;
                // Every radio button needs a tag in the layout, or getTag().toString() throws.
                AppCompatRadioButton radioButton = dialog.findViewById(checkedId);
                Log.d(TAG, radioButton.getTag().toString());
                prefEditor.putString(PreferenceKeys.RadioGroupStateMain, radioButton.getTag().toString());
                prefEditor.putLong(PreferenceKeys.IntervalMillis, durationRepeat);


            }
        });


        dialog.show();
    }

    public void showAboutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.about_dialog);
        TextView ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        int id = item.getItemId();

        // finish() returns the most recently set result, so MainActivity still receives the
        // AutoCheck flag.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
