/*
 * Shows one history record in three tabs: details, graph and, for local records only, a map.
 * onCreate reads the record id and history type from the launch intent and sets up the map tab
 * based on the type and on stored GPS readings. It then adds the details and graph fragments with
 * the same arguments. turnHistoryFragment is the one place that switches tabs: it clears the
 * selected tags and backgrounds, hides the current fragment and shows the chosen one, creating the
 * map fragment on first use. The graph axis buttons are forwarded to the graph fragment.
 */
package com.evdafen.kuaifit_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evdafen.kuaifit_android.models.ActivityDbHelper;

public class HistoryInfoActivity extends BaseActivity {

    private static final String TAG = "HistoryInfoActivity";
    /**
     * Intent and argument keys shared with HistoryFragment and the info fragments; the type extra
     * takes "local" or "web".
     */
    public static final String ACTIVITY_ID_KEY = "com.com.evdafen.kuaifit_android.HistoryInfoActivity.activityID";
    public static final String ACTIVITY_HISTORY_TYPE_KEY = "com.com.evdafen.kuaifit_android.HistoryInfoActivity.historyType";
    public static final String ACTIVITY_HISTORY_TYPE_LOCAL = "local";
    public static final String ACTIVITY_HISTORY_TYPE_WEB = "web";
    public static final String EXTRA_DATA_KEY = "com.com.evdafen.kuaifit_android.HistoryInfoActivity.extraData";

    private ImageButton mDetailsButton;
    private ImageButton mGraphButton;
    private ImageButton mMapButton;
    private String mActivityID;
    private String mActivityType;
    private FragmentManager mFragmentManager;
    private HistoryInfoDetailFragment mHistoryInfoDetailFragment;
    private HistoryInfoGraphFragment mHistoryInfoGraphFragment;
    private HistoryInfoMapFragment mHistoryInfoMapFragment;
    /**
     * The fragment now shown; turnHistoryFragment hides it before showing the next one.
     */
    private Fragment currentSelectedFragment;
    /**
     * True only for a local record with stored GPS readings. It decides whether the map button is
     * enabled and whether its selected tag is reset.
     */
    private boolean hasGPSReading;

    private AlertDialog mapErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_info);

        hasGPSReading = false;

        mDetailsButton = (ImageButton) findViewById(R.id.detailsButton);
        mGraphButton = (ImageButton) findViewById(R.id.graphButton);
        mMapButton = (ImageButton) findViewById(R.id.mapButton);

        // Swaps the back icon to its pressed image on ACTION_DOWN and back on ACTION_UP. Returning
        // false leaves the event unconsumed, so the view's normal click handling still runs.
        findViewById(R.id.backButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) findViewById(R.id.backButtonIcon)).setImageResource(R.drawable.valencell_nav_icon_back);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) findViewById(R.id.backButtonIcon)).setImageResource(R.drawable.valencell_nav_icon_back_pressed);

                }
                Log.i(TAG, "onTouch: " + event.getAction());
                return false;
            }
        });

        //read activity id and history type from intent
        ActivityDbHelper dbHelper = new ActivityDbHelper(getApplicationContext());
        // getExtras() must be non-null here, so the activity has to be started with extras such as
        // the id.
        mActivityID = getIntent().getExtras().getString(ACTIVITY_ID_KEY);
        mActivityType = getIntent().getExtras().getString(ACTIVITY_HISTORY_TYPE_KEY);
        // A missing type counts as local.
        if (mActivityType == null) mActivityType = ACTIVITY_HISTORY_TYPE_LOCAL;

        //show map button only for local history
        TextView mapButtonText = (TextView) findViewById(R.id.mapButtonText);
        if (mActivityType.equals(ACTIVITY_HISTORY_TYPE_LOCAL)) {
            mMapButton.setVisibility(View.VISIBLE);
            mapButtonText.setVisibility(View.VISIBLE);
            findViewById(R.id.detailTabs).setPadding(0, 0, 0, 0);
            // Without GPS readings the map button is greyed and disabled. Otherwise an error
            // dialog is prepared for when the map tab is chosen but Google Play services are not
            // available.
            hasGPSReading = dbHelper.hasGPSReading(mActivityID);
            if (!hasGPSReading) {
                mapButtonText.setTextColor(getResources().getColor(R.color.grey));
                mMapButton.setEnabled(false);
            } else {
                mapErrorDialog = new AlertDialog.Builder(HistoryInfoActivity.this)
                        .setTitle("Error")
                        .setMessage("Google Play service not found, the map is not available.")
                        .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .create();
            }
        } else {
            mMapButton.setVisibility(View.GONE);
            mapButtonText.setVisibility(View.INVISIBLE);
            // Web records get no map tab, and the tab row gets a top padding of 7 px instead of 0.
            findViewById(R.id.detailTabs).setPadding(0, 7, 0, 0);
        }

        //show Details fragment by default
        Bundle data = new Bundle();
        data.putString(ACTIVITY_ID_KEY, mActivityID);
        data.putString(ACTIVITY_HISTORY_TYPE_KEY, mActivityType);
        mHistoryInfoDetailFragment = new HistoryInfoDetailFragment();
        mHistoryInfoDetailFragment.setArguments(data);
        mHistoryInfoGraphFragment = new HistoryInfoGraphFragment();
        mHistoryInfoGraphFragment.setArguments(data);
        mFragmentManager = getSupportFragmentManager();
        // Details and graph are both added up front and graph is hidden. Switching tabs only
        // toggles visibility, so each keeps its state. Replace drops the fragments restored
        // after a recreation, so each tab is there once.
        mFragmentManager.beginTransaction().replace(R.id.historyInfoFragment, mHistoryInfoDetailFragment).commit();
        mFragmentManager.beginTransaction().add(R.id.historyInfoFragment, mHistoryInfoGraphFragment).commit();
        mFragmentManager.beginTransaction().hide(mHistoryInfoGraphFragment).commit();
        currentSelectedFragment = mHistoryInfoDetailFragment;
        // Marks the details button as selected and sets the tags that historyInfoItemSelect reads;
        // the hide-then-show of the details fragment leaves it visible.
        turnHistoryFragment(R.id.detailsButton);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void backButtonClick(View v) {
        Log.i(TAG, "backButtonClick: ");
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    public void historyInfoItemSelect(View v) {
        int selectID = v.getId();
        // Tapping the tab that is already selected does nothing. The tapped view must carry the
        // button_selected tag, which turnHistoryFragment always sets on the details and graph
        // buttons but on the map button only when hasGPSReading.
        if (!v.getTag(R.string.button_selected).equals(true)) {
            turnHistoryFragment(selectID);
        }
    }

    private void turnHistoryFragment(int selectID) {
        // Checked before any state changes, so when Play services are missing the current tab and
        // buttons stay as they are and only the dialog appears.
        if (selectID == R.id.mapButton && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
            mapErrorDialog.show();
            return;
        }

        mDetailsButton.setBackgroundResource(R.drawable.nav_button_bg);
        mDetailsButton.setTag(R.string.button_selected, false);
        mGraphButton.setBackgroundResource(R.drawable.nav_button_bg);
        mGraphButton.setTag(R.string.button_selected, false);
        // Without GPS readings the map button is disabled, so its background and tag are left
        // untouched.
        if (hasGPSReading) {
            mMapButton.setBackgroundResource(R.drawable.nav_button_bg);
            mMapButton.setTag(R.string.button_selected, false);
        }
        // Each change is its own committed transaction, and commits run in call order, so this
        // hide is applied before the show below.
        mFragmentManager.beginTransaction()
                .hide(currentSelectedFragment)
                .commit();
        switch (selectID) {
            case R.id.detailsButton:
                mDetailsButton.setBackgroundResource(R.drawable.valencell_nav_button_bg_pressed);
                mDetailsButton.setTag(R.string.button_selected, true);
                mFragmentManager.beginTransaction()
                        .show(mHistoryInfoDetailFragment)
                        .commit();
                currentSelectedFragment = mHistoryInfoDetailFragment;
                break;
            case R.id.graphButton:
                mGraphButton.setBackgroundResource(R.drawable.valencell_nav_button_bg_pressed);
                mGraphButton.setTag(R.string.button_selected, true);
                mFragmentManager.beginTransaction()
                        .show(mHistoryInfoGraphFragment)
                        .commit();
                currentSelectedFragment = mHistoryInfoGraphFragment;
                break;
            case R.id.mapButton:
                // The map fragment is made and added once, on first selection; later selections
                // only show it. It gets the launch intent's extra data and the id, but not the
                // history type.
                if (mHistoryInfoMapFragment == null) {
                    //pass extra data from intent to the map fragment
                    Bundle data = new Bundle();
                    data.putString(EXTRA_DATA_KEY, getIntent().getExtras().getString(EXTRA_DATA_KEY));
                    data.putString(ACTIVITY_ID_KEY, mActivityID);
                    mHistoryInfoMapFragment = new HistoryInfoMapFragment();
                    mHistoryInfoMapFragment.setArguments(data);
                    mFragmentManager.beginTransaction().add(R.id.historyInfoFragment, mHistoryInfoMapFragment).commit();
                }
                mMapButton.setBackgroundResource(R.drawable.valencell_nav_button_bg_pressed);
                mMapButton.setTag(R.string.button_selected, true);
                mFragmentManager.beginTransaction()
                        .show(mHistoryInfoMapFragment)
                        .commit();
                currentSelectedFragment = mHistoryInfoMapFragment;
                break;
        }
    }

    /**
     * Forwarded to the graph fragment, which exists from onCreate onward even while it is hidden.
     */
    public void changeGraphXAxis(View v) {
        mHistoryInfoGraphFragment.updateXAxis(v);
    }

    public void changeGraphYAxis(View v) {
        mHistoryInfoGraphFragment.updateYAxis(v);
    }
}
