/*
 * Backs a swipeable history list in which row 0 is a filter and sort header and each later row
 * shows the entry at position minus one in mDataList. The entries come either from a local
 * database cursor or from a list passed in for web history. historyType decides how rows behave:
 * local rows open a detail view and can be swiped to delete from both the list and the database,
 * while web rows cannot be swiped and open a web detail view. The adapter also tells
 * HistoryFragment when to show its empty-history view.
 */
package com.evdafen.kuaifit_android;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.evdafen.kuaifit_android.models.ActivityDbHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HistoryListViewAdapter extends BaseSwipeAdapter {
    private final String TAG = "HistoryListViewAdapter";

    /**
     * Each entry is a map with startedAt, distance, duration and mode, plus _id for local rows or
     * id for web rows.
     */
    private ArrayList mDataList;
    private Context mContext;
    private HistoryFragment mHistoryFragment;
    /**
     * Chooses the local or web branch in fillValues; each constructor sets it and it never changes
     * afterwards.
     */
    private String historyType;
    /**
     * Non-null only for the cursor constructor, which is the only path that attaches the delete
     * handler.
     */
    private ActivityDbHelper mDBHelper;
    /**
     * Sort key: "distance" and "duration" have their own labels, and any other value is shown as
     * Date.
     */
    private String mSort;
    private String mFilter;

    public HistoryListViewAdapter(Context context, HistoryFragment historyFragment, Cursor cursor, String sort, String filter) {
        mContext = context;
        mHistoryFragment = historyFragment;
        mDBHelper = new ActivityDbHelper(mContext.getApplicationContext());
        // mHistoryFragment must already be assigned here, because getList calls showEmptyHistory
        // on it when the cursor is empty.
        mDataList = getList(cursor);
        mSort = sort;
        mFilter = filter;
        historyType = "com.motherapp.kuai_wear_android.history_local";
        showAndHideEmptyHistory();
    }


    /**
     * Starts with no rows and does not touch the empty-history view.
     */
    public HistoryListViewAdapter(Context context, HistoryFragment historyFragment, String sort, String filter) {
        mContext = context;
        mHistoryFragment = historyFragment;
        mDBHelper = null;
        mDataList = new ArrayList();
        mSort = sort;
        mFilter = filter;
        historyType = "com.motherapp.kuai_wear_android.history_web";
    }

        public HistoryListViewAdapter(Context context, HistoryFragment historyFragment, ArrayList data, String sort, String filter) {
        mContext = context;
        mHistoryFragment = historyFragment;
        mDBHelper = null;
        mDataList = data;
        mSort = sort;
        mFilter = filter;
        historyType = "com.motherapp.kuai_wear_android.history_web";
        showAndHideEmptyHistory();
    }

    /**
     * The empty-history view is shown only when there are no rows and the no-user warning is not
     * showing; otherwise it is hidden.
     */
    private void showAndHideEmptyHistory() {
        if (mDataList.size() == 0 && !mHistoryFragment.isNoUserWarningShown()) {
            mHistoryFragment.showEmptyHistory(true);
        } else {
            mHistoryFragment.showEmptyHistory(false);
        }
    }
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return (position == 0) ? R.id.swipeFilter: R.id.swipe;
    }

    @Override
    public View generateView(final int position, ViewGroup viewGroup) {
        Log.i("HistoryListViewAdapter", "generateView: " + position + "resourceID=" + getSwipeLayoutResourceId(position));

        View v;
        // Layouts are inflated here by row kind, and fillValues binds the data into them.
        if (position == 0) {
            v = LayoutInflater.from(mContext).inflate(R.layout.history_list_item_filter, null);
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.history_list_item, null);
        }

        return v;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        Log.i("HistoryListViewAdapter", "fillValues: " + position);

        if (position == 0) {
            convertView.findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mHistoryFragment.clearFilter();
                }
            });

            String sortString;
            // Maps the sort key to its label, for example "duration" becomes "Duration";
            // "stoppedAt" and any unknown key fall through to "Date".
            switch (mSort) {
                case("distance") :
                    sortString = "Distance";
                    break;
                case("duration") :
                    sortString = "Duration";
                    break;
                case("stoppedAt") :
                default :
                    sortString = "Date";

            }
            ((TextView )convertView.findViewById(R.id.filterAcitityType)).setText(mFilter);
            ((TextView )convertView.findViewById(R.id.sortType)).setText(sortString);
            // In the default state (All Activities sorted by Date), the filter bar is collapsed to
            // zero size.
            if (mFilter.equals("All Activities") && sortString.equals("Date"))
                 convertView.findViewById(R.id.filterLinearLayout).setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        } else {
            String time = ((HashMap)mDataList.get(position-1)).get("startedAt").toString();
            SimpleDateFormat df;
            if (historyType.equals("com.motherapp.kuai_wear_android.history_local")) {
                convertView.findViewById(R.id.itemLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView dataText = (TextView) view.findViewById(R.id.dataText);
                        // Passes the local _id and the data text the row currently shows.
                        mHistoryFragment.showDetail(((HashMap) mDataList.get(position - 1)).get("_id").toString(), dataText.getText().toString());
                    }
                });

                convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeAllItems();
                        // The delete waits 300 ms so the swipe can close first. It removes the
                        // item tapped, wherever it sits when it runs, then refreshes the list.
                        final HashMap item = (HashMap) mDataList.get(position - 1);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                String activityID = item.get("_id").toString();
                                mDataList.remove(item);
                                // The database row is deleted after the entry leaves the list,
                                // keyed by the same _id.
                                mDBHelper.deleteTrainingActivity(activityID);
                                Log.i("delete", String.valueOf(position - 1) + "id=" + activityID);
                                notifyDataSetChanged();
                                if (mDataList.size() == 0)
                                    mHistoryFragment.showEmptyHistory(true);
                            }
                        }, 300);
                    }
                });
                // Local times look like "2016-03-01 07:30:00" and are read in the device's default
                // time zone.
                df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            } else {
                ((SwipeLayout) convertView.findViewById(R.id.swipe)).setSwipeEnabled(false);
                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                // A trailing UTC "Z" becomes an explicit offset, for example
                // "2016-03-01T07:30:00Z" becomes "2016-03-01T07:30:00+00:00", so the Z offset
                // field in the pattern can parse it.
                time = time.replace("Z","+00:00");
                convertView.findViewById(R.id.itemLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Web rows are identified by "id" rather than the local "_id".
                        mHistoryFragment.showWebDetail(((HashMap)mDataList.get(position - 1)).get("id").toString());
                    }
                });
            }

            TextView textView = (TextView) convertView.findViewById(R.id.timeText);
            try {
                Date date = df.parse(time);
                // Gives a relative day plus the time, such as "Yesterday, 7:30 AM", with day
                // resolution.
                String dateString = DateUtils.getRelativeDateTimeString(mContext.getApplicationContext(), date.getTime(),
                        DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString();
                // Some locales join the day and time with a full-width comma, which is replaced
                // here by a space.
                dateString = dateString.replace("，", " ");
                textView.setText(dateString);
            } catch (ParseException e) {
                // An unparsable time leaves the row's time blank instead of failing the bind.
                e.printStackTrace();
                textView.setText("");
            }

            textView = (TextView) convertView.findViewById(R.id.dataText);
            // Distance is divided by 1000 for kilometres; for example 5230 gives "5.23 km", or
            // "3.25 mi" with any units setting other than 1.
            int distance = Integer.parseInt(((HashMap) mDataList.get(position - 1)).get("distance").toString());
            String dataString;
            if (GlobalSettings.CURRENT_UNITS_SETTING == 1) {
                dataString = String.format("%.2f km", (double) distance / 1000);
            } else {
                dataString = String.format("%.2f mi", (double) distance / 1000 / 1.60934);
            }
            // Duration is in seconds, so the line reads, for example, "5.23 km - 25:30".
            int duration = Integer.parseInt(((HashMap) mDataList.get(position - 1)).get("duration").toString());
            dataString = String.format("%s - %s", dataString, getTimeString(duration));
            textView.setText(dataString);

            String typeString = (String) ((HashMap) mDataList.get(position - 1)).get("mode");
            // Capitalises only the first letter, for example "running" becomes "Running".
            typeString = typeString.substring(0,1).toUpperCase() + typeString.substring(1);
            textView = (TextView) convertView.findViewById(R.id.typeText);
            textView.setText(typeString);
        }
    }

    /**
     * Uses hours only when there is at least one: 3725 gives "01:02:05", while 1530 gives "25:30".
     */
    private String getTimeString(int seconds) {
        int hours = seconds/3600;
        String timeString;
        if (hours > 0) {
            int minutes = (seconds % 3600)/60;
            seconds = seconds % 60;
            timeString = String.format("%02d:%02d:%02d",hours,minutes,seconds);
        } else {
            timeString = String.format("%02d:%02d",seconds/60,seconds%60);
        }
        return timeString;
    }

    @Override
    public int getCount() {
        // One extra row for the filter header.
        return mDataList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Rows are read from mDataList directly, so nothing is returned here.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Copies each cursor row into a map from column name to string value, then closes the cursor,
     * so the caller must not use it afterwards.
     */
    public ArrayList<HashMap<String, String>> getList(Cursor cursor) {

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> hashmap = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    hashmap.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(hashmap);
                Log.i("HistoryListViewAdapter", "getList: " + hashmap);
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (list.size() == 0)
            mHistoryFragment.showEmptyHistory(true);

        Log.i("HistoryListViewAdapter", "getList: " + list);
        return list;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep the header and the activity rows from being recycled into each
        // other's layouts.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
