/*
 * Drives MainActivity under Robolectric through its side menu, its fragments and its settings
 * screen, and checks what each choice shows, starts or stores. Each test starts from default
 * settings and builds the activity with start(). The click helpers idle the main looper, so posted
 * work has run before the asserts. Robolectric records started activities and services without
 * running them, so tests read the intents back and build SettingsUnitsActivity from its intent
 * themselves. GlobalSettings is static and outlives any one activity, which is why a fresh start()
 * can show what an earlier screen stored.
 */
package com.evdafen.kuaifit_android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdafen.kuaifit_android.BLEHelper.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.evdafen.kuaifit_android.TestSupport.click;
import static com.evdafen.kuaifit_android.TestSupport.clickItem;
import static com.evdafen.kuaifit_android.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * GlobalSettings fields are static, so a value set by one test would carry into the next. This
     * reset restores the default user and units 0, which the settings screen shows as US.
     */
    @Before
    public void setUp() {
        TestSupport.resetSettings();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the returned
     * activity is laid out and showing its first fragment.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The layout puts the menu list directly inside MainLayout, so its parent is the view that
     * knows whether the menu is open; changing that nesting breaks this cast.
     */
    private static MainLayout menuLayout(MainActivity activity) {
        return (MainLayout) activity.findViewById(R.id.menu_list).getParent();
    }

    /**
     * In these tests row 0 is Home, 1 is History, 2 opens the live site in a browser and 3 is
     * Settings.
     */
    private static void openMenuAndChoose(MainActivity activity, int position) {
        click(activity.findViewById(R.id.menuButton));
        clickItem((ListView) activity.findViewById(R.id.menu_list), position);
    }

    @Test
    public void startShowsHomeAndStartsTheBluetoothService() {
        MainActivity activity = start();
        // Launching the activity must have started BluetoothLeService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), service.getComponent().getClassName());
        assertEquals("KUAIFIT", text(activity.getWindow().getDecorView(), R.id.activity_main_content_title));
        assertTrue(activity.findViewById(R.id.start_button).isShown());
        // Home hides the filter button, which only History shows among the screens checked here.
        assertFalse(activity.findViewById(R.id.filterButton).isShown());
        assertFalse(menuLayout(activity).isMenuShown());

        // Turned, the screen shows Home once, not over the restored one.
        MainActivity turned = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // recreate() brings back the saved fragment, so a count above one would mean Home was
        // added again on top of it.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void menuShowsEachScreenAndLiveOpensTheBrowser() {
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        click(activity.findViewById(R.id.menuButton));
        assertTrue(menuLayout(activity).isMenuShown());
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        assertEquals(4, list.getAdapter().getCount());
        // Passing no recycled view makes the adapter build a fresh row, so the texts and icon come
        // straight from position 1.
        View historyRow = list.getAdapter().getView(1, null, list);
        assertEquals("History", text(historyRow, R.id.menuItemName));
        assertEquals("Your past workouts", text(historyRow, R.id.menuItemInfo));
        assertNotNull(((ImageView) historyRow.findViewById(R.id.menuItemIcon)).getDrawable());

        clickItem(list, 1);
        assertEquals("HISTORY", text(root, R.id.activity_main_content_title));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment) instanceof HistoryFragment);
        assertTrue(activity.findViewById(R.id.filterButton).isShown());
        assertFalse(menuLayout(activity).isMenuShown());

        openMenuAndChoose(activity, 3);
        assertEquals("SETTINGS", text(root, R.id.activity_main_content_title));
        assertFalse(activity.findViewById(R.id.filterButton).isShown());

        // Row 2 starts a browser view intent instead of changing the fragment, and the menu stays
        // open afterwards.
        openMenuAndChoose(activity, 2);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.sportsite.example"), browser.getData());
        assertTrue(menuLayout(activity).isMenuShown());

        // Picking the screen already shown only closes the menu; assertSame shows the Settings
        // fragment was not replaced.
        Object settings = activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
        clickItem(list, 3);
        assertFalse(menuLayout(activity).isMenuShown());
        assertSame(settings, activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment));

        openMenuAndChoose(activity, 0);
        assertEquals("KUAIFIT", text(root, R.id.activity_main_content_title));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment) instanceof HomeFragment);

        click(activity.findViewById(R.id.menuButton));
        // With the menu open, back closes the menu and does not finish the activity.
        activity.onBackPressed();
        assertFalse(menuLayout(activity).isMenuShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unitsChosenInSettingsAreStoredAndShown() {
        // The controller is kept so that this same activity can be paused and resumed later, which
        // is when Settings shows the new choice.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        openMenuAndChoose(activity, 3);
        assertEquals("US", text(activity.getWindow().getDecorView(), R.id.current_setting_units_center));

        click(activity.findViewById(R.id.unitsRow));
        Intent unitsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsUnitsActivity.class.getName(), unitsIntent.getComponent().getClassName());
        // Robolectric only records the intent, so the units screen is built from it here.
        SettingsUnitsActivity units = Robolectric.buildActivity(SettingsUnitsActivity.class, unitsIntent).setup().get();
        assertTrue(units.findViewById(R.id.us_setting_checked).isShown());
        click(units.findViewById(R.id.metricSettingRow));
        assertTrue(units.findViewById(R.id.metric_setting_checked).isShown());
        assertFalse(units.findViewById(R.id.us_setting_checked).isShown());
        click(units.findViewById(R.id.backButton));
        assertTrue(units.isFinishing());

        // Pause and resume stand for returning from the units screen; both unit labels must then
        // read Metric.
        controller.pause().resume();
        assertEquals("Metric", text(activity.getWindow().getDecorView(), R.id.current_setting_units_center));
        assertEquals("Metric", text(activity.getWindow().getDecorView(), R.id.current_setting_units_bottom));

        // Clearing the in-memory value and starting a new activity shows that it reads the stored
        // choice back, with Metric stored as 1.
        GlobalSettings.CURRENT_UNITS_SETTING = 0;
        start();
        assertEquals(1, GlobalSettings.CURRENT_UNITS_SETTING.intValue());
    }

    @Test
    public void settingsFollowTheAccountAndSignOutIsStored() {
        MainActivity activity = start();
        openMenuAndChoose(activity, 3);
        assertTrue(activity.findViewById(R.id.signInButton).isShown());
        assertTrue(activity.findViewById(R.id.createAccountButton).isShown());
        assertFalse(activity.findViewById(R.id.signOutButton).isShown());

        // signInAsRunner writes user 1 and the token to shared preferences, so the next activity
        // starts signed in.
        TestSupport.signInAsRunner("token-runner-1");
        MainActivity signedIn = start();
        openMenuAndChoose(signedIn, 3);
        assertTrue(signedIn.findViewById(R.id.signOutButton).isShown());
        assertFalse(signedIn.findViewById(R.id.signInButton).isShown());

        click(signedIn.findViewById(R.id.signOutButton));
        assertTrue(signedIn.findViewById(R.id.signInButton).isShown());
        assertFalse(signedIn.findViewById(R.id.signOutButton).isShown());
        // The in-memory id is set back to 1 and then reloaded from shared preferences, to show
        // that sign-out was written there and not only kept in memory.
        GlobalSettings.CURRENT_USER_ID = 1;
        GlobalSettings.initFromSharedPreferences(signedIn);
        assertEquals(0, GlobalSettings.CURRENT_USER_ID);
        assertEquals("", GlobalSettings.TOKEN);
    }
}
