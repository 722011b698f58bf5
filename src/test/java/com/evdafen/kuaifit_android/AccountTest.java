/*
 * Drives the account screens of MainActivity, SignUpActivity, SignInActivity and
 * HistoryInfoActivity under Robolectric against a local WebApiServer that each test starts fresh
 * and stops afterwards. Each test builds an activity, types into fields and taps views through the
 * TestSupport helpers. It then takes the intent that screen started and builds the next screen
 * itself, since Robolectric does not launch it. Server replies arrive asynchronously, so tests
 * wait with waitFor or waitForDialogAfter before asserting. Results are checked on screen, in
 * GlobalSettings, in the local database and in broadcast intents, and for sign-up by reading the
 * stored profile back from the server.
 */
package com.evdafen.kuaifit_android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.countrypicker.CountryPicker;
import com.evdafen.kuaifit_android.BLEHelper.BLEResponse;
import com.evdafen.kuaifit_android.models.ActivityDbHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import webapi.WebApiServer;

import static com.evdafen.kuaifit_android.TestSupport.click;
import static com.evdafen.kuaifit_android.TestSupport.clickItem;
import static com.evdafen.kuaifit_android.TestSupport.latestDialogMessage;
import static com.evdafen.kuaifit_android.TestSupport.text;
import static com.evdafen.kuaifit_android.TestSupport.waitFor;
import static com.evdafen.kuaifit_android.TestSupport.waitForDialogAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create account, sign in, the token check, web history and web details against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started in setUp and stopped in tearDown, so every test sees the server's starting data;
     * userInfoOfAnotherShapeFailsTheTokenCheck stops it early to reuse its port.
     */
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        // Settings are reset before the server starts so a user or token left by an earlier test
        // cannot leak in; the sign-in test relies on CURRENT_USER_ID starting at 0.
        TestSupport.resetSettings();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The Robolectric application, used as the Context for system services and the database
     * helper.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets MainActivity up through its lifecycle, then opens the side menu and picks the given
     * entry: the tests use 3 for the screen with the account buttons and 1 for the history list.
     */
    private static ActivityController<MainActivity> startOnScreen(int menuPosition) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get().findViewById(R.id.menuButton));
        clickItem((ListView) controller.get().findViewById(R.id.menu_list), menuPosition);
        return controller;
    }

    /**
     * Takes the intent that from last started and fails unless it targets type. It then builds and
     * sets up that activity with the same intent, so its extras arrive as in a real launch.
     * getNextStartedActivity consumes the intent, so a second call sees the one after it.
     */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Writes the value straight into the EditText found by id; the cast fails if id names another
     * kind of view.
     */
    private static void type(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Opens the height dialog, switches it to metric when asked, sets one wheel per entry of
     * wheels and confirms. Imperial uses two wheels, feet then inches. Metric uses three, so 1, 7,
     * 5 reads back as 175 cm. wheels must hold at least as many values as the chosen wheel set, or
     * the loop throws.
     */
    private static void chooseHeight(SignUpActivity activity, boolean metric, int... wheels) {
        click(activity.findViewById(R.id.heightInput));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (metric) click(dialog.findViewById(R.id.metricButton));
        int[] ids = metric ? new int[]{R.id.metricLeftNumberPicker, R.id.metricCenterNumberPicker, R.id.metricRightNumberPicker}
                : new int[]{R.id.feetNumberPicker, R.id.inchesNumberPicker};
        for (int i = 0; i < ids.length; i++) {
            ((CustomNumberPicker) dialog.findViewById(ids[i])).setValue(wheels[i]);
        }
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Fills every required field except height and weight, which each test sets itself, with a
     * matching password pair, so a mismatch can be tested by changing one field.
     */
    private static void fillForm(SignUpActivity activity, String email) {
        type(activity, R.id.emailInput, email);
        type(activity, R.id.passwordInput, "pass1234");
        type(activity, R.id.confirmInput, "pass1234");
        type(activity, R.id.nameInput, "walker");
        type(activity, R.id.firstNameInput, "Wendy");
        type(activity, R.id.lastNameInput, "Walker");
        click(activity.findViewById(R.id.coutryInput));
        // The country picker shows as a fragment tagged COUNTRY_PICKER rather than a dialog; its
        // root view is the ListView of countries.
        CountryPicker picker = (CountryPicker) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView countries = (ListView) picker.getView();
        // Scans every row and taps the one equal to Canada; if no row matches, nothing is tapped
        // and the country assertion later fails.
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if (countries.getAdapter().getItem(i).equals("Canada")) clickItem(countries, i);
        }
        click(activity.findViewById(R.id.genderInput));
        // Item 1 of the gender list, read back as Female below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(activity.findViewById(R.id.birthdayInput));
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 5 is June and the server stores 1990-06-15.
        datePicker.updateDate(1990, 5, 15);
        click(datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Reads back what sign-up sent. It asks the server for a token with the fixed form password,
     * then fetches the user with that user id and token and returns the first profile in its user
     * array. getString throws if the token reply lacks user or token.
     */
    private static JSONObject storedProfile(String email) throws Exception {
        JSONObject token = TestSupport.post("/token/new.json", "username=" + email + "&password=pass1234");
        return TestSupport.post("/api/get_user_with_token/", "user=" + token.getString("user") + "&token=" + token.getString("token"))
                .getJSONArray("user").getJSONObject(0);
    }

    @Test
    public void createAccountChecksTheFormAndPostsMetricValues() throws Exception {
        // Menu entry 3 is the screen holding the create account button.
        MainActivity main = startOnScreen(3).get();
        click(main.findViewById(R.id.createAccountButton));
        SignUpActivity signUp = next(main, SignUpActivity.class);

        // Submitting the empty form must stop at the required fields check.
        click(signUp.findViewById(R.id.signUpButton));
        assertEquals("Please fill in all of the required fields.", latestDialogMessage());

        fillForm(signUp, "wendy@example.com");
        assertEquals("Canada", text(signUp.findViewById(android.R.id.content), R.id.coutryInput));
        assertEquals("Female", text(signUp.findViewById(android.R.id.content), R.id.genderInput));
        // 5 ft 10 in is 70 in; times 2.54 gives the 177.8 cm checked on the server.
        chooseHeight(signUp, false, 5, 10);
        assertEquals("5' 10\"", text(signUp.findViewById(android.R.id.content), R.id.heightInput));
        // 150 lb times 0.45359 is about 68.04 kg, the weight the server must receive.
        type(signUp, R.id.weightInput, "150");
        // A confirm value that differs from the password must be caught; the confirm field is
        // restored right after.
        type(signUp, R.id.confirmInput, "other");
        click(signUp.findViewById(R.id.signUpButton));
        assertEquals("These passwords don't match. Try again.", latestDialogMessage());

        type(signUp, R.id.confirmInput, "pass1234");
        // Keeping the dialog shown before the tap lets waitForDialogAfter tell the reply's new
        // dialog apart from the mismatch dialog still on record.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(signUp.findViewById(R.id.signUpButton));
        assertEquals("Please check your email and click the activation button in the message we just sent you.", waitForDialogAfter(before));
        JSONObject profile = storedProfile("wendy@example.com");
        assertEquals(177.8, profile.getDouble("height"), 0.01);
        assertEquals(68.04, profile.getDouble("weight"), 0.01);
        assertEquals("1990-06-15", profile.getString("birthday").substring(0, 10));

        // A second fresh sign-up screen checks the metric path: height and weight go out
        // unconverted, 175 cm and 70 kg.
        SignUpActivity metric = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        fillForm(metric, "metric@example.com");
        chooseHeight(metric, true, 1, 7, 5);
        assertEquals("175 cm", text(metric.findViewById(android.R.id.content), R.id.heightInput));
        click(metric.findViewById(R.id.weightMetricButton));
        type(metric, R.id.weightInput, "70");
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(metric.findViewById(R.id.signUpButton));
        waitForDialogAfter(before);
        profile = storedProfile("metric@example.com");
        assertEquals(175, profile.getDouble("height"), 0.01);
        assertEquals(70, profile.getDouble("weight"), 0.01);

        // The runner account already exists in the server's starting data, so this sign-up must be
        // refused.
        SignUpActivity taken = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        fillForm(taken, "runner@example.com");
        chooseHeight(taken, false, 5, 6);
        type(taken, R.id.weightInput, "130");
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(taken.findViewById(R.id.signUpButton));
        assertEquals("This email is already registered.", waitForDialogAfter(before));
    }

    @Test
    public void signInStoresTheAccountAndMovesSignedOutActivities() throws Exception {
        // An activity inserted while CURRENT_USER_ID is 0 and closed with an empty reading and
        // zero speed counts as recorded while signed out; sign-in then offers to move it to the
        // account.
        ActivityDbHelper dbHelper = new ActivityDbHelper(context());
        long signedOutActivity = dbHelper.insertNewTrainingActivity("Run");
        dbHelper.updateTrainingActivity(new BLEResponse(), signedOutActivity, 0);

        ActivityController<MainActivity> mainController = startOnScreen(3);
        click(mainController.get().findViewById(R.id.signInButton));
        final SignInActivity signIn = next(mainController.get(), SignInActivity.class);
        click(signIn.findViewById(R.id.signInButton));
        assertEquals("Please fill in all of the required fields.", latestDialogMessage());

        type(signIn, R.id.signInEmailInput, "runner@example.com");
        type(signIn, R.id.signInPasswordInput, "wrong");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(signIn.findViewById(R.id.signInButton));
        assertEquals("The email or password is incorrect.", waitForDialogAfter(before));
        // A refused sign-in leaves the user at 0.
        assertEquals(0, GlobalSettings.CURRENT_USER_ID);

        // The right password for the runner account on the server.
        type(signIn, R.id.signInPasswordInput, "secret1");
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(signIn.findViewById(R.id.signInButton));
        assertEquals("Add the activities recorded while signed out to this account?", waitForDialogAfter(before));
        // Accepting the dialog moves the signed-out activity to the account and closes the sign-in
        // screen, which the next two assertions check.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(signIn.isFinishing());
        assertFalse(dbHelper.hasNoUserActivities());

        // Clearing the in-memory user and reloading from shared preferences proves the user id and
        // token were saved, not only held in GlobalSettings.
        GlobalSettings.setDefaultUser();
        GlobalSettings.initFromSharedPreferences(context());
        assertEquals(1, GlobalSettings.CURRENT_USER_ID);
        assertEquals("token-runner-1", GlobalSettings.TOKEN);
        // Pausing and resuming lets MainActivity redraw the account screen for the signed-in user,
        // so the sign out button shows.
        mainController.pause().resume();
        assertTrue(mainController.get().findViewById(R.id.signOutButton).isShown());
    }

    /**
     * Signs in as the runner with the given token, enables the Bluetooth adapter and the GPS and
     * network providers so the start button's checks pass, then taps start, which begins the token
     * check against the server. Returns without waiting for the reply.
     */
    private static MainActivity startTrainingSignedIn(String token) {
        TestSupport.signInAsRunner(token);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.start_button));
        return main;
    }

    @Test
    public void tokenCheckRefreshesTheProfileBeforeTraining() throws Exception {
        final MainActivity main = startTrainingSignedIn("token-runner-1");
        // The token check replies asynchronously, so the test polls until the start button's
        // follow-up activity has been started.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        assertEquals(DeviceListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Weight, gender and age come from the server's profile for the runner, showing the check
        // copied them into GlobalSettings.
        assertEquals(60f, GlobalSettings.WEIGHT_IN_KILOGRAM, 0.001);
        assertEquals("Female", GlobalSettings.GENDER);
        assertEquals(36, GlobalSettings.USER_AGE);
    }

    @Test
    public void expiredTokenShowsTheDialogAndSignsOut() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity main = startTrainingSignedIn("stale-token");
        // A token the server does not accept shows the expiry dialog and signs the user out to 0.
        assertEquals("Your token is expired, please login again.", waitForDialogAfter(before));
        assertEquals(0, GlobalSettings.CURRENT_USER_ID);
        // Nothing has started yet: the device list opens only once the dialog is confirmed.
        assertNull(shadowOf(main).peekNextStartedActivity());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(DeviceListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userInfoOfAnotherShapeFailsTheTokenCheck() throws Exception {
        // Frees the server's port and binds a bare HttpServer on the same loopback port, so the
        // app's requests reach a handler that answers every path with an empty JSON object.
        int port = server.getPort();
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        other.createContext("/", exchange -> {
            // The declared length 2 matches the two bytes written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        other.start();
        try {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            startTrainingSignedIn("token-runner-1");
            // A reply without the expected user data is handled the same way as an expired token.
            assertEquals("Your token is expired, please login again.", waitForDialogAfter(before));
            assertEquals(0, GlobalSettings.CURRENT_USER_ID);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            other.stop(0);
        }
    }

    /**
     * Polls until the adapter holds rows activities plus one, because position 0 is the header row
     * placed before the activities.
     */
    private static void waitForRows(final ListView list, final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows + 1;
            }
        });
    }

    /**
     * Builds the view for a row with no recycled view and reads its activity type text.
     */
    private static String rowMode(ListView list, int row) {
        return text(list.getAdapter().getView(row, null, list), R.id.typeText);
    }

    @Test
    public void webHistoryListsTheAccountsActivitiesWithSortAndFilter() throws Exception {
        // A signed-in token is needed for the web list; without one the warning checked in the
        // next test appears.
        TestSupport.signInAsRunner("token-runner-1");
        MainActivity main = startOnScreen(1).get();
        ListView list = (ListView) main.findViewById(R.id.historyListView);
        // The web button switches the list to the server's history for the account, which holds
        // three activities.
        click(main.findViewById(R.id.webButton));
        waitForRows(list, 3);
        assertEquals("Run", rowMode(list, 1));
        assertEquals("Cycle", rowMode(list, 2));
        assertFalse(text(list.getAdapter().getView(1, null, list), R.id.timeText).isEmpty());
        // Row 3 is the server's 3.23 mile run lasting 30 minutes.
        assertEquals("3.23 mi - 30:00", text(list.getAdapter().getView(3, null, list), R.id.dataText));

        // The filter screen is started for a result, so the test builds it from that intent and
        // hands its result back to MainActivity by hand.
        click(main.findViewById(R.id.filterButton));
        Intent filterIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        HistoryFilterActivity filter = Robolectric.buildActivity(HistoryFilterActivity.class, filterIntent).setup().get();
        // Each check is tapped through its parent row, the view that takes the click.
        click((View) filter.findViewById(R.id.historySortDistanceCheck).getParent());
        click((View) filter.findViewById(R.id.historyFilterRunCheck).getParent());
        click(filter.findViewById(R.id.doneButton));
        shadowOf(main).receiveResult(filterIntent, android.app.Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // Only runs remain, sorted by distance, longest first: 4.97 mi above 3.23 mi.
        waitForRows(list, 2);
        assertEquals("4.97 mi - 48:20", text(list.getAdapter().getView(1, null, list), R.id.dataText));
        assertEquals("3.23 mi - 30:00", text(list.getAdapter().getView(2, null, list), R.id.dataText));
        assertSentToThisAppOnly(NetworkHelper.ACTION_GET_HISTORY_SUCCESS);

        // Leaving the history for the account screen must unregister the receiver for history
        // replies.
        click(main.findViewById(R.id.menuButton));
        clickItem((ListView) main.findViewById(R.id.menu_list), 3);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(NetworkHelper.ACTION_GET_HISTORY_SUCCESS)));
    }

    /** Activity data goes out to this app alone, not to any app that listens for the action. */
    private static void assertSentToThisAppOnly(String action) {
        // Only broadcasts with the given action are checked; if none was sent the loop asserts
        // nothing, so callers first wait for the reply to reach the screen.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals(action)) assertEquals(context().getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void webHistoryWarnsWithoutTokenAndWhenOffline() {
        // No user is signed in after the reset, so the web button shows the no-user warning
        // instead of loading.
        MainActivity main = startOnScreen(1).get();
        click(main.findViewById(R.id.webButton));
        assertTrue(main.findViewById(R.id.noUserWarning).isShown());
        assertFalse(main.findViewById(R.id.webLoading).isShown());

        // Back on the local list, the active network is removed so the next web tap fails with a
        // network error dialog.
        click(main.findViewById(R.id.localButton));
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(main.findViewById(R.id.webButton));
        assertEquals("Network error.", latestDialogMessage());
    }

    @Test
    public void webDetailsComeFromTheServerAndTheGraphShowsTheWebView() throws Exception {
        TestSupport.signInAsRunner("token-runner-1");
        MainActivity main = startOnScreen(1).get();
        ListView list = (ListView) main.findViewById(R.id.historyListView);
        click(main.findViewById(R.id.webButton));
        waitForRows(list, 3);
        // Tapping the item layout of row 3 opens the details of that server activity.
        click(list.getAdapter().getView(3, null, list).findViewById(R.id.itemLayout));
        final HistoryInfoActivity info = next(main, HistoryInfoActivity.class);
        // Details load from the server, so the test waits for the data view to show.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.findViewById(R.id.detailDataView).isShown();
            }
        });
        View root = info.findViewById(android.R.id.content);
        assertEquals("Run", text(root, R.id.detailActivityType));
        assertFalse(text(root, R.id.detailStartTime).isEmpty());
        assertEquals("3.23", text(root, R.id.detailDistance));
        assertEquals("30:00", text(root, R.id.detailTime));
        assertEquals("152", text(root, R.id.detailAvgHeartRate));
        assertEquals("410", text(root, R.id.detailCalories));
        assertFalse(info.findViewById(R.id.mapButton).isShown());
        assertSentToThisAppOnly(NetworkHelper.ACTION_GET_HISTORY_DETAIL_SUCCESS);

        click(info.findViewById(R.id.graphButton));
        WebView webView = (WebView) info.findViewById(R.id.webGraph);
        assertTrue(webView.isShown());
        // The graph loads the server's web page for activity 101. It sends Basic authorization
        // built from user id 1 and the token, joined by a colon and Base64 encoded without line
        // breaks.
        assertEquals("https://api.service.example/activity_webview_details/101/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Basic " + Base64.encodeToString("1:token-runner-1".getBytes(), Base64.NO_WRAP),
                shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
