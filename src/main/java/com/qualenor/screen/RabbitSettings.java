/*
 * Edits the card settings kept in the default shared preferences. onCreate fills four text fields
 * from the stored customer id, mobile number, battery level and breakpoint. The save button writes
 * all four back and closes the screen, while Up closes it without saving.
 */
package com.qualenor.screen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.brirotec.mpay.R;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.GlobalNotificationActivity;

public class RabbitSettings extends GlobalNotificationActivity implements View.OnClickListener {

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager.getInstance().applySavedLanguage(this);
        setContentView(R.layout.activity_rabbit_settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // These are used only when no customer id or mobile number has been stored yet. The
        // breakpoint defaults to empty text and the battery level to 10.
        final String defaultCustomerId = "200000000011420";
        final String defaultMobileNo = "0800000000";

        final String customerId = preferences.getString("com.qualenor.pref_customer_id", defaultCustomerId);
        final String mobileNo = preferences.getString("com.qualenor.pref_mobile_number", defaultMobileNo);
        final String breakPoint = preferences.getString("com.qualenor.pref_breakpoint", "");
        int batteryLevel = preferences.getInt("com.qualenor.pref_battery_level", 10);

        ((EditText) findViewById(R.id.edit_customer_id)).setText(customerId);
        ((EditText) findViewById(R.id.edit_mobile_no)).setText(mobileNo);
        ((EditText) findViewById(R.id.edit_battery_level)).setText(String.valueOf(batteryLevel));
        ((EditText) findViewById(R.id.edit_break_point)).setText(breakPoint);

        findViewById(R.id.button_save).setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    /**
     * Reads the fields at save time, so whatever is on screen is what gets written.
     * Integer.parseInt throws NumberFormatException for empty or non-numeric battery text such as
     * "ten". In that case commit is never reached and none of the four values is stored.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.qualenor.pref_customer_id", ((EditText) findViewById(R.id.edit_customer_id)).getText().toString());
        editor.putString("com.qualenor.pref_mobile_number", ((EditText) findViewById(R.id.edit_mobile_no)).getText().toString());

        editor.putInt("com.qualenor.pref_battery_level", Integer.parseInt(((EditText) findViewById(R.id.edit_battery_level)).getText().toString()));

        editor.putString("com.qualenor.pref_breakpoint", ((EditText) findViewById(R.id.edit_break_point)).getText().toString());


        // commit writes synchronously, so the values are stored before onClick calls finish.
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        // Only the save button is registered with this listener. Saving comes before finish so the
        // screen closes with the new values already stored.
        if ((v.getId() == R.id.button_save)) {
            try {
                saveSettings();
                finish();
            } catch (NumberFormatException e) {
                findViewById(R.id.edit_battery_level).requestFocus();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
