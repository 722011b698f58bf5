/*
 * Shows the user's activity history in a list, taken either from the local Activity table or from
 * the web. mHistoryType picks the source: resetAdapter queries the database for local history or
 * hands over to showWebHistory. showWebHistory registers mReceiver and asks NetworkHelper for
 * data, which comes back as a broadcast and is passed to resetAdapter(ArrayList). Sort and filter
 * values go to HistoryFilterActivity and return through onActivityResult, after which the list is
 * rebuilt. The adapter is given the fragment itself, and the public show methods toggle the empty
 * and no-user images or open HistoryInfoActivity.
 */
package com.evdafen.kuaifit_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdafen.kuaifit_android.models.ActivityDbHelper;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    /**
     * Values for mHistoryType. resetAdapter compares with equals, so any value other than the web
     * one is treated as local.
     */
    public static final String HISTORY_TYPE_LOCAL = "com.motherapp.kuai_wear_android.history_local";
    public static final String HISTORY_TYPE_WEB = "com.motherapp.kuai_wear_android.history_web";


    private static final String TAG = "HistoryList";
    /**
     * Request code matched in onActivityResult for results from HistoryFilterActivity.
     */
    public static final int HISTORY_FILTER_REQUEST_CODE = 1;

    private String mSortBy = "stoppedAt";
    private String mFilterBy = "All Activities";

    private ListView historyListView;
    private HistoryListViewAdapter mAdapter;

    private String mHistoryType;
    private View localButton;
    private View webButton;
    private View loadingView;
    private View emptyHistoryLogo;
    private View noUserWarningLogo;
    private NetworkHelper networkHelper;

    /**
     * Receives NetworkHelper's outcome for a web history request while registered in
     * showWebHistory. Success rebuilds the list from the serialized "data" list, while failure and
     * an expired token both show the no-user warning. Whatever the action, the loading spinner is
     * hidden afterwards.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_SUCCESS":
                    ArrayList data = (ArrayList) intent.getSerializableExtra("data");
                    resetAdapter(data);
                    break;
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_FAILED":
                    Log.i(HistoryFragment.TAG, "onReceive: Server error");
                    showNoUserWarning(true);
                    break;
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED":
                    Log.i(HistoryFragment.TAG, "onReceive: token is expired");
                    showNoUserWarning(true);
                    break;
                default:
                    break;
            }
            loadingView.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Matches exactly the three actions handled in mReceiver.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_SUCCESS");
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_FAILED");
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED");
        return intentFilter;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        localButton = view.findViewById(R.id.localButton);
        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocalHistory();
            }
        });

        webButton = view.findViewById(R.id.webButton);
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webButtonClick();
            }
        });

        loadingView = view.findViewById(R.id.webLoading);

        //get list view the set adapter
        historyListView = (ListView) getActivity().findViewById(R.id.historyListView);
        // Local is the starting source, so the first resetAdapter call reads the database.
        mHistoryType = HISTORY_TYPE_LOCAL;

        emptyHistoryLogo = getActivity().findViewById(R.id.emptyHistory);
        noUserWarningLogo = getActivity().findViewById(R.id.noUserWarning);
        resetAdapter();
        // The local path of resetAdapter does not use networkHelper, so creating it after that
        // call works; showWebHistory relies on it being set.
        networkHelper = new NetworkHelper(getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case HISTORY_FILTER_REQUEST_CODE:
                // A cancelled filter screen leaves sort and filter unchanged; data is read only
                // after RESULT_OK.
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                mSortBy = data.getStringExtra(HistoryFilterActivity.PUBLIC_STATIC_SORT_STRING_IDENTIFIER);
                mFilterBy = data.getStringExtra(HistoryFilterActivity.PUBLIC_STATIC_FILTER_STRING_IDENTIFIER);
                // Rebuilds from the current source: a new database query for local, or a fresh web
                // request carrying the new values.
                resetAdapter();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // The filter button sits in the host activity, so its listener is set here on every
        // resume. It sends the current sort and filter so that the filter screen opens with them
        // ticked.
        getActivity().findViewById(R.id.filterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filterIntent = new Intent(getActivity(), HistoryFilterActivity.class);
                filterIntent.putExtra(HistoryFilterActivity.PUBLIC_STATIC_SORT_STRING_IDENTIFIER, mSortBy);
                filterIntent.putExtra(HistoryFilterActivity.PUBLIC_STATIC_FILTER_STRING_IDENTIFIER, mFilterBy);
                startActivityForResult(filterIntent, HISTORY_FILTER_REQUEST_CODE);
                getActivity().overridePendingTransition(R.anim.in_from_bottom, R.anim.no_anim);
            }
        });

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Web history leaves mReceiver registered; it goes with the views it updates.
        if (mHistoryType.equals(HISTORY_TYPE_WEB)) {
            // unregisterReceiver throws IllegalArgumentException when mReceiver is not registered,
            // for instance when the web path stopped at the token check; that case is only logged.
            try {
                getActivity().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    /**
     * Acts only when not already local. It restores the button states, hides both warning images
     * and the spinner, and stops listening for web broadcasts before querying the database.
     */
    private void showLocalHistory() {
        if (!mHistoryType.equals(HISTORY_TYPE_LOCAL)) {
            mHistoryType = HISTORY_TYPE_LOCAL;
            localButton.setBackgroundResource(R.drawable.valencell_nav_button_bg_pressed);
            webButton.setBackgroundResource(R.drawable.nav_button_bg);
            loadingView.setVisibility(View.INVISIBLE);
            try {
                getActivity().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            showNoUserWarning(false);
            showEmptyHistory(false);
            resetAdapter();
        }

    }

    /**
     * Repeated taps while on web history do nothing.
     */
    private void webButtonClick() {
        if (!mHistoryType.equals(HISTORY_TYPE_WEB)) showWebHistory();
    }

    private void showWebHistory() {
        // When offline, only an error dialog appears and mHistoryType stays unchanged, so the list
        // keeps its current source.
        if (!networkHelper.isOnline()) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Error")
                    .setMessage("Network error.")
                    .setCancelable(true)
                    .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create()
                    .show();
        } else {
            // The list first gets an adapter with no rows, which a success broadcast later
            // replaces through resetAdapter(ArrayList).
            mAdapter = new HistoryListViewAdapter(HistoryFragment.this.getContext(), HistoryFragment.this, mSortBy, mFilterBy);
            historyListView.setAdapter(mAdapter);
            mHistoryType = HISTORY_TYPE_WEB;
            localButton.setBackgroundResource(R.drawable.nav_button_bg);
            webButton.setBackgroundResource(R.drawable.valencell_nav_button_bg_pressed);
            showEmptyHistory(false);
            // With no token, no request is sent and the receiver is not registered; the warning
            // image is shown instead.
            if (GlobalSettings.TOKEN.equals("")) {
                showNoUserWarning(true);
            } else {
                loadingView.setVisibility(View.VISIBLE);
                // Registered before the request is made, so a reply broadcast sent during
                // getWebHistory is received.
                getActivity().registerReceiver(mReceiver, makeIntentFilter());
                networkHelper.getWebHistory(mSortBy, mFilterBy);
            }
        }
    }

    private void resetAdapter() {

        if (mHistoryType.equals(HISTORY_TYPE_WEB)) {
            showWebHistory();
        } else {
            ActivityDbHelper dbHelper = new ActivityDbHelper(getActivity().getApplicationContext());
            // Keeps rows that have a stoppedAt value, are not in "System Idle" mode and belong to
            // the current user. With user 7 it reads: `stoppedAt` is not null AND `mode` !=
            // 'System Idle' AND `userID` = 7.
            String selectionStr = String.format("`%s` is not null AND `%s` != '%s' AND `%s` = %d",
                    "stoppedAt",
                    "mode", "System Idle",
                    "userID", GlobalSettings.CURRENT_USER_ID);
            String[] selectionArgs = null;
            // The filter label is compared with the mode column as a bound argument; "All
            // Activities" adds no clause, while "Run" appends AND mode = ? with {"Run"}.
            if (!mFilterBy.equals("All Activities")) {
                selectionStr = selectionStr + " AND mode = ?";
                selectionArgs = new String[]{mFilterBy};
            }

            // mSortBy is a column name from the filter screen: "distance" gives "distance DESC",
            // so the largest or latest rows come first.
            String sortBy = mSortBy + " DESC";
            Cursor cursor = dbHelper.getReadableDatabase().query(
                    "Activity",
                    null,
                    selectionStr,
                    selectionArgs, null, null, sortBy);
            mAdapter = new HistoryListViewAdapter(HistoryFragment.this.getContext(), HistoryFragment.this, cursor, mSortBy, mFilterBy);
            historyListView.setAdapter(mAdapter);
            cursor.close();
        }

    }

    /**
     * Web path: shows the list received in mReceiver, passing the current sort and filter to the
     * adapter.
     */
    private void resetAdapter(ArrayList data) {
        mAdapter = new HistoryListViewAdapter(HistoryFragment.this.getContext(), HistoryFragment.this, data, mSortBy, mFilterBy);
        historyListView.setAdapter(mAdapter);
    }

    /**
     * Sets sort and filter back to the same defaults HistoryFilterActivity starts with, then
     * rebuilds from the current source.
     */
    public void clearFilter() {
        mSortBy = "stoppedAt";
        mFilterBy = "All Activities";
        showEmptyHistory(false);
        resetAdapter();
    }

    public void showEmptyHistory(Boolean show) {
        if (show) {
            emptyHistoryLogo.setVisibility(View.VISIBLE);
        } else {
            emptyHistoryLogo.setVisibility(View.INVISIBLE);
        }
    }

    public void showNoUserWarning(Boolean show) {
        if (show) {
            noUserWarningLogo.setVisibility(View.VISIBLE);
        } else {
            noUserWarningLogo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the visibility of the warning view in the host activity on each call, so it reflects
     * whatever last changed it.
     */
    public Boolean isNoUserWarningShown() {
        if (getActivity().findViewById(R.id.noUserWarning).getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a local record; extraData is passed through to HistoryInfoActivity, which hands it to
     * its map tab.
     */
    public void showDetail(String activityID, String extraData) {
        Intent historyInfoIntent = new Intent(getActivity(), HistoryInfoActivity.class);
        historyInfoIntent.putExtra(HistoryInfoActivity.ACTIVITY_ID_KEY, activityID);
        historyInfoIntent.putExtra(HistoryInfoActivity.ACTIVITY_HISTORY_TYPE_KEY, HistoryInfoActivity.ACTIVITY_HISTORY_TYPE_LOCAL);
        historyInfoIntent.putExtra(HistoryInfoActivity.EXTRA_DATA_KEY, extraData);
        startActivity(historyInfoIntent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Opens a web record with no extra data; HistoryInfoActivity hides the map tab for the web
     * type.
     */
    public void showWebDetail(String activityID) {
        Intent historyInfoIntent = new Intent(getActivity(), HistoryInfoActivity.class);
        historyInfoIntent.putExtra(HistoryInfoActivity.ACTIVITY_ID_KEY, activityID);
        historyInfoIntent.putExtra(HistoryInfoActivity.ACTIVITY_HISTORY_TYPE_KEY, HistoryInfoActivity.ACTIVITY_HISTORY_TYPE_WEB);
        startActivity(historyInfoIntent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
