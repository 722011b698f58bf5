/*
 * signIn checks the form and the network before calling NetworkHelper.getToken. The result arrives
 * later as one of two broadcast actions, handled by mReceiver, which is registered for the
 * activity's whole life. On success the screen finishes; when hasNoUserActivities returns true, a
 * dialog first asks whether to run updateNoUserActivities. On failure an error dialog is shown and
 * the form stays for another try.
 */
package com.evdafen.kuaifit_android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.evdafen.kuaifit_android.models.ActivityDbHelper;

/**
 * Sign-in form. NetworkHelper.getToken answers with a broadcast to mReceiver; on success the
 * activities recorded while signed out may be moved to the account.
 */
public class SignInActivity extends BaseActivity {

    private static final String TAG = "SignInActivity";

    private NetworkHelper mNetworkHelper;
    private EditText mEmailText;
    private EditText mPasswordText;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, "onReceive: " + action);
            switch (action) {
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_LOGIN_SUCCESS":
                    final ActivityDbHelper dbHelper = new ActivityDbHelper(getApplicationContext());
                    // Only when the helper reports true does the user get a choice; otherwise the
                    // screen closes at once.
                    if (dbHelper.hasNoUserActivities()) {
                        // The dialog cannot be cancelled, so the user must pick, and either answer
                        // finishes the screen.
                        new AlertDialog.Builder(SignInActivity.this)
                                .setTitle("Activities")
                                .setMessage("Add the activities recorded while signed out to this account?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The activities are moved on the UI thread before the
                                        // screen closes.
                                        dbHelper.updateNoUserActivities();
                                        finish();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                                .create().show();
                    } else {
                        finish();
                    }
                    break;
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_LOGIN_FAILED":
                    // The form stays filled in so the user can correct it and try again.
                    showError("The email or password is incorrect.");
                    break;
            }
        }
    };

    /**
     * These actions must match the strings in the switch exactly, or a reply is never delivered or
     * never handled.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_LOGIN_SUCCESS");
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_LOGIN_FAILED");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mNetworkHelper = new NetworkHelper(getApplicationContext());
        mEmailText = (EditText) findViewById(R.id.signInEmailInput);
        mPasswordText = (EditText) findViewById(R.id.signInPasswordInput);
        // Registered in onCreate and removed in onDestroy, so a reply that arrives while the
        // screen is in the background is still handled.
        registerReceiver(mReceiver, makeIntentFilter());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void signIn(View view) {
        // The email is trimmed, but the password is sent exactly as typed.
        String email = mEmailText.getText().toString().trim();
        String password = mPasswordText.getText().toString();
        // Empty fields are reported before the network is checked, and only a form that passes
        // both checks sends a request.
        if (email.length() == 0 || password.length() == 0) {
            showError("Please fill in all of the required fields.");
        } else if (!mNetworkHelper.isOnline()) {
            showError("Please check your network.");
        } else {
            // Nothing returns here; the answer comes to mReceiver.
            mNetworkHelper.getToken(email, password);
        }
    }

    /**
     * The Dismiss listener does nothing, so the button only closes the dialog.
     */
    private void showError(String message) {
        new AlertDialog.Builder(SignInActivity.this)
                .setTitle("Error")
                .setMessage(message)
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create().show();
    }

    public void backButtonClick(View view) {
        onBackPressed();
    }
}
