package com.evdafen.kuaifit_android.BLEHelper.parser;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;

public class RunningSpeedCadenceMeasurementParser {
    private static final byte STRIDE_LENGTH_PRESENT = 1; //0b00000001;
    private static final byte TOTAL_DISTANCE_PRESENT = 2; //0b00000010;

    public static HashMap<String, String> parse(BluetoothGattCharacteristic characteristic) {
        int offset = 0;
        // The flags byte decides which of the optional fields follow speed and cadence.
        final int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        final boolean isStrideLengthPresent = ((flag & STRIDE_LENGTH_PRESENT) > 0);
        final boolean isTotalDistancePresent = ((flag & TOTAL_DISTANCE_PRESENT) > 0);

        // Speed comes in 1/256 m/s, little-endian as FORMAT_UINT16 reads it.
        final float speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 256.0f;
        offset += 2;
        final int cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);

        if (isStrideLengthPresent) {
            // Stride length, in 1/100 m, is not used; it only moves the offset.
            offset += 2;
        }

        HashMap<String, String> parsedResult = new HashMap<>();

        parsedResult.put("speed", Float.toString(speed));
        parsedResult.put("cadence", Integer.toString(cadence));
        if (isTotalDistancePresent) {
            // Total distance comes in 1/10 m; kept in metres.
            final long totalDistance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset) & 0xFFFFFFFFL;
            parsedResult.put("totalDistance", Float.toString(totalDistance / 10.0f));
        }

        return parsedResult;
    }
}
