/*
 * Screen for choosing US or metric units, showing a check mark next to the active choice. A tap
 * updates the check mark, GlobalSettings.CURRENT_UNITS_SETTING and the app's private
 * SharedPreferences, so other screens and later launches read the new value.
 */
package com.evdafen.kuaifit_android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class SettingsUnitsActivity extends BaseActivity {
    private String TAG = "settingActivity";
    private ImageView us_setting;
    private ImageView metric_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_units);

        us_setting = (ImageView)findViewById(R.id.us_setting_checked);
        metric_setting = (ImageView)findViewById(R.id.metric_setting_checked);

        // Reflects the setting already stored in GlobalSettings when the screen opens.
        chooseSetting(GlobalSettings.CURRENT_UNITS_SETTING);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // 0 = US units
    public void choseUsSetting(View view){
        // Takes a View so it can be bound as a click handler; it updates the check mark first,
        // then stores 0 for US units.
        chooseSetting(0);
        setPreferenceForSetting(0);
    }

    // 1 = metric units
    public void choseMetricSetting(View view){
        chooseSetting(1);
        setPreferenceForSetting(1);
    }

    /**
     * Hides both check marks and then shows one; any value other than 0 or 1 shows the US mark,
     * matching the fragment's fallback to US units.
     */
    private void chooseSetting(Integer unitsSetting){
        us_setting.setVisibility(View.GONE);
        metric_setting.setVisibility(View.GONE);
        Log.i(TAG, " "+unitsSetting);
        if(unitsSetting == 0){
            us_setting.setVisibility(View.VISIBLE);
        }else if(unitsSetting == 1){
            metric_setting.setVisibility(View.VISIBLE);
        }else{
            us_setting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the in-memory setting first so readers in this process see it at once, then stores
     * it under the key from the units_setting string resource.
     */
    private void setPreferenceForSetting(Integer unitsSetting){
        GlobalSettings.CURRENT_UNITS_SETTING = unitsSetting;
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.my_shared_preference), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(getString(R.string.units_setting), GlobalSettings.CURRENT_UNITS_SETTING);
        // apply() writes asynchronously, so this returns without waiting for the disk write.
        editor.apply();
    }

    public void backButtonClick(View view){
        // Routes the on-screen back button through the same path as the system back key.
        onBackPressed();
    }
}
