/*
 * Runs the scan-to-record screen. onCreate registers for the service's broadcasts and binds
 * BluetoothLeService; once bound, a running recording is shown at once, otherwise a scan starts
 * after the runtime permissions are granted. Each newly found device adds one list row, and a tap
 * stops the scan and asks the service to connect, switching to the recording view when the attempt
 * starts. From then on, each ACTION_DATA_UPDATED redraws the values from the service's
 * BLEResponse, and ACTION_RECORDING_STOPPED closes the screen.
 */
package com.evdafen.kuaifit_android;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdafen.kuaifit_android.BLEHelper.BLEResponse;
import com.evdafen.kuaifit_android.BLEHelper.BluetoothLeService;

import java.util.ArrayList;

/**
 * Lists the Bluetooth LE devices found by a scan. Choosing one has BluetoothLeService connect and
 * record, and the screen then shows the live values with Pause/Resume and Stop.
 */
public class DeviceListActivity extends BaseActivity {
    private static final String TAG = "DeviceListActivity";
    /**
     * Matched in onRequestPermissionsResult to recognise this screen's own request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Null until the binding completes, and again after onServiceDisconnected.
     */
    private BluetoothLeService mBluetoothLeService;
    private BluetoothLeScanner mScanner;
    /**
     * Guards startScan and stopScan so each acts once per scan.
     */
    private boolean mScanning;
    /**
     * Grows in step with mDeviceAdapter, so list position i is address i here.
     */
    private final ArrayList<String> mDeviceAddresses = new ArrayList<>();
    private ArrayAdapter<String> mDeviceAdapter;
    /**
     * mDeviceList and mRecordingView are the two views showRecording switches between; the device
     * list is the ListView.
     */
    private View mDeviceList;
    private View mRecordingView;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Coming back to the screen during a recording skips the scan.
            if (mBluetoothLeService.isRecording()) {
                showRecording();
            } else {
                startScanWithPermission();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A scan reports the same device many times; only its first result adds a row.
            if (mDeviceAddresses.contains(device.getAddress())) {
                return;
            }
            mDeviceAddresses.add(device.getAddress());
            String name = device.getName();
            // A device without a name is shown by its address.
            mDeviceAdapter.add(name != null && name.length() > 0 ? name : device.getAddress());
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A stop from any source closes this screen; every other broadcast redraws the values.
            if (BluetoothLeService.ACTION_RECORDING_STOPPED.equals(intent.getAction())) {
                finish();
            } else {
                updateRecordingView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        mDeviceList = findViewById(R.id.deviceList);
        mRecordingView = findViewById(R.id.recordingView);
        mDeviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) mDeviceList;
        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan is stopped first, so if connect returns false, the list stays but
                // scanning has ended.
                stopScan();
                if (mBluetoothLeService != null && mBluetoothLeService.connect(mDeviceAddresses.get(position))) {
                    showRecording();
                }
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_DATA_UPDATED);
        filter.addAction(BluetoothLeService.ACTION_RECORDING_STOPPED);
        registerReceiver(mReceiver, filter);
        // With BIND_AUTO_CREATE, the service is created for this binding if it is not already
        // running.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        stopScan();
        unregisterReceiver(mReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private String[] getScanPermissions() {
        // Android 12 and later use the Bluetooth runtime permissions; earlier versions need fine
        // location for BLE scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT};
        }
        return new String[]{permission.ACCESS_FINE_LOCATION};
    }

    private void startScanWithPermission() {
        for (String scanPermission : getScanPermissions()) {
            // One missing permission asks for the whole set again.
            if (checkSelfPermission(scanPermission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(getScanPermissions(), PERMISSION_REQUEST_CODE);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denial ends here without a scan.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // An empty result, as when the request is cancelled, also starts no scan.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            startScan();
        }
    }

    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mScanning) {
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, and then no scan starts.
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
            mScanning = true;
        }
    }

    private void stopScan() {
        if (mScanning) {
            mScanner.stopScan(mScanCallback);
            mScanning = false;
        }
    }

    private void showRecording() {
        mDeviceList.setVisibility(View.GONE);
        mRecordingView.setVisibility(View.VISIBLE);
        updateRecordingView();
    }

    private void updateRecordingView() {
        // A broadcast can arrive before the binding completes or before any recording exists, when
        // there is nothing to show.
        if (mBluetoothLeService == null || mBluetoothLeService.getResponse() == null) {
            return;
        }
        BLEResponse response = mBluetoothLeService.getResponse();
        int seconds = response.currentDurationInSeconds;
        ((TextView) findViewById(R.id.heartRateText)).setText(String.valueOf(response.bpm));
        ((TextView) findViewById(R.id.durationText)).setText(
                String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60));
        ((TextView) findViewById(R.id.caloriesText)).setText(String.format("%.0f", response.calories));
        ((TextView) findViewById(R.id.sportTypeText)).setText(response.sportType);
        ((TextView) findViewById(R.id.configText)).setText(mBluetoothLeService.getConfigText());
        ((Button) findViewById(R.id.pauseButton)).setText(response.isPaused ? R.string.resume : R.string.pause);
    }

    /**
     * Picks the action from the service's paused flag; the redraw comes later, from the broadcast
     * that pause or resume sends.
     */
    public void pauseOrResume(View view) {
        if (mBluetoothLeService.getResponse().isPaused) {
            mBluetoothLeService.resume();
        } else {
            mBluetoothLeService.pause();
        }
    }

    /**
     * If a recording is running, stop saves it and broadcasts ACTION_RECORDING_STOPPED; the screen
     * finishes at once without waiting for that broadcast.
     */
    public void stopRecording(View view) {
        mBluetoothLeService.stop();
        finish();
    }

    public void backButtonClick(View view) {
        onBackPressed();
    }
}
