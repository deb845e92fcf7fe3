/*
 * Shows the battery's level, status, health, temperature, voltage, technology and an estimated
 * time left in a scrollable page. onCreateView inflates the layout, caches the seven text views
 * and gives them a monospaced font loaded from the app's assets. The system battery-changed
 * broadcast fills the views in through infoReceiver. The receiver is registered in onResume and
 * removed in onPause, so updates arrive only while the fragment is in the foreground, after its
 * views have been created.
 */
package qv.zoontime.controlsys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 电池信息片段.
 */
public class BatteryInfoFragment extends Fragment {
    /**
     * The receiver writes to these views directly, so they must be assigned in onCreateView before
     * onResume registers it.
     */
    private TextView levelText;
    private TextView statusText;
    private TextView healthText;
    private TextView tempText;
    private TextView voltText;
    private TextView technologyText;
    private TextView timeLeftText;

    /**
     * Loaded again on each view creation and shared by all seven labels.
     */
    private Typeface tFace;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no container the fragment has nowhere to show a view, so nothing is inflated and
        // the view fields keep their earlier values.
        if (container == null)
            return null;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ScrollView layout = (ScrollView)inflater
                .inflate(R.layout.battery_info, container, false);

        tFace = Typeface.createFromAsset(
                this.getActivity().getAssets(), "fonts/Consolas.ttf");

        levelText = (TextView)layout.findViewById(R.id.text_batt_level);
        statusText = (TextView)layout.findViewById(R.id.text_batt_status);
        healthText = (TextView)layout.findViewById(R.id.text_batt_health);
        tempText = (TextView)layout.findViewById(R.id.text_batt_temp);
        voltText = (TextView)layout.findViewById(R.id.text_batt_volt);
        technologyText = (TextView)layout.findViewById(R.id.text_batt_technology);
        timeLeftText = (TextView)layout.findViewById(R.id.text_batt_timeleft);

        levelText.setTypeface(tFace);
        statusText.setTypeface(tFace);
        healthText.setTypeface(tFace);
        tempText.setTypeface(tFace);
        voltText.setTypeface(tFace);
        technologyText.setTypeface(tFace);
        timeLeftText.setTypeface(tFace);

        return layout;
    }

    /**
     * Turns each battery-changed intent into label text. Any extra that is missing reads as 0, and
     * the labels show that 0.
     */
    private BroadcastReceiver infoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The temperature extra is in tenths of a degree Celsius and the voltage in
            // millivolts, so 305 is shown as 30.5 and 4123 as 4.123.
            float temp = (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10f;
            // Shown directly as a percentage, without dividing by EXTRA_SCALE.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            float voltage = (intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)) / 1000f;

            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            // getStringExtra returns null when the extra is absent, and the string concatenation
            // below then prints the word null.
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            // Rough estimate: a full battery is assumed to last 2880 minutes
            int timeLeft = level * 2880 / 100;
            // Integer division truncates. For example, level 33 gives 33 * 2880 / 100 = 950
            // minutes, which is shown as 15 hours and 50 minutes.
            int timeLeftH = timeLeft / 60;
            int timeLeftM = timeLeft % 60;

            levelText.setText("\u7535\u91cf: " + level + " %");
            tempText.setText("\u6e29\u5ea6: " + temp + "°C");
            voltText.setText("\u7535\u538b: " + voltage + " V");
            technologyText.setText("\u6280\u672f: " + technology);
            timeLeftText.setText("\u53ef\u7528\u65f6\u95f4: " + timeLeftH + "\u65f6 " + timeLeftM + "\u5206");

            // A status that matches none of these five constants leaves the label with its
            // previous text.
            if(status == BatteryManager.BATTERY_STATUS_CHARGING)
                statusText.setText("\u72b6\u6001: \u5145\u7535\u4e2d");
            else if(status == BatteryManager.BATTERY_STATUS_DISCHARGING)
                statusText.setText("\u72b6\u6001: \u8017\u7535\u4e2d");
            else if(status == BatteryManager.BATTERY_STATUS_FULL)
                statusText.setText("\u72b6\u6001: \u5df2\u5145\u6ee1");
            else if(status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                statusText.setText("\u72b6\u6001: \u672a\u5145\u7535");
            else if(status == BatteryManager.BATTERY_STATUS_UNKNOWN)
                statusText.setText("\u72b6\u6001: \u672a\u77e5");

            // As with status, a health code outside these seven constants leaves the previous text
            // in place.
            if(health == BatteryManager.BATTERY_HEALTH_COLD)
                healthText.setText("\u5065\u5eb7: \u51b0\u51b7");
            else if(health == BatteryManager.BATTERY_HEALTH_DEAD)
                healthText.setText("\u5065\u5eb7: \u7528\u5c3d");
            else if(health == BatteryManager.BATTERY_HEALTH_GOOD)
                healthText.setText("\u5065\u5eb7: \u826f\u597d");
            else if(health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
                healthText.setText("\u5065\u5eb7: \u8fc7\u538b");
            else if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT)
                healthText.setText("\u5065\u5eb7: \u8fc7\u70ed");
            else if(health == BatteryManager.BATTERY_HEALTH_UNKNOWN)
                healthText.setText("\u5065\u5eb7: \u672a\u77e5");
            else if(health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)
                healthText.setText("\u5065\u5eb7: \u672a\u77e5\u9519\u8bef");
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Battery-changed is a sticky broadcast, so the receiver gets the current state right
        // after registering instead of waiting for the next change.
        this.getActivity().registerReceiver(this.infoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must pair exactly with the registration in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        this.getActivity().unregisterReceiver(this.infoReceiver);
    }
}
