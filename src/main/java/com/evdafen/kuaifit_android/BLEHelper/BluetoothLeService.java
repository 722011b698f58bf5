/*
 * Drives one recording session from GATT connection to saved activity. connect opens GATT; the
 * connected callback calls startRecording, which creates the BLEResponse and the database row and
 * starts GPS. Service discovery then queues one notification switch for each notifying
 * characteristic, and the switches are written one after another from onDescriptorWrite. Each
 * notification goes through onCharacteristicValue, which parses it into mResponse, stores a
 * reading unless paused, and broadcasts. stop runs on disconnect, on destroy or on request; it
 * saves totals and releases GPS and GATT. startRecording, the value handler, pause, resume, stop
 * and the GPS listener all lock the service instance.
 */
package com.evdafen.kuaifit_android.BLEHelper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evdafen.kuaifit_android.GlobalSettings;
import com.evdafen.kuaifit_android.BLEHelper.parser.HeartRateMeasurementParser;
import com.evdafen.kuaifit_android.BLEHelper.parser.KuaiMeasurementParser;
import com.evdafen.kuaifit_android.BLEHelper.parser.RunningSpeedCadenceMeasurementParser;
import com.evdafen.kuaifit_android.models.ActivityDbHelper;
import com.evdafen.kuaifit_android.models.DBSchema;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Records one workout from a Bluetooth LE device: connects GATT to the chosen address, stores the
 * heart-rate and running speed and cadence readings, the device's sport type and GPS fixes through
 * ActivityDbHelper, and saves the activity when it is stopped or the connection is lost. Each
 * update is broadcast as ACTION_DATA_UPDATED for DeviceListActivity.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    public static final String ACTION_DATA_UPDATED = "com.evdafen.kuaifit_android.BLEHelper.ACTION_DATA_UPDATED";
    /**
     * Sent once, when stop ends a recording that was running, whether stop came from a client, a
     * lost connection or the service being destroyed.
     */
    public static final String ACTION_RECORDING_STOPPED = "com.evdafen.kuaifit_android.BLEHelper.ACTION_RECORDING_STOPPED";

    /**
     * Standard Bluetooth SIG characteristics written as 16-bit numbers on the Bluetooth base UUID;
     * notifications from any other characteristic are handled by KuaiMeasurementParser.
     */
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID RUNNING_SPEED_CADENCE_MEASUREMENT = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor a client writes to turn on notifications for a characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Lets a client in the same process reach the service object directly once bound, as
     * DeviceListActivity does.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Created in onCreate; every reading, fix and event for mActivityID goes through it.
     */
    private ActivityDbHelper mDbHelper;
    /**
     * Set by connect, then disconnected, closed and cleared by stop.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Live values of the current or last recording. It is replaced in startRecording and kept
     * after stop, so it is null only before the first connection.
     */
    private BLEResponse mResponse;
    /**
     * Database row of the activity being recorded; -1 means not recording, and isRecording tests
     * only this.
     */
    private long mActivityID = -1;
    /**
     * mStartTime and mPauseStartTime are elapsedRealtime milliseconds, which ignore wall-clock
     * changes; mPausedTime sums the finished pauses in milliseconds.
     */
    private long mStartTime;
    private long mPauseStartTime;
    private long mPausedTime;
    /**
     * Text from the device's zone and coaching packets; each package-2 parser receives the text
     * left here as its input.
     */
    private String mConfigText = "";
    // GATT allows one descriptor write at a time, so the notification switches go in turn.
    private final LinkedList<BluetoothGattDescriptor> mDescriptorQueue = new LinkedList<>();

    /**
     * Stores a GPS fix only while recording and not paused, against the current activity row.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The lock keeps a fix from being stored while stop is resetting mActivityID.
            synchronized (BluetoothLeService.this) {
                if (isRecording() && !mResponse.isPaused) {
                    mDbHelper.insertGPSReading(mResponse, location, mActivityID);
                }
            }
        }

        // Required by LocationListener; status and provider changes are ignored.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange: " + newState);
            // Recording starts on connection, before services are known, so the activity row and
            // clock exist when the first notification arrives.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                startRecording();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect, including one the device starts, saves the activity and releases
                // GATT. If this fires again after stop, isRecording is false and mBluetoothGatt is
                // null, so the second call does nothing.
                stop();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery leaves the recording running with no notifications switched on.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Only characteristics that can notify are subscribed; the others are skipped.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        continue;
                    }
                    // This only enables local delivery; the device is asked to send by the
                    // descriptor write queued below.
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    // A characteristic without the client config descriptor gets no descriptor
                    // write.
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mDescriptorQueue.add(descriptor);
                    }
                }
            }
            // Starts the chain: the first write is sent here, and each onDescriptorWrite sends the
            // next one until the queue is empty.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The next write is sent whatever the status, so one failed write does not stop the
            // rest.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicValue(characteristic);
        }
    };

    /**
     * An empty queue ends the chain; because stop clears the queue, a late write callback after
     * stop sends nothing.
     */
    private void writeNextDescriptor(BluetoothGatt gatt) {
        BluetoothGattDescriptor descriptor = mDescriptorQueue.poll();
        if (descriptor != null) {
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One helper for the service's whole life, shared by every recording.
        mDbHelper = new ActivityDbHelper(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // A recording still running when the service is destroyed is saved, and GATT is released.
        stop();
        super.onDestroy();
    }

    /**
     * Connects to the device with this address; recording starts once it is connected.
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false when there is no adapter, no address, or a recording already running, so a
        // second device cannot be connected while one records.
        if (adapter == null || address == null || isRecording()) {
            return false;
        }
        // With autoConnect false, Android makes a direct connection attempt. A true result means
        // only that the attempt began; recording starts later in the connected callback.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    private synchronized void startRecording() {
        // A repeated connected event does not open a second activity row.
        if (isRecording()) {
            return;
        }
        mResponse = new BLEResponse();
        // Gender is copied only when the profile has one; otherwise BLEResponse keeps its own
        // default.
        if (!GlobalSettings.GENDER.equals("")) {
            mResponse.userGender = GlobalSettings.GENDER;
        }
        mConfigText = "";
        mStartTime = SystemClock.elapsedRealtime();
        mPausedTime = 0;
        // The row is created with the response's sport type as it stands now, before any device
        // packet has arrived.
        mActivityID = mDbHelper.insertNewTrainingActivity(mResponse.sportType);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for GPS fixes every 1000 ms with no minimum distance, delivered on the main
            // looper. Without permission or a GPS provider, the recording goes on with no fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "startRecording: no GPS", e);
        }
        broadcastUpdate(ACTION_DATA_UPDATED);
    }

    private synchronized void onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // Notifications that arrive before startRecording or after stop are dropped without a
        // broadcast.
        if (!isRecording()) {
            return;
        }
        boolean isHeartRate = HEART_RATE_MEASUREMENT.equals(characteristic.getUuid());
        if (isHeartRate || RUNNING_SPEED_CADENCE_MEASUREMENT.equals(characteristic.getUuid())) {
            HashMap<String, String> data = isHeartRate ? HeartRateMeasurementParser.parse(characteristic)
                    : RunningSpeedCadenceMeasurementParser.parse(characteristic);
            // The duration is set before didUpdateValue so the stored reading carries the current
            // elapsed time.
            mResponse.currentDurationInSeconds = getDurationInSeconds();
            mResponse.didUpdateValue(data);
            // While paused, the values still update the screen, but no reading row is written.
            if (!mResponse.isPaused) {
                mDbHelper.insertSensorReading(mResponse, mActivityID);
            }
        } else if (characteristic.getValue() != null && characteristic.getValue().length >= 3) {
            switch (KuaiMeasurementParser.getDataType(characteristic)) {
                case KuaiMeasurementParser.SPORT_TYPE:
                    mResponse.sportType = KuaiMeasurementParser.parseSportType(characteristic).get(KuaiMeasurementParser.SPORT_TYPE);
                    break;
                case KuaiMeasurementParser.HEART_RATE_ZONE:
                    mConfigText = KuaiMeasurementParser.parseHeartRateZone(characteristic);
                    break;
                case KuaiMeasurementParser.WORKOUT_ZONE_PACKAGE_1:
                    mConfigText = KuaiMeasurementParser.parseWorkoutPackage1(characteristic);
                    break;
                case KuaiMeasurementParser.WORKOUT_ZONE_PACKAGE_2:
                    mConfigText = KuaiMeasurementParser.parseWorkoutPackage2(characteristic, mConfigText);
                    break;
                case KuaiMeasurementParser.COACHING_PACKAGE_1:
                    mConfigText = KuaiMeasurementParser.parseCoachingPackage1(characteristic);
                    break;
                case KuaiMeasurementParser.COACHING_PACKAGE_2:
                    mConfigText = KuaiMeasurementParser.parseCoachingPackage2(characteristic, mConfigText);
                    break;
                // An unknown packet type changes nothing and sends no broadcast.
                default:
                    return;
            }
        }
        broadcastUpdate(ACTION_DATA_UPDATED);
    }

    /**
     * Seconds since the start, less the time spent paused.
     */
    private int getDurationInSeconds() {
        // While paused, the clock is frozen at the pause start. Example: start at 10 000 ms, a
        // finished 5 000 ms pause, now 75 000 ms gives (75 000 − 10 000 − 5 000) / 1000 = 60 s;
        // integer division drops the part second.
        long now = mResponse.isPaused ? mPauseStartTime : SystemClock.elapsedRealtime();
        return (int) ((now - mStartTime - mPausedTime) / 1000);
    }

    public synchronized void pause() {
        // Does nothing when not recording or already paused, so repeated calls log one pause
        // event.
        if (!isRecording() || mResponse.isPaused) {
            return;
        }
        // Only the start is noted here; resume adds the pause's length to mPausedTime.
        mPauseStartTime = SystemClock.elapsedRealtime();
        mResponse.isPaused = true;
        mDbHelper.addActivityEvent(DBSchema.ACTIVITY_EVENT_TYPE_PAUSE_ID, mActivityID);
        broadcastUpdate(ACTION_DATA_UPDATED);
    }

    public synchronized void resume() {
        if (!isRecording() || !mResponse.isPaused) {
            return;
        }
        // Example: paused at 40 000 ms and resumed at 52 000 ms adds 12 000 ms, so every later
        // duration is 12 s shorter.
        mPausedTime += SystemClock.elapsedRealtime() - mPauseStartTime;
        mResponse.isPaused = false;
        mDbHelper.addActivityEvent(DBSchema.ACTIVITY_EVENT_TYPE_RESUME_ID, mActivityID);
        broadcastUpdate(ACTION_DATA_UPDATED);
    }

    /**
     * Saves the activity, turns GPS off and closes the connection.
     */
    public synchronized void stop() {
        if (isRecording()) {
            // If stopped while paused, the duration ends at the pause start, since
            // getDurationInSeconds then reads mPauseStartTime.
            int seconds = getDurationInSeconds();
            mResponse.currentDurationInSeconds = seconds;
            // The third value is distance divided by seconds, e.g. 3000 over 1200 s gives 2.5. A
            // recording shorter than one second passes 0 instead of dividing by zero.
            mDbHelper.updateTrainingActivity(mResponse, mActivityID, seconds > 0 ? (double) mResponse.distance / seconds : 0);
            // Clearing the id ends isRecording, so the GPS listener and late notifications stop
            // storing rows.
            mActivityID = -1;
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
            broadcastUpdate(ACTION_RECORDING_STOPPED);
        }
        // Drops pending notification switches so that no write callback sends one on the closed
        // connection.
        mDescriptorQueue.clear();
        // Runs even when not recording, so a connection that never reached STATE_CONNECTED is
        // closed too.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * True from the connected callback until stop; while a connect attempt is still pending, this
     * reads false.
     */
    public boolean isRecording() {
        return mActivityID != -1;
    }

    /**
     * Null before the first recording; after stop it still holds the last values.
     */
    public BLEResponse getResponse() {
        return mResponse;
    }

    public String getConfigText() {
        return mConfigText;
    }

    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }
}
