package com.evdafen.kuaifit_android;

import android.support.v4.app.FragmentActivity;

/**
 * Keeps MainApplication's current activity: set when an activity resumes, cleared when it pauses.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        MainApplication application = (MainApplication) getApplication();
        if (application.getCurrentActivity() == this) {
            application.setCurrentActivity(null);
        }
        super.onPause();
    }
}
