/*
 * Shows the details of one recorded activity, chosen by the activity ID and history type passed in
 * the arguments. For a local activity, onCreate copies the matching row of the Activity table into
 * mData before any view exists. For a web activity it registers mReceiver and asks NetworkHelper
 * for the detail, and the reply broadcast fills mData later. onCreateView shows either the
 * progress view or the detail view, and updateViewWithData turns mData into formatted text. The
 * receiver registered in onCreate is unregistered in onDestroy, and only for web activities.
 */
package com.evdafen.kuaifit_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdafen.kuaifit_android.models.ActivityDbHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HistoryInfoDetailFragment extends Fragment {
    private static final String TAG = "HistoryInfoDetail";
    /**
     * Used as the row `_id` for local activities, or sent to the server as the activity ID for web
     * ones.
     */
    private String mActivityID;
    private String mActivityType; //"local" / "web"
    private View detailView;
    private View loadingView;
    /**
     * Field name to value for the shown activity; it stays null until a local row is found or a
     * web reply arrives. Values are read through toString(), since local values are strings while
     * web values come from a serialized extra of unknown types.
     */
    private HashMap mData;
    /**
     * True only while a web request is pending. It is left null for local activities, and the
     * receiver sets it false after any of its actions.
     */
    private Boolean isLoading;

    private NetworkHelper networkHelper;
    //broadcast receiver
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles the three actions registered through makeIntentFilter; only the success case
        // stores data and draws it.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_DETAIL_SUCCESS": {
                    // The detail view is made visible here because onCreateView hid it while the
                    // request was pending.
                    mData = (HashMap) intent.getSerializableExtra("data");
                    Log.i(TAG, "onReceive: "+mData);
                    detailView.setVisibility(View.VISIBLE);
                    updateViewWithData(detailView);

                    break;
                }
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_DETAIL_FAILED": {
                    Log.i(TAG, "onReceive: Server error");
                    break;
                }
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED": {
                    Log.i(TAG, "onReceive: token is expired");
                    break;
                }
                default:
                    break;
            }
            // Runs for every action, so the progress view is hidden even on failure. On failure or
            // an expired token the detail view keeps its earlier visibility and mData is left as
            // it was.
            loadingView.setVisibility(View.INVISIBLE);
            isLoading = false;

        }
    };
    /**
     * Lists the same three action strings the receiver switches on; an action not added here never
     * reaches onReceive.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_DETAIL_SUCCESS");
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_DETAIL_FAILED");
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED");

        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            ActivityDbHelper dbHelper = new ActivityDbHelper(getContext());

            // A key that is absent from the arguments yields null, and a null type falls back to
            // "local" just below.
            mActivityID = getArguments().getString("com.com.evdafen.kuaifit_android.HistoryInfoActivity.activityID");
            mActivityType = getArguments().getString("com.com.evdafen.kuaifit_android.HistoryInfoActivity.historyType");
            if (mActivityType == null) {
                mActivityType = "local";// "local" as default
            }
            if (mActivityType.equals("local")){
                Log.i(TAG, "onCreate: "+mActivityID+mActivityType);
                //query with local helper
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Only rows whose stoppedAt is set match, so an activity without a stop time shows
                // no data.
                String SQL = "`stoppedAt` is not null AND `_id` = ?";
                Cursor cursor = db.query(
                        "Activity",
                        null,
                        SQL,
                        new String[]{mActivityID}, null, null,
                        null
                );
                // Without a row mData stays null and the layout's placeholders are shown.
                if (cursor.moveToFirst()) {
                    // using cursor to put data into hashmap;
                    mData = new HashMap<>();
                    // Each column is stored as a string under its own name, so the keys read in
                    // updateViewWithData (startedAt, distance, duration and so on) are the
                    // Activity table's column names.
                    for (int i=0; i < cursor.getColumnCount(); i++) {
                        mData.put(cursor.getColumnName(i),cursor.getString(i));
                    }
                }
                // The row is already copied into mData, so the cursor and helper can be closed at
                // once.
                cursor.close();
                dbHelper.close();
            }else {
                //query the server
                NetworkHelper networkHelper = new NetworkHelper(getContext());
                // Registered before the request is sent, so the reply broadcast has a receiver;
                // onDestroy unregisters it.
                getActivity().registerReceiver(mReceiver, makeIntentFilter());
                networkHelper.getWebHistoryDetail(mActivityID);
                Log.i(TAG, "onCreate: @59");
                // Tells onCreateView to show the progress view until a broadcast arrives.
                isLoading = true;
            }
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_history_info_detail, container, false);
        // Kept in fields because the receiver updates these views after the reply arrives.
        detailView = rootView.findViewById(R.id.detailDataView);
        loadingView = rootView.findViewById(R.id.detailProgress);

        // The type check short-circuits first, so the null isLoading of a local activity is never
        // unboxed. If the web result arrived before the view existed, the data is drawn directly;
        // with no data (no row, or a failed request) the layout's placeholders stay.
        if (mActivityType.equals("web") && isLoading) {
            detailView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            detailView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
            if (mData != null) updateViewWithData(rootView);
        }

        return rootView;
    }

    /**
     * Fills the text views under rootView from mData. startedAt is read with no null check; every
     * other field is drawn only when its key has a non-null value, so missing fields keep the
     * layout's placeholder text.
     */
    private void updateViewWithData(View rootView) {
        //initialization
        String startTime = mData.get("startedAt").toString();
        TextView startTextView = (TextView) rootView.findViewById(R.id.detailStartTime);
        SimpleDateFormat sdf;
        // Local timestamps have a space between date and time and no zone, so they are parsed in
        // the device's default time zone; web timestamps are ISO style with a zone.
        if (mActivityType.equals("local")) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        } else {
            // replace a trailing 'Z' with an explicit offset the pattern can parse
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            startTime = startTime.replace("Z", "+00:00");

        }
        // format the time into a friendly string
        try {
            Date startDate = sdf.parse(startTime);
            // One day is used as both the minimum resolution and the transition point, so times
            // older than a day show an absolute date.
            String startDateTimeString = DateUtils.getRelativeDateTimeString(getActivity().getApplicationContext(),
                    startDate.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString();

            // remove the comma
            startDateTimeString = startDateTimeString.replace("\uff0c", " ");
            startTextView.setText(startDateTimeString);

        } catch (ParseException e) {
            e.printStackTrace();
            // A timestamp that fails to parse leaves the start time blank, and the other fields
            // are still filled.
            startTextView.setText("");
        }
        if (mData.get("mode") != null) {
            TextView activityTypeTextView = (TextView) rootView.findViewById(R.id.detailActivityType);
            activityTypeTextView.setText(mData.get("mode").toString());
        }
        if (mData.get("distance") != null) {
            // Distance is stored in metres. 5000 gives "5.00" in kilometres, or 5000 / 1000 /
            // 1.60934 = 3.107, shown as "3.11", in miles.
            String distanceInMterString = mData.get("distance").toString();
            Float distanceInKMFloat = Float.parseFloat(distanceInMterString)/1000;
            Float distanceInMileFloat = Float.parseFloat(distanceInMterString)/1000 /1.60934f;
            TextView distanceTextView = (TextView) rootView.findViewById(R.id.detailDistance);
            //default metric
            distanceTextView.setText(String.format("%.2f", distanceInKMFloat));
            // Units setting 0 is imperial. Only that case changes the unit label; the metric label
            // is whatever the layout holds.
            if (GlobalSettings.CURRENT_UNITS_SETTING.intValue() == 0) { // imperial units
                distanceTextView.setText(String.format("%.2f", distanceInMileFloat));

                TextView distanceUnitTextView = (TextView) rootView.findViewById(R.id.detailDistanceUnit);
                distanceUnitTextView.setText(R.string.mile_in_short);
            }
        }
        if (mData.get("duration") != null) {
            // Duration is in whole seconds; 3725 becomes "1:02:05".
            String timeString = getTimeString(Integer.parseInt(mData.get("duration").toString()));
            TextView timeTextView= (TextView) rootView.findViewById(R.id.detailTime);
            timeTextView.setText(timeString);
        }
        if (mData.get("averageSpeed") != null) {
            Double averageSpeedDouble = Double.parseDouble(mData.get("averageSpeed").toString());
            // The stored speed is kept as is with the mph label in imperial units and multiplied
            // by 1.60934 otherwise, so it is treated as miles per hour. A value of 10 shows as
            // "10.00" or "16.09".
            if(GlobalSettings.CURRENT_UNITS_SETTING.intValue() == 0) { // imperial units
                TextView speedUnitTextView= (TextView) rootView.findViewById(R.id.detailSpeedUnit);
                speedUnitTextView.setText(R.string.mph);
            } else {
                averageSpeedDouble = averageSpeedDouble*1.60934;
            }

            TextView avgSpeedTextView= (TextView) rootView.findViewById(R.id.detailSpeed);
            // Speeds under 0.01 after conversion, zero included, show a dash.
            if (averageSpeedDouble < 0.01) {
                avgSpeedTextView.setText("-");
            } else {
                avgSpeedTextView.setText(String.format("%.2f", averageSpeedDouble));
            }

        }
        if (mData.get("averagePace") != null) {
            // Pace is stored per metre; multiplying by 1000 gives seconds per kilometre, and the
            // cast truncates. For example, 0.3 gives 300, shown as "5:00".
            int averagePaceInSecond = (int) (Double.parseDouble(mData.get("averagePace").toString())*1000); //default metric
            if(GlobalSettings.CURRENT_UNITS_SETTING.intValue() == 0) { // imperial units
                // Seconds per mile: 0.3 * 1000 * 1.60934 = 482.8, truncated to 482 and shown as
                // "8:02".
                averagePaceInSecond = (int) (Double.parseDouble(mData.get("averagePace").toString())*1000 * 1.60934);
                TextView averagePaceUnit = (TextView) rootView.findViewById(R.id.detailAvgPaceUnit);
                averagePaceUnit.setText(R.string.pace_units_for_mile_short);
            }

            TextView averagePaceTextView= (TextView) rootView.findViewById(R.id.detailAvgPace);
            // Accepts 1 up to 360000 seconds (100 hours); zero, negative or longer paces show a
            // dash.
            if (averagePaceInSecond < 1 || averagePaceInSecond > 360000 ) { //show something if pace is out of range
                averagePaceTextView.setText("-");
            } else {
                averagePaceTextView.setText(getTimeString(averagePaceInSecond));
            }
        }
        if (mData.get("averageCadence") != null) {

            Log.i(TAG, "onResume: "+mData.get("averageCadence"));
            // Cadence, heart rate and calories are shown rounded to whole numbers, so 82.6 becomes
            // "83".
            Double avgCadence = Double.parseDouble(mData.get("averageCadence").toString());
            TextView avgCadenceTextView= (TextView) rootView.findViewById(R.id.detailAvgCadence);
            avgCadenceTextView.setText(String.format("%.0f",avgCadence));

        }
        if (mData.get("averageHeartRate") != null) { //bpm
            Double avgBPM = Double.parseDouble(mData.get("averageHeartRate").toString());
            TextView averageHeartRateTextView= (TextView) rootView.findViewById(R.id.detailAvgHeartRate);
            averageHeartRateTextView.setText(String.format("%.0f",avgBPM));

        }
        if (mData.get("calories") != null) { //cal
            Double cal = Double.parseDouble(mData.get("calories").toString());
            TextView caloriesTextView= (TextView) rootView.findViewById(R.id.detailCalories);
            caloriesTextView.setText(String.format("%.0f",cal));

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Formats seconds as m:ss below one hour and as h:mm:ss from one hour up. Minutes are
     * zero-padded only when hours are shown, so 59 gives "0:59" and 3600 gives "1:00:00".
     */
    private String getTimeString (int second) {
        String timeString;
        int hour = second / 3600;
        if (hour > 0) {
            int minute = (second % 3600) / 60;
            second = (second) % 60;
            timeString = String.format("%d:%02d:%02d", hour, minute, second);
        } else {
            int minute = second / 60;
            second = (second) % 60;
            timeString = String.format("%d:%02d", minute,second);
        }
        return timeString;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the web path registered mReceiver. The IllegalArgumentException that
        // unregisterReceiver throws for a receiver that is not registered is caught and logged.
        if (mActivityType.equals("web")) {
            try {
                getActivity().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
