/*
 * Lets the user pick one sort key and one activity filter for the history list, and returns both
 * to the caller. onCreate puts the tick images of each group into a list, reads any starting sort
 * and filter from the launch intent, and ticks the matching rows. Each row tap goes to selectItem,
 * which updates mSortBy or mFilterBy and re-ticks that group. doneButtonClick returns both values
 * with RESULT_OK, while cancel and back close without a result. Every exit plays the same
 * slide-down animation.
 */
package com.evdafen.kuaifit_android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryFilterActivity extends BaseActivity {
    /**
     * Extra keys used for both the launch intent and the result intent; HistoryFragment reads and
     * writes them through these constants.
     */
    public static final String PUBLIC_STATIC_SORT_STRING_IDENTIFIER = "sort";
    public static final String PUBLIC_STATIC_FILTER_STRING_IDENTIFIER = "filter";
    private String TAG = "historyFilterActivity";
    private ArrayList<ImageView> mSortCheckImageList = new ArrayList<>();
    private ArrayList<ImageView> mFilterCheckImageList = new ArrayList<>();
    /**
     * Holds a column name, not a label: the Date row maps to "stoppedAt", and this is the value
     * returned to the caller.
     */
    private String mSortBy = "stoppedAt";
    /**
     * Holds the row label as shown, for example "Run"; "All Activities" adds no mode clause in
     * HistoryFragment's query.
     */
    private String mFilterBy = "All Activities";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_filter);

        //add sort check imageView to list and filter check image view to list
        mSortCheckImageList.add((ImageView) findViewById(R.id.historySortDateCheck));
        mSortCheckImageList.add((ImageView) findViewById(R.id.historySortDistanceCheck));
        mSortCheckImageList.add((ImageView) findViewById(R.id.historySortDurationCheck));
        mFilterCheckImageList.add((ImageView) findViewById(R.id.historyFilterAllCheck));
        mFilterCheckImageList.add((ImageView) findViewById(R.id.historyFilterCycleCheck));
        mFilterCheckImageList.add((ImageView) findViewById(R.id.historyFilterRunCheck));
        mFilterCheckImageList.add((ImageView) findViewById(R.id.historyFilterSwimCheck));
        mFilterCheckImageList.add((ImageView) findViewById(R.id.historyFilterGymCheck));
        mFilterCheckImageList.add((ImageView) findViewById(R.id.historyFilterOtherCheck));

        //get extra from intent
        Bundle extras = getIntent().getExtras();
        // Each extra is taken only when present, so a missing key keeps the defaults of date sort
        // and all activities.
        if (extras != null) {
            if (extras.getString(PUBLIC_STATIC_SORT_STRING_IDENTIFIER) != null) {
                mSortBy = extras.getString(HistoryFilterActivity.PUBLIC_STATIC_SORT_STRING_IDENTIFIER);
            }
            if (extras.getString(PUBLIC_STATIC_FILTER_STRING_IDENTIFIER) != null) {
                mFilterBy = extras.getString(HistoryFilterActivity.PUBLIC_STATIC_FILTER_STRING_IDENTIFIER);
            }

        }

        // Must run after the lists are filled, since the reset methods hide every view in them
        // before showing one.
        resetSortCheckImg();
        resetFilterCheckImg();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Tap handler for a row. The row must be a RelativeLayout with its label TextView at child 0
     * and its tick ImageView at child 1. The tick image decides the group, found by checking which
     * list holds it.
     */
    public void selectItem(View v) {
        TextView textView = (TextView) ((RelativeLayout) v).getChildAt(0);
        Log.i(TAG, "selectItem: " + textView.getText());
        ImageView checkImage = (ImageView) ((RelativeLayout) v).getChildAt(1);
        if (mSortCheckImageList.contains(checkImage)) {
            Log.i(TAG, "selectItem: Sort");
            String sortString = textView.getText().toString();
            // Maps the row label to a column name: "Distance" gives "distance", and any other
            // label falls back to "stoppedAt".
            switch (sortString) {
                case "Date":
                    mSortBy = "stoppedAt";
                    break;
                case "Distance":
                    mSortBy = "distance";
                    break;
                case "Duration":
                    mSortBy = "duration";
                    break;
                default:
                    mSortBy = "stoppedAt";
                    break;
            }
            resetSortCheckImg();

        }
        if (mFilterCheckImageList.contains(checkImage)) {
            Log.i(TAG, "selectItem: Filter");
            // The label itself is stored, so it must match one of the cases in resetFilterCheckImg
            // for its tick to show.
            mFilterBy = textView.getText().toString();
            resetFilterCheckImg();
        }
    }

    //hide all sort check images, then show the one for the selected sort
    private void resetSortCheckImg() {

        for (ImageView checkImageView : mSortCheckImageList) {
            checkImageView.setVisibility(View.INVISIBLE);
        }
        // An unknown value ticks the Date row, matching the fallback in selectItem.
        switch (mSortBy) {
            case "stoppedAt":
                findViewById(R.id.historySortDateCheck).setVisibility(View.VISIBLE);
                break;
            case "distance":
                findViewById(R.id.historySortDistanceCheck).setVisibility(View.VISIBLE);
                break;
            case "duration":
                findViewById(R.id.historySortDurationCheck).setVisibility(View.VISIBLE);
                break;
            default:
                findViewById(R.id.historySortDateCheck).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides every filter tick, then shows the one for mFilterBy; a label with no case ticks All
     * Activities, while mFilterBy keeps the unknown label.
     */
    private void resetFilterCheckImg() {

        for (ImageView checkImageView : mFilterCheckImageList) {
            checkImageView.setVisibility(View.INVISIBLE);
        }

        switch (mFilterBy) {
            case "All Activities":
                findViewById(R.id.historyFilterAllCheck).setVisibility(View.VISIBLE);
                break;
            case "Run":
                findViewById(R.id.historyFilterRunCheck).setVisibility(View.VISIBLE);
                break;
            case "Cycle":
                findViewById(R.id.historyFilterCycleCheck).setVisibility(View.VISIBLE);
                break;
            case "Swim":
                findViewById(R.id.historyFilterSwimCheck).setVisibility(View.VISIBLE);
                break;
            case "Gym":
                findViewById(R.id.historyFilterGymCheck).setVisibility(View.VISIBLE);
                break;
            case "Other":
                findViewById(R.id.historyFilterOtherCheck).setVisibility(View.VISIBLE);
                break;
            default:
                findViewById(R.id.historyFilterAllCheck).setVisibility(View.VISIBLE);
                break;

        }
    }

    //done button clicked
    public void doneButtonClick(View v) {

        // The keys "sort" and "filter" equal the public constants, so the caller's
        // onActivityResult reads them back.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("sort", mSortBy);
        resultIntent.putExtra("filter", mFilterBy);
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.out_to_bottom);
    }

    //cancel button clicked
    public void cancelButtonClick(View v) {

        // No result is set, so the caller gets RESULT_CANCELED and keeps its previous sort and
        // filter.
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.out_to_bottom);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity; the override after it makes the exit
        // slide down like the buttons do.
        super.onBackPressed();
        overridePendingTransition(R.anim.no_anim, R.anim.out_to_bottom);
    }
}
