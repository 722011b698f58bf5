/*
 * Exercises the path from the Home start button to a stored workout. One test walks the checks
 * that come before training (Bluetooth support, Bluetooth on, then the location providers) through
 * their dialogs to DeviceListActivity. The other binds a real BluetoothLeService, feeds in scan
 * results and connects a band. It then plays heart-rate, speed-and-cadence, device and GPS updates
 * through the Gatt callback and the location manager, advancing the Robolectric clock so the
 * durations are known. Finally it checks the database rows written while recording and on stop,
 * and reads the workout back in History and its detail screen.
 */
package com.evdafen.kuaifit_android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.evdafen.kuaifit_android.BLEHelper.BluetoothLeService;
import com.evdafen.kuaifit_android.models.ActivityDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.UUID;

import static com.evdafen.kuaifit_android.TestSupport.click;
import static com.evdafen.kuaifit_android.TestSupport.clickItem;
import static com.evdafen.kuaifit_android.TestSupport.count;
import static com.evdafen.kuaifit_android.TestSupport.latestDialogMessage;
import static com.evdafen.kuaifit_android.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start training from Home, then record a workout through the device list and the service. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
    /**
     * Carries the 0xd2-headed packets, here sport type and heart-rate zone, apart from the
     * standard heart-rate and speed characteristics.
     */
    private static final UUID KUAI_DATA = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    @Before
    public void setUp() {
        // Units reset to 0, which shows as US; this is why History shows miles at the end.
        TestSupport.resetSettings();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The start button reads these provider states to choose which dialog, if any, it shows.
     */
    private static void setProviders(boolean gps, boolean network) {
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /**
     * A fresh MainActivity for each press, so each step's dialog and started intent come from that
     * press alone.
     */
    private static MainActivity pressStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.start_button));
        return main;
    }

    /**
     * Gives the class name for an explicit intent, the action for an implicit one, and null when
     * nothing was started.
     */
    private static String nextStarted(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void startTrainingChecksBluetoothThenLocation() {
        // Bluetooth support is a static shadow setting; it is turned back on once its dialog has
        // been seen, so the later steps get past that check.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = pressStart();
        assertEquals("This device does not support Bluetooth.", latestDialogMessage());
        assertNull(nextStarted(main));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        main = pressStart();
        assertEquals("Please enable Bluetooth first.", latestDialogMessage());
        assertNull(nextStarted(main));

        // With Bluetooth on and both providers off, the app asks to enable location, and yes opens
        // the location settings instead of the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setProviders(false, false);
        main = pressStart();
        assertEquals("Your location service seems to be disabled, do you want to enable it?", latestDialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(main));

        // With only the network provider on, the app suggests GPS, and declining still goes on to
        // the device list.
        setProviders(false, true);
        main = pressStart();
        assertEquals("Do you want to enable GPS to improve accuracy.", latestDialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(DeviceListActivity.class.getName(), nextStarted(main));

        setProviders(true, true);
        main = pressStart();
        assertEquals(DeviceListActivity.class.getName(), nextStarted(main));
    }

    /**
     * Each int is cut to its low byte so values from 0x80 up fit, and the UUID marks which
     * measurement the bytes are.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        return characteristic;
    }

    /**
     * Calls the callback the app registered on this Gatt as if the band had sent a notification,
     * then idles the main looper so any UI work it posts has run.
     */
    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Advancing one second first makes each heart rate add one second of recorded time.
     */
    private static void heartRate(BluetoothGatt gatt, int... bytes) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        notify(gatt, characteristic(BluetoothLeService.HEART_RATE_MEASUREMENT, bytes));
    }

    /** Running speed and cadence; it comes in the same second as the heart rate before it. */
    private static void speedCadence(BluetoothGatt gatt, int... bytes) {
        notify(gatt, characteristic(BluetoothLeService.RUNNING_SPEED_CADENCE_MEASUREMENT, bytes));
    }

    /**
     * Advances the clock a second and stamps the location with the new time before the shadow
     * LocationManager delivers it.
     */
    private static void gpsFix(double latitude, double longitude) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordAWorkoutFromTheDeviceList() {
        // Granting scan, connect and fine location lets DeviceListActivity scan and connect
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        setProviders(true, true);
        MainActivity main = pressStart();
        Intent deviceListIntent = shadowOf(main).getNextStartedActivity();

        // setupService hands this test the service instance itself. Registering its binder makes
        // DeviceListActivity's bindService connect to it, so its response can be compared with the
        // stored workout later.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), BluetoothLeService.class), service.onBind(null));
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class, deviceListIntent).setup();
        DeviceListActivity deviceList = controller.get();
        ShadowLooper.idleMainLooper();

        // The band is reported twice and the unnamed device once; the list keeps one row per
        // device and shows the address when there is no name.
        BluetoothDevice band = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(band).setName("HR Band");
        BluetoothDevice unnamed = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(band, null, -50, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(band, null, -50, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(unnamed, null, -60, 0));
        }
        ListView devices = (ListView) deviceList.findViewById(R.id.deviceList);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("HR Band", devices.getAdapter().getItem(0));
        assertEquals("AA:BB:CC:DD:EE:02", devices.getAdapter().getItem(1));

        // Picking the band stops the scan and opens a Gatt connection. Its services are then made
        // discoverable: 0x180d with the heart-rate measurement and 0x1814 with running speed and
        // cadence.
        clickItem(devices, 0);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        BluetoothGattService heartRateService = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        heartRateService.addCharacteristic(characteristic(BluetoothLeService.HEART_RATE_MEASUREMENT, 0));
        shadowOf(gatt).addDiscoverableService(heartRateService);
        BluetoothGattService speedService = new BluetoothGattService(UUID.fromString("00001814-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        speedService.addCharacteristic(characteristic(BluetoothLeService.RUNNING_SPEED_CADENCE_MEASUREMENT, 0));
        shadowOf(gatt).addDiscoverableService(speedService);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Reporting the connection switches the screen to the recording view.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertTrue(deviceList.findViewById(R.id.recordingView).isShown());

        // Sport type code 1, so the workout is a Run.
        notify(gatt, characteristic(KUAI_DATA, 0xd2, 0x05, 0x08, 0x01));
        heartRate(gatt, 0x00, 72);
        // Speed 0x0280 = 2.5 m/s, cadence 170 and distance 0x03E8 = 1000 tenths, so 100 m, which
        // becomes the starting point.
        speedCadence(gatt, 0x02, 0x80, 0x02, 170, 0xE8, 0x03, 0x00, 0x00);
        // Flags 0x11 mean a 16-bit rate, 0x0096 = 150, with one RR value. The next speed packet is
        // 0x0300 = 3.0 m/s at cadence 160, with no distance.
        heartRate(gatt, 0x11, 0x96, 0x00, 0x00, 0x04);
        speedCadence(gatt, 0x00, 0x00, 0x03, 160);
        heartRate(gatt, 0x00, 90);
        // Stride 100, then distance 0x04B0 = 1200 tenths, so 120 m, at cadence 180.
        speedCadence(gatt, 0x03, 0x80, 0x02, 180, 0x64, 0x00, 0xB0, 0x04, 0x00, 0x00);
        assertEquals("90", text(deviceList.findViewById(android.R.id.content), R.id.heartRateText));
        // Three heart rates advanced the clock three seconds, and the rate label shows the last
        // one.
        assertEquals("00:00:03", text(deviceList.findViewById(android.R.id.content), R.id.durationText));
        assertEquals("Run", text(deviceList.findViewById(android.R.id.content), R.id.sportTypeText));
        // The heart-rate zone packet reads zone 3, low 120, high 150, reset 100 and age 36, shown
        // as text.
        notify(gatt, characteristic(KUAI_DATA, 0xd2, 0x08, 0x09, 3, 120, 150, 100, 36));
        assertEquals("Zone: 3\nLow HR: 120\nHigh HR: 150\nHR Reset: 100\nAge: 36\n",
                text(deviceList.findViewById(android.R.id.content), R.id.configText));
        // Two locations add two more seconds and are both stored.
        gpsFix(22.30, 114.17);
        gpsFix(22.31, 114.18);

        // While paused come a rate of 200, distance 0x0578 = 1400 tenths (140 m), a location and
        // five idle seconds, seven seconds in all.
        click(deviceList.findViewById(R.id.pauseButton));
        assertEquals("Resume", text(deviceList.findViewById(android.R.id.content), R.id.pauseButton));
        heartRate(gatt, 0x00, 200);
        speedCadence(gatt, 0x02, 0x80, 0x02, 170, 0x78, 0x05, 0x00, 0x00);
        gpsFix(22.32, 114.19);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        click(deviceList.findViewById(R.id.pauseButton));
        assertEquals("Pause", text(deviceList.findViewById(android.R.id.content), R.id.pauseButton));
        // After resuming: 100 bpm and distance 0x05DC = 1500 tenths, so 150 m.
        heartRate(gatt, 0x00, 100);
        speedCadence(gatt, 0x02, 0x80, 0x02, 170, 0xDC, 0x05, 0x00, 0x00);
        // Ten heart-rate and speed notifications, less the two while paused, leave eight rows. The
        // row at offset 3 is the 3.0 m/s packet: 180 m/min at cadence 160.
        assertEquals(8, count("SensorReading"));
        try (Cursor cursor = new ActivityDbHelper(context()).getReadableDatabase().rawQuery(
                "SELECT speedMetersPerMinute, cadence FROM SensorReading ORDER BY _id LIMIT 1 OFFSET 3", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(180, cursor.getInt(0));
            assertEquals(160, cursor.getInt(1));
        }
        // The location received while paused is not stored.
        assertEquals(2, count("GPSReading"));
        assertEquals(2, count("ActivityEvent"));

        // Stop finishes the screen and writes the Activity row for the session.
        click(deviceList.findViewById(R.id.stopButton));
        assertTrue(deviceList.isFinishing());
        try (Cursor cursor = new ActivityDbHelper(context()).getReadableDatabase().rawQuery(
                "SELECT duration, averageHeartRate, minHeartRate, maxHeartRate, calories, mode, stoppedAt,"
                        + " distance, averageSpeed, averagePace, averageCadence FROM Activity", null)) {
            assertTrue(cursor.moveToFirst());
            // Five seconds before the pause and one after it give 6; the seven paused seconds are
            // left out.
            assertEquals(6, cursor.getInt(0));
            assertEquals(service.getResponse().bpmAverage, cursor.getDouble(1), 0.001);
            assertEquals(72, cursor.getInt(2));
            // The 200 taken while paused does not raise the maximum above 150.
            assertEquals(150, cursor.getInt(3));
            assertEquals(service.getResponse().calories, cursor.getDouble(4), 0.001);
            assertTrue(cursor.getDouble(4) > 0);
            assertEquals("Run", cursor.getString(5));
            assertTrue(cursor.getString(6) != null);
            // 100 m at the start, 120 m, 140 m while paused, 150 m: 30 m in 6 s, 5 m/s.
            assertEquals(30, cursor.getInt(7));
            // 5 m/s is 18 km/h; divided by 1.60934 that is about 11.18 mph.
            assertEquals(5 * 3.6 / 1.60934, cursor.getDouble(8), 0.001);
            // 0.2 is 6 s over 30 m.
            assertEquals(0.2, cursor.getDouble(9), 0.001);
            // Each row holds the latest value of both sensors. The cadence reads 0 before the
            // first speed packet, and 170 after resuming, taken from the speed packet received
            // while paused.
            assertEquals((0 + 170 + 170 + 160 + 160 + 180 + 170 + 170) / 8.0, cursor.getDouble(10), 0.001);
        }

        // A new MainActivity opens History (menu row 1), where row 1 of the list is this workout.
        MainActivity history = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(history.findViewById(R.id.menuButton));
        clickItem((ListView) history.findViewById(R.id.menu_list), 1);
        ListView list = (ListView) history.findViewById(R.id.historyListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Run", text(row, R.id.typeText));
        // 30 m is about 0.0186 mi, shown rounded as 0.02 and in miles because units were reset to
        // 0; 6 s shows as 00:06.
        assertEquals("0.02 mi - 00:06", text(row, R.id.dataText));
        click(row.findViewById(R.id.itemLayout));
        // The detail screen is built from the intent the row click recorded, and it shows the same
        // rounded distance.
        HistoryInfoActivity details = Robolectric.buildActivity(HistoryInfoActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
        assertEquals("0.02", text(details.findViewById(android.R.id.content), R.id.detailDistance));
    }

}
