/*
 * Draws line charts of one activity's sensor readings or, for web activities, loads a server page
 * into a WebView instead. For local activities, onCreate sets the defaults: time on X, speed on
 * the left axis and nothing on the right. onCreateView then reads the readings twice, once
 * labelled by activityDuration and once by activityDistance, fills dataValMap and xValMap through
 * parseData, and draws with setChartData. updateXAxis and updateYAxis, called with the tapped
 * view, change mCurrentXAxis, mCurrentLeftYAxis and mCurrentRightYAxis and redraw. Both axis
 * formatters read those same fields each time labels are drawn, so the labels follow the current
 * choice.
 */
package com.evdafen.kuaifit_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evdafen.kuaifit_android.models.ActivityDbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryInfoGraphFragment extends Fragment {

    private static final String TAG = "HistoryGraph";
    /**
     * X axis kinds; they are also the outer keys of dataValMap and xValMap.
     */
    private static final int X_AXIS_TIME = 0;
    private static final int X_AXIS_DISTANCE = 1;
    /**
     * The Y series constants equal the child index of the toggle button tapped in updateYAxis.
     * Index 3 has no series, so calorie rate is 4.
     */
    private static final int Y_AXIS_SPEED = 0;
    private static final int Y_AXIS_HEART_RATE = 1;
    private static final int Y_AXIS_CADENCE = 2;
    private static final int Y_AXIS_CALORIE_RATE = 4;
    /**
     * Marks a side with no line; when both sides hold it, setChartData shows the empty-graph view
     * instead of the chart.
     */
    private static final int Y_AXIS_NONE = -1;

    private String mActivityID;
    private String mActivityType; //"local" / "web"

    private ActivityDbHelper mDbHelper;
    private LineChart mChart;

    //store chart data in a 2D hashmap: {x:{y:data}}
    private HashMap<Integer, HashMap<Integer, ArrayList<Entry>>> dataValMap;
    /**
     * X-axis label strings per X axis kind, in the same order as the entries of the matching
     * series in dataValMap.
     */
    private HashMap<Integer, ArrayList<String>> xValMap;

    /**
     * Current choices, shared by updateXAxis, updateYAxis, setChartData and both formatters. Each
     * Y side holds a Y series constant or Y_AXIS_NONE, and the two sides never hold the same
     * series other than Y_AXIS_NONE.
     */
    private int mCurrentXAxis;
    private int mCurrentLeftYAxis;
    private int mCurrentRightYAxis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mActivityID = getArguments().getString("com.com.evdafen.kuaifit_android.HistoryInfoActivity.activityID");
            mActivityType = getArguments().getString("com.com.evdafen.kuaifit_android.HistoryInfoActivity.historyType");
        }
        if (mActivityType == null) {
            mActivityType = "local";// "local" as default
        }
        // The helper and chart defaults are set up only for local activities; web activities show
        // the WebView instead of the chart.
        if (mActivityType.equals("local")){
            mDbHelper = new ActivityDbHelper(getActivity().getApplicationContext());
            mCurrentXAxis = X_AXIS_TIME;
            mCurrentLeftYAxis = Y_AXIS_SPEED;
            mCurrentRightYAxis = Y_AXIS_NONE;
        }
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_info_graph, container, false);
        View localGraph = rootView.findViewById(R.id.localGraph);
        WebView webGraph = (WebView) rootView.findViewById(R.id.webGraph);
        if (mActivityType.equals("local")){
            localGraph.setVisibility(View.VISIBLE);
            webGraph.setVisibility(View.INVISIBLE);

            //update unit text
            TextView speedUnitText = (TextView) rootView.findViewById(R.id.graphSpeedUnit);
            TextView historyGraphDistanceText = (TextView) rootView.findViewById(R.id.historyGraphDistanceText);
            TextView elevationUnitText = (TextView) rootView.findViewById(R.id.graphElevationUnit);
            // Units setting 0 is imperial; any other value gets the metric labels.
            if (GlobalSettings.CURRENT_UNITS_SETTING.intValue() == 0) { // imperial units
                speedUnitText.setText("(mi/h)");
                elevationUnitText.setText("ft");
                historyGraphDistanceText.setText("DISTANCE (mi)");
            } else { //metric as default
                speedUnitText.setText("(km/h)");
                elevationUnitText.setText("m");
                historyGraphDistanceText.setText("DISTANCE (km)");
            }

            //init
            mChart = (LineChart) rootView.findViewById(R.id.chart);
            // initChart configures mChart, so it runs after mChart is found and before
            // setChartData gives it data.
            initChart();
            //retrieve data
            ArrayList<HashMap<String, String>> sensorReadings = mDbHelper.getSensorReadingsFromActivityID(mActivityID,"activityDuration");
            ArrayList<HashMap<String,String>> sensorReadingsWithDist = mDbHelper.getSensorReadingsFromActivityID(mActivityID,"activityDistance");
            // Created empty here and filled by parseData; setChartData reads them with the current
            // X axis kind as key.
            dataValMap = new HashMap<>();
            xValMap = new HashMap<>();

            //parse data into chart accepted format
            parseData(sensorReadings, X_AXIS_TIME);
            parseData(sensorReadingsWithDist, X_AXIS_DISTANCE);

            setChartData();
        } else {
            localGraph.setVisibility(View.INVISIBLE);
            webGraph.setVisibility(View.VISIBLE);

            HashMap<String, String> headers = new HashMap<>();
            // The Basic credential is the Base64 of "userId:token", on one line.
            String originstr = String.format("%d:%s", GlobalSettings.CURRENT_USER_ID, GlobalSettings.TOKEN);
            String encodeString = Base64.encodeToString(originstr.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", "Basic " + encodeString);
            // The Authorization header built above is sent with this page request.
            webGraph.loadUrl(String.format("%s/activity_webview_details/%s/", "https://api.service.example", mActivityID), headers);

            webGraph.getSettings().setJavaScriptEnabled(true);
        }

        return rootView;
    }

    /**
     * Sets up the chart once: no description or legend, pinch zoom, X axis at the bottom, both Y
     * axes starting at zero, and the formatters. Each Y formatter is told which side it serves, so
     * it can check that side's series when drawing.
     */
    private void initChart() {
        mChart.setDescription(null);

        //disable default legend
        Legend legend = mChart.getLegend();
        legend.setEnabled(false);

        //enable pinch-zoom
        mChart.setPinchZoom(true);

        //set x axis to bottom
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setTextColor(getResources().getColor(R.color.white));
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new CustomXAxisValueFormatter() );
        xAxis.setAxisLineColor(getResources().getColor(R.color.edit_text_hint_color));

        // format right axis
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setAxisMinValue(0);
        rightAxis.setDrawGridLines(false);
        rightAxis.setTextColor(getResources().getColor(R.color.white));
        rightAxis.setValueFormatter(new CustomYAxisValueFormatter(CustomYAxisValueFormatter.RIGHT_Y_AXIS));

        // format left axis
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setAxisMinValue(0);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTextColor(getResources().getColor(R.color.white));
        leftAxis.setValueFormatter(new CustomYAxisValueFormatter(CustomYAxisValueFormatter.LEFT_Y_AXIS));

    }

    /**
     * Turns one list of readings into four series for one X axis kind. Reading i becomes the Entry
     * at x-index i of each series and the label at position i of xVals, so all lines share the
     * labels. Every reading needs speedMilesPerHour, bpm, cadence and calorieRate values that
     * parse as floats.
     */
    private void parseData(ArrayList<HashMap<String, String>> sensorReadings, int XAxisType) {
        //format: {x:{y:{y-val}}}
        ArrayList<String> xVals = new ArrayList<>();
        HashMap<Integer, ArrayList<Entry>> valMap = new HashMap<>();
        ArrayList<Entry> speedVals = new ArrayList<>();
        ArrayList<Entry> heartRateVals = new ArrayList<>();
        ArrayList<Entry> cadenceVals = new ArrayList<>();
        ArrayList<Entry> calorieRateVals = new ArrayList<>();
        String XAxisName = "activityDuration";
        if (XAxisType == X_AXIS_DISTANCE) {
            XAxisName = "activityDistance";
        }
        for (int i = 0; i < sensorReadings.size(); i++) {
            HashMap<String, String> tempReading = sensorReadings.get(i);
            xVals.add(tempReading.get(XAxisName));
            speedVals.add(new Entry(Float.parseFloat(tempReading.get("speedMilesPerHour")), i));
            heartRateVals.add(new Entry(Float.parseFloat(tempReading.get("bpm")), i));
            cadenceVals.add(new Entry(Float.parseFloat(tempReading.get("cadence")), i));
            calorieRateVals.add(new Entry(Float.parseFloat(tempReading.get("calorieRate")), i));
        }

        valMap.put(Y_AXIS_SPEED, speedVals);
        valMap.put(Y_AXIS_HEART_RATE, heartRateVals);
        valMap.put(Y_AXIS_CADENCE, cadenceVals);
        // Keyed by Y_AXIS_CALORIE_RATE (4), so the key equals the calorie button's index in
        // updateYAxis.
        valMap.put(Y_AXIS_CALORIE_RATE, calorieRateVals);
        dataValMap.put(XAxisType, valMap);
        xValMap.put(XAxisType, xVals);
    }

    /**
     * Builds up to two line sets from the current X axis kind and the series chosen for each side,
     * or shows the empty-graph view when neither side has a series.
     */
    private void setChartData () {
        //get the empty-graph view that follows the chart
        ViewGroup parent = (ViewGroup) mChart.getParent();
        //this will make the assumption that if mChart exists in parent, emptyGraphView must exist
        View emptyGraphView = parent.getChildAt(parent.indexOfChild(mChart) + 1);
        if (mCurrentLeftYAxis == Y_AXIS_NONE && mCurrentRightYAxis == Y_AXIS_NONE) {
            mChart.setVisibility(View.INVISIBLE);
            emptyGraphView.setVisibility(View.VISIBLE);
        } else {
            mChart.setVisibility(View.VISIBLE);
            emptyGraphView.setVisibility(View.INVISIBLE);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            //plot
            mChart.getAxisLeft().setEnabled(false);
            if (mCurrentLeftYAxis != Y_AXIS_NONE) {
                mChart.getAxisLeft().setEnabled(true);
                //1st line
                LineDataSet set1 = new LineDataSet(dataValMap.get(mCurrentXAxis).get(mCurrentLeftYAxis), "Left DataSet");
                set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                set1.setColor(getResources().getColor(R.color.vc_orangeColor));
                set1.setDrawCircles(false);
                set1.setLineWidth(1.5f);
                set1.setFillAlpha(65);
                set1.setFillColor(getResources().getColor(R.color.vc_orangeColor));
                set1.setDrawFilled(true);
                set1.setHighlightEnabled(false);
                dataSets.add(set1);
            }

            mChart.getAxisRight().setEnabled(false);
            if (mCurrentRightYAxis != Y_AXIS_NONE) {
                mChart.getAxisRight().setEnabled(true);
                //2nd line
                LineDataSet set2 = new LineDataSet(dataValMap.get(mCurrentXAxis).get(mCurrentRightYAxis), "Right DataSet");
                set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
                set2.setColor(getResources().getColor(R.color.vc_blueColor));
                set2.setDrawCircles(false);
                set2.setLineWidth(1.5f);
                set2.setFillAlpha(65);
                set2.setFillColor(getResources().getColor(R.color.vc_blueColor));
                set2.setDrawFilled(true);
                set2.setHighlightEnabled(false);

                dataSets.add(set2);
            }

            // create a data object with the datasets
            LineData data = new LineData(xValMap.get(mCurrentXAxis), dataSets);
            data.setDrawValues(false);

            // set data
            mChart.setData(data);
            //redraw
            mChart.invalidate();
        }

    }

    /**
     * Handles a tap on the time or distance button; a tap on the kind already selected does
     * nothing. It swaps the pressed background on the buttons, found among the activity's views,
     * and then redraws with the other set of series.
     */
    public void updateXAxis(View v) {
        if (v.getId() == R.id.historyGraphDistanceBtn && mCurrentXAxis != X_AXIS_DISTANCE) {
            mCurrentXAxis = X_AXIS_DISTANCE;

            getActivity().findViewById(R.id.historyGraphTimeBtn).setBackgroundResource(R.drawable.nav_button_bg);
            getActivity().findViewById(R.id.historyGraphDistanceBtn).setBackgroundResource(R.drawable.valencell_nav_button_bg_pressed);

            setChartData();
        }

        if (v.getId() == R.id.historyGraphTimeBtn && mCurrentXAxis != X_AXIS_TIME) {
            mCurrentXAxis = X_AXIS_TIME;

            getActivity().findViewById(R.id.historyGraphDistanceBtn).setBackgroundResource(R.drawable.nav_button_bg);
            getActivity().findViewById(R.id.historyGraphTimeBtn).setBackgroundResource(R.drawable.valencell_nav_button_bg_pressed);

            setChartData();
        }
    }

    /**
     * Toggles the tapped series, using the button's index among its siblings as the series key. A
     * tap on a side's current series clears that side. Otherwise the series goes right when only
     * the left is in use, goes left when the left is free, and is ignored when both sides are in
     * use. From the defaults, tapping heart rate (index 1) puts it on the right in blue; tapping
     * speed then clears the left, and a later cadence tap (index 2) fills the left in orange.
     */
    public void updateYAxis(View btn) {
        ViewGroup parent = (ViewGroup) btn.getParent();
        int index = parent.indexOfChild(btn);
        TextView graphUnit = (TextView)  btn.findViewWithTag("graph_unit");
        Log.i(TAG, "updateYAxis: " + index);

        if (index == 3) return; //index 3 has no chart data
        if (index == mCurrentLeftYAxis) {
            mCurrentLeftYAxis = Y_AXIS_NONE;
            btn.setBackground(null);
            graphUnit.setTextColor(getResources().getColor(R.color.white));

        } else if (index == mCurrentRightYAxis) {
            mCurrentRightYAxis = Y_AXIS_NONE;
            btn.setBackground(null);
            graphUnit.setTextColor(getResources().getColor(R.color.white));

        } else if (mCurrentLeftYAxis != Y_AXIS_NONE && mCurrentRightYAxis == Y_AXIS_NONE) {
            mCurrentRightYAxis = index;
            btn.setBackgroundResource(R.mipmap.graph_topbar_active_blue);
            graphUnit.setTextColor(getResources().getColor(R.color.vc_blueColor));

        } else if (mCurrentLeftYAxis == Y_AXIS_NONE){
            mCurrentLeftYAxis = index;
            btn.setBackgroundResource(R.mipmap.graph_topbar_active_orange);
            graphUnit.setTextColor(getResources().getColor(R.color.vc_orangeColor));
        } else {
            return;
        }

        //update graph
        setChartData();
    }

    /**
     * Labels the X axis from the stored label strings, which must parse as whole numbers. The
     * meaning follows mCurrentXAxis at the time of drawing.
     */
    public class CustomXAxisValueFormatter implements XAxisValueFormatter {

        @Override
        public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
            String formattedVal;
            int intData= Integer.parseInt(original);

            // Distance labels are metres. With units setting 1 the factor is 1.60934^0 = 1, so
            // 5000 gives "5.00" km; with setting 0 it is 1/1.60934, giving "3.11" mi.
            if (mCurrentXAxis == X_AXIS_DISTANCE) {
                //format the distance into a friendly string, in the current units
                formattedVal = String.format("%.2f", intData / 1000.0f * Math.pow(1.60934, GlobalSettings.CURRENT_UNITS_SETTING - 1));
            } else {
                //format the time into a friendly string
                int hour = intData / 3600;
                // Time labels are seconds: 125 gives "2:05" and 3725 gives "1:02:05".
                if (hour > 0) {
                    int minute = (intData % 3600) / 60;
                    int second = (intData) % 60;
                    formattedVal = String.format("%d:%02d:%02d", hour, minute, second);
                } else {
                    int minute = intData / 60;
                    int second = (intData) % 60;
                    formattedVal = String.format("%d:%02d", minute,second);
                }
            }
            return formattedVal;
        }

    }

    /**
     * Labels one Y axis. Speed labels are converted to the current units, while every other series
     * prints its value with one decimal.
     */
    public class CustomYAxisValueFormatter implements YAxisValueFormatter {
        private static final int LEFT_Y_AXIS = 0;
        private static final int RIGHT_Y_AXIS = 1;
        /**
         * LEFT_Y_AXIS or RIGHT_Y_AXIS, fixed at construction, so each instance checks only its own
         * side's series.
         */
        private int currentYAxis;

        public CustomYAxisValueFormatter(int LR) {
            this.currentYAxis = LR;
        }

        /**
         * Called when drawing the Y-axis labels to find out what to draw.
         *
         * @param value the y value
         * @param yAxis the axis being drawn
         * @return the string to be drawn
         */
        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            String formattedVal;
            // Speed values are miles per hour. The factor 1.60934^setting leaves them unchanged
            // for setting 0 and converts them to km/h for setting 1, so 10 shows as "10.00" or
            // "16.09".
            if ((this.currentYAxis == LEFT_Y_AXIS && mCurrentLeftYAxis == Y_AXIS_SPEED) || (this.currentYAxis == RIGHT_Y_AXIS && mCurrentRightYAxis == Y_AXIS_SPEED) ) {
                // speed in the current units
                formattedVal = String.format("%.2f", value * Math.pow(1.60934, GlobalSettings.CURRENT_UNITS_SETTING));
            } else {
                formattedVal = String.format("%.1f", value);
            }
            return formattedVal;
        }
    }
}
