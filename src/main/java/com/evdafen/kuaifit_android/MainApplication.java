/*
 * Starts BluetoothLeService when the application is created and stops it in onTerminate, so the
 * service is tied to the application rather than to any one activity. It also keeps one Activity
 * reference that other code sets and reads; it stays null until setCurrentActivity is first
 * called.
 */
package com.evdafen.kuaifit_android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.evdafen.kuaifit_android.BLEHelper.BluetoothLeService;

/**
 * Starts and stops the BluetoothLeService with the application
 * and keeps a reference to the current activity.
 *
 */
public class MainApplication extends Application {

	private static final String TAG = "MainApplication";

	private Activity mCurrentActivity = null;


	@Override
	public void onCreate() {
		super.onCreate();
		Log.d( TAG, "Starting up..." );
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		startService(gattServiceIntent);
	}


	@Override
	public void onTerminate() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		stopService(gattServiceIntent);
		super.onTerminate();
	}

	public Activity getCurrentActivity(){
		return mCurrentActivity;
	}
	public void setCurrentActivity(Activity mCurrentActivity){
		this.mCurrentActivity = mCurrentActivity;
	}
}
