/*
 * Exercises the local history screens under Robolectric with activities written straight into the
 * app database. record() stores each activity through ActivityDbHelper the way recording does. The
 * tests then open the history from MainActivity's menu and check the list, the filter screen's
 * result, swipe-to-delete, and HistoryInfoActivity's details, chart and map. Distances are stored
 * in metres and durations in seconds, and expected strings are in miles unless
 * CURRENT_UNITS_SETTING is set to 1 for kilometres. Position 0 of the list adapter is a header, so
 * activities start at position 1.
 */
package com.evdafen.kuaifit_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import android.support.v4.app.Fragment;

import com.daimajia.swipe.SwipeLayout;
import com.evdafen.kuaifit_android.BLEHelper.BLEResponse;
import com.evdafen.kuaifit_android.models.ActivityDbHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import java.util.HashMap;
import java.util.List;

import static com.evdafen.kuaifit_android.TestSupport.click;
import static com.evdafen.kuaifit_android.TestSupport.clickItem;
import static com.evdafen.kuaifit_android.TestSupport.count;
import static com.evdafen.kuaifit_android.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local history: list, filter and sort, delete, details, graph and map. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() throws Exception {
        // Resets the settings record() and the unit checks rely on, such as the current user and
        // the units.
        TestSupport.resetSettings();
    }

    /**
     * Stop second of the last record() call, shared across tests so consecutive records never
     * share a stop second.
     */
    private static long lastRecordSecond;

    /**
     * Records a finished activity through ActivityDbHelper as the service does: readings every
     * second, then the totals. Stop times are stored to the second, so each record waits for a new
     * stop second.
     */
    private static long record(String mode, int distance, int seconds, double[]... fixes) throws InterruptedException {
        while (System.currentTimeMillis() / 1000 == lastRecordSecond) Thread.sleep(20);
        // Inserted as System Idle and given its real mode only when finished, through the
        // sportType set before updateTrainingActivity.
        ActivityDbHelper dbHelper = new ActivityDbHelper(RuntimeEnvironment.getApplication());
        long id = dbHelper.insertNewTrainingActivity("System Idle");
        BLEResponse response = new BLEResponse();
        // Two readings, at seconds 1 and 2: heart rate 140, speed 1.5, cadence 160 then 170
        // (averaging 165), and total distance 0 then the full distance. By time these give chart x
        // values 1 and 2; by distance they give 0 and the distance.
        for (int second = 1; second <= 2; second++) {
            HashMap<String, String> data = new HashMap<>();
            data.put("heartRate", "140");
            data.put("speed", "1.5");
            data.put("cadence", String.valueOf(150 + 10 * second));
            data.put("totalDistance", String.valueOf(distance * (second - 1)));
            response.currentDurationInSeconds = second;
            response.didUpdateValue(data);
            dbHelper.insertSensorReading(response, id);
        }
        // Each fix is a latitude, longitude pair stored as a GPS reading; an activity with one fix
        // has its map button disabled, as the map test checks.
        for (double[] fix : fixes) {
            Location location = new Location("gps");
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            dbHelper.insertGPSReading(response, location, id);
        }
        response.sportType = mode;
        response.currentDurationInSeconds = seconds;
        // Finishing sets the mode, the duration and the average speed distance / seconds. For the
        // 4800 m, 3725 s run that is about 1.289, shown as 2.88 mph or 4.64 km/h.
        dbHelper.updateTrainingActivity(response, id, (double) distance / seconds);
        // Taken after the update, so the next call waits past this stop second.
        lastRecordSecond = System.currentTimeMillis() / 1000;
        return id;
    }

    /**
     * Builds MainActivity and opens menu entry 1, the history list.
     */
    private static MainActivity openHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.menuButton));
        clickItem((ListView) main.findViewById(R.id.menu_list), 1);
        return main;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.historyListView);
    }

    /**
     * Builds the view for a position without recycling and reads the text of the view with the
     * given id.
     */
    private static String row(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void listShowsTheUsersFinishedActivitiesNewestFirst() throws Exception {
        // With no finished activities the empty history view shows.
        MainActivity empty = openHistory();
        assertTrue(empty.findViewById(R.id.emptyHistory).isShown());

        record("Run", 4800, 3725);
        record("Cycle", 10000, 125);
        // Only finished activities of the current user with a real mode are listed. System Idle,
        // the unfinished Run and the Swim stored under user 7 are left out, giving a header plus
        // two rows.
        record("System Idle", 100, 60);
        new ActivityDbHelper(RuntimeEnvironment.getApplication()).insertNewTrainingActivity("Run");
        GlobalSettings.CURRENT_USER_ID = 7;
        record("Swim", 500, 600);
        GlobalSettings.CURRENT_USER_ID = 0;

        MainActivity main = openHistory();
        ListView list = list(main);
        assertFalse(main.findViewById(R.id.emptyHistory).isShown());
        assertEquals(3, list.getAdapter().getCount());
        // Newest first: the Cycle was recorded after the Run. 10000 m is 6.21 mi and 125 s reads
        // 02:05.
        assertEquals("Cycle", row(list, 1, R.id.typeText));
        assertEquals("6.21 mi - 02:05", row(list, 1, R.id.dataText));
        assertEquals("Run", row(list, 2, R.id.typeText));
        // 4800 m / 1609.344 ≈ 2.98 mi; 3725 s is 1 h 2 min 5 s, shown with hours as 01:02:05.
        assertEquals("2.98 mi - 01:02:05", row(list, 2, R.id.dataText));
        assertFalse(row(list, 2, R.id.timeText).isEmpty());

        // Units are read when the row view is built, so the next getView shows metric: 4800 m is
        // 4.80 km.
        GlobalSettings.CURRENT_UNITS_SETTING = 1;
        assertEquals("4.80 km - 01:02:05", row(list, 2, R.id.dataText));
    }

    @Test
    public void filterAndSortFollowTheFilterScreenAndClearRestoresThem() throws Exception {
        record("Run", 3000, 900);
        record("Cycle", 20000, 3600);
        record("Run", 8000, 2400);
        MainActivity main = openHistory();
        ListView list = list(main);

        // A cancelled filter comes first: the Cycle choice is dropped and all three activities
        // stay, with the header making four.
        click(main.findViewById(R.id.filterButton));
        Intent filterIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        HistoryFilterActivity filter = Robolectric.buildActivity(HistoryFilterActivity.class, filterIntent).setup().get();
        assertTrue(filter.findViewById(R.id.historySortDateCheck).isShown());
        assertTrue(filter.findViewById(R.id.historyFilterAllCheck).isShown());
        click((View) filter.findViewById(R.id.historyFilterCycleCheck).getParent());
        click(filter.findViewById(R.id.cancelButton));
        shadowOf(main).receiveResult(filterIntent, Activity.RESULT_CANCELED, null);
        assertEquals(4, list.getAdapter().getCount());

        click(main.findViewById(R.id.filterButton));
        filterIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        filter = Robolectric.buildActivity(HistoryFilterActivity.class, filterIntent).setup().get();
        click((View) filter.findViewById(R.id.historySortDistanceCheck).getParent());
        click((View) filter.findViewById(R.id.historyFilterRunCheck).getParent());
        assertTrue(filter.findViewById(R.id.historySortDistanceCheck).isShown());
        assertFalse(filter.findViewById(R.id.historySortDateCheck).isShown());
        assertTrue(filter.findViewById(R.id.historyFilterRunCheck).isShown());
        click(filter.findViewById(R.id.doneButton));
        shadowOf(main).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());

        // Sorted by distance and limited to runs: the 8000 m run (4.97 mi, 2400 s = 40:00) comes
        // before the 3000 m run (1.86 mi, 900 s = 15:00), and the header shows the chosen type and
        // sort.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Run", row(list, 0, R.id.filterAcitityType));
        assertEquals("Distance", row(list, 0, R.id.sortType));
        assertEquals("4.97 mi - 40:00", row(list, 1, R.id.dataText));
        assertEquals("1.86 mi - 15:00", row(list, 2, R.id.dataText));

        // Reopening the filter screen starts it with the choices last applied.
        click(main.findViewById(R.id.filterButton));
        filter = Robolectric.buildActivity(HistoryFilterActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(filter.findViewById(R.id.historySortDistanceCheck).isShown());
        assertTrue(filter.findViewById(R.id.historyFilterRunCheck).isShown());

        // The header's clear button drops filter and sort at once: all three activities return in
        // date order and the filter bar collapses to height 0.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.clearButton));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Run", row(list, 1, R.id.typeText));
        assertEquals("Cycle", row(list, 2, R.id.typeText));
        assertEquals(0, list.getAdapter().getView(0, null, list).findViewById(R.id.filterLinearLayout).getLayoutParams().height);
    }

    /**
     * Drags from 10 px inside the right edge leftwards in four 60 px steps and lifts 250 px from
     * the right edge, far enough for the SwipeLayout to open and show its delete view.
     */
    private static void swipeLeft(View view) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() - 10, y, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, view.getWidth() - 10 - step * 60, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() - 250, y, 0));
    }

    @Test
    public void swipeRevealsDeleteWhichRemovesTheActivityAndItsRows() throws Exception {
        record("Run", 3000, 900, new double[]{22.30, 114.17}, new double[]{22.31, 114.18});
        record("Cycle", 20000, 3600);
        record("Swim", 500, 600);
        MainActivity main = openHistory();
        ListView list = list(main);
        // Lets the list lay out its children so getChildAt returns rows; child 1 is the newest
        // activity, the Swim.
        ShadowLooper.idleMainLooper();
        SwipeLayout swipe = (SwipeLayout) list.getChildAt(1);
        View delete = swipe.findViewById(R.id.delete);
        assertFalse(delete.isShown());
        swipeLeft(swipe);
        assertTrue(delete.isShown());

        // Two rows deleted in quick succession: each delete removes the row that was tapped.
        click(delete);
        // The Cycle is still child 2 before the first delete finishes, and it is swiped and
        // deleted right away.
        swipeLeft(list.getChildAt(2));
        click(list.getChildAt(2).findViewById(R.id.delete));
        // 300 ms lets both deletes finish; only the Run is left, with one Activity row in the
        // database.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Run", row(list, 1, R.id.typeText));
        assertEquals(1, count("Activity"));

        swipeLeft(list.getChildAt(1));
        click(list.getChildAt(1).findViewById(R.id.delete));
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.emptyHistory).isShown());
        // The last delete also removes the Run's sensor and GPS readings, leaving all three tables
        // empty.
        assertEquals(0, count("Activity"));
        assertEquals(0, count("SensorReading"));
        assertEquals(0, count("GPSReading"));
    }

    /**
     * Taps the item layout of row 1, the newest activity, checks that the started intent targets
     * HistoryInfoActivity and sets that activity up with it. The controller is returned so a test
     * can recreate the screen.
     */
    private static ActivityController<HistoryInfoActivity> openFirstRow(MainActivity main) {
        ListView list = list(main);
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.itemLayout));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryInfoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HistoryInfoActivity.class, intent).setup();
    }

    @Test
    public void detailsShowTheActivityInBothUnits() throws Exception {
        record("Run", 4800, 3725);
        MainActivity main = openHistory();
        View us = openFirstRow(main).get().findViewById(android.R.id.content);
        assertFalse(text(us, R.id.detailStartTime).isEmpty());
        assertEquals("Run", text(us, R.id.detailActivityType));
        // Speed 1.289 m/s times 2.2369 is 2.88 mph; pace 3725 s / 2.98 mi ≈ 1249 s per mile, which
        // is 20:48.
        assertEquals("2.98", text(us, R.id.detailDistance));
        assertEquals("mi", text(us, R.id.detailDistanceUnit));
        assertEquals("1:02:05", text(us, R.id.detailTime));
        assertEquals("2.88", text(us, R.id.detailSpeed));
        assertEquals("mph", text(us, R.id.detailSpeedUnit));
        assertEquals("20:48", text(us, R.id.detailAvgPace));
        assertEquals("min/mi", text(us, R.id.detailAvgPaceUnit));
        // Cadence averages the two readings, 160 and 170.
        assertEquals("165", text(us, R.id.detailAvgCadence));
        assertEquals("140", text(us, R.id.detailAvgHeartRate));

        GlobalSettings.CURRENT_UNITS_SETTING = 1;
        View metric = openFirstRow(main).get().findViewById(android.R.id.content);
        // Metric: 4.80 km; 1.289 m/s times 3.6 is 4.64 km/h; and 3725 s / 4.8 km = 776 s per km,
        // which is 12:56.
        assertEquals("4.80", text(metric, R.id.detailDistance));
        assertEquals("km", text(metric, R.id.detailDistanceUnit));
        assertEquals("4.64", text(metric, R.id.detailSpeed));
        assertEquals("12:56", text(metric, R.id.detailAvgPace));
        assertEquals("min/km", text(metric, R.id.detailAvgPaceUnit));

        // An activity still being recorded has no details yet: the screen opens with none.
        long unfinished = new ActivityDbHelper(RuntimeEnvironment.getApplication()).insertNewTrainingActivity("Run");
        // Built by hand because the list leaves out unfinished activities; the id travels as a
        // string extra.
        Intent intent = new Intent(main, HistoryInfoActivity.class).putExtra(HistoryInfoActivity.ACTIVITY_ID_KEY, String.valueOf(unfinished));
        View none = Robolectric.buildActivity(HistoryInfoActivity.class, intent).setup().get().findViewById(android.R.id.content);
        assertEquals("-", text(none, R.id.detailDistance));
    }

    /**
     * The chart's current data, read again after each tap.
     */
    private static LineData chartData(HistoryInfoActivity info) {
        return ((LineChart) info.findViewById(R.id.chart)).getData();
    }

    /**
     * The y-axis buttons are the children of the speed unit label's grandparent; index 0 is the
     * speed button and index 1 adds heart rate, as the assertions below show.
     */
    private static void clickYButton(HistoryInfoActivity info, int index) {
        click(((ViewGroup) info.findViewById(R.id.graphSpeedUnit).getParent().getParent()).getChildAt(index));
    }

    @Test
    public void graphButtonsChooseTheSeriesAndTheXAxis() throws Exception {
        record("Run", 4800, 3725);
        MainActivity main = openHistory();
        GlobalSettings.CURRENT_UNITS_SETTING = 1;
        HistoryInfoActivity info = openFirstRow(main).get();
        click(info.findViewById(R.id.graphButton));
        LineChart chart = (LineChart) info.findViewById(R.id.chart);
        assertTrue(chart.isShown());
        // The graph starts with one series and time on the x axis, with x values 1 and 2 from the
        // two readings.
        assertEquals(1, chartData(info).getDataSets().size());
        assertEquals("[1, 2]", chartData(info).getXVals().toString());
        // The x formatter reads seconds as h:mm:ss, so 3725 is 1:02:05.
        assertEquals("1:02:05", chart.getXAxis().getValueFormatter().getXValue("3725", 0, null));
        // In metric the left axis scales values by about 1.609, so 10 reads 16.09 km/h.
        assertEquals("16.09", chart.getAxisLeft().getValueFormatter().getFormattedValue(10, chart.getAxisLeft()));
        assertEquals("(km/h)", text(info.findViewById(android.R.id.content), R.id.graphSpeedUnit));

        // Button 1 adds a second series on the right axis whose first value is the 140 heart rate.
        clickYButton(info, 1);
        assertEquals(2, chartData(info).getDataSets().size());
        assertTrue(chart.getAxisRight().isEnabled());
        assertEquals(140f, chartData(info).getDataSets().get(1).getYVals().get(0).getVal(), 0.01);
        clickYButton(info, 2);
        assertEquals(2, chartData(info).getDataSets().size());
        // Button 0 turns off the left axis series, leaving one set; the set count after each tap
        // traces which series stay selected.
        clickYButton(info, 0);
        assertFalse(chart.getAxisLeft().isEnabled());
        assertEquals(1, chartData(info).getDataSets().size());
        clickYButton(info, 3);
        assertEquals(1, chartData(info).getDataSets().size());

        // Distance on the x axis uses the readings' total distance, 0 and 4800 m, and the
        // formatter shows metres as kilometres, so 2400 reads 2.40.
        click(info.findViewById(R.id.historyGraphDistanceBtn));
        assertEquals("[0, 4800]", chartData(info).getXVals().toString());
        assertEquals("2.40", chart.getXAxis().getValueFormatter().getXValue("2400", 0, null));
        click(info.findViewById(R.id.historyGraphTimeBtn));
        assertEquals("[1, 2]", chartData(info).getXVals().toString());

        // Turning off the last series leaves nothing to plot, so the chart hides and the empty
        // graph view shows.
        clickYButton(info, 1);
        assertFalse(chart.isShown());
        assertTrue(info.findViewById(R.id.emptyGraph).isShown());
    }

    @Test
    public void mapShowsTheTrackWithStartAndEndMarkers() throws Exception {
        // The first record has a single fix; the second, newest, has three and opens from row 1.
        record("Run", 500, 300, new double[]{22.30, 114.17});
        record("Run", 3000, 900, new double[]{22.30, 114.17}, new double[]{22.32, 114.19}, new double[]{22.34, 114.17});
        MainActivity main = openHistory();
        ActivityController<HistoryInfoActivity> controller = openFirstRow(main);
        HistoryInfoActivity info = controller.get();
        click(info.findViewById(R.id.mapButton));
        // The map is a SupportMapFragment among HistoryInfoMapFragment's child fragments, found by
        // its container id.
        SupportMapFragment mapFragment = null;
        for (Fragment fragment : info.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HistoryInfoMapFragment) {
                mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map_container);
            }
        }
        final GoogleMap[] map = new GoogleMap[1];
        // The array lets the anonymous callback hand the map out; map[0] is read at once, so the
        // callback must run during getMapAsync.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // All three fixes form one polyline, with markers only at the start and end; the end
        // marker's title is the 3000 m, 900 s summary.
        assertEquals(3, map[0].getPolylines().get(0).getPoints().size());
        List<MarkerOptions> markers = map[0].getMarkers();
        assertEquals(2, markers.size());
        assertEquals(22.30, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(22.34, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals("1.86 mi - 15:00", markers.get(1).getTitle());
        // The camera centres on the middle of the track's bounds: latitude (22.30 + 22.34) / 2 =
        // 22.32 and longitude (114.17 + 114.19) / 2 = 114.18.
        assertEquals(22.32, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(114.18, map[0].getCameraPosition().target.longitude, 1e-9);
        assertTrue(map[0].getCameraPosition().zoom > 10);

        // Turned with the map open, the screen starts anew on Details, each fragment once.
        HistoryInfoActivity turned = controller.recreate().get();
        assertEquals(2, turned.getSupportFragmentManager().getFragments().size());
        assertTrue(turned.findViewById(R.id.detailDataView).isShown());

        ListView list = list(main);
        // Row 2 is the older run with a single fix, whose map button is disabled.
        click(list.getAdapter().getView(2, null, list).findViewById(R.id.itemLayout));
        HistoryInfoActivity oneFix = Robolectric.buildActivity(HistoryInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(oneFix.findViewById(R.id.mapButton).isEnabled());
    }
}
