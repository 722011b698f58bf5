/*
 * Decodes a standard Bluetooth heart rate measurement value into a map of strings. The first byte
 * is a flag field whose bits set the width of the heart rate and which optional fields follow. A
 * single running offset walks the bytes in order: flags, heart rate, the optional energy expended
 * field, then RR intervals to the end of the value. The map always holds "heartRate" and
 * "inContact"; the other keys appear only when their flag bit is set.
 */
package com.evdafen.kuaifit_android.BLEHelper.parser;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HeartRateMeasurementParser {
    private static final byte HEART_RATE_VALUE_FORMAT = 1; //0b00000001;
    private static final byte SENSOR_CONTACT_STATUS = 6; //0b00000110;
    private static final byte ENERGY_EXPANDED_STATUS = 8; //0b00001000;
    private static final byte RR_INTERVAL = 16; //0b00010000;

    public static HashMap<String, String> parse(BluetoothGattCharacteristic characteristic) {
        int offset = 0;
        // An example flag byte is 0x16 (0b10110): a one-byte heart rate, contact status 3, no
        // energy field, and RR intervals present.
        final int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        final boolean hrFormatUint16 = ((flag & HEART_RATE_VALUE_FORMAT) > 0);
        // Bits 1 and 2 are masked and shifted down, so the contact status is in the range 0 to 3.
        final int sensorContactStatus = (flag & SENSOR_CONTACT_STATUS) >> 1;
        final boolean isEnergyExpendedPresent = ((flag & ENERGY_EXPANDED_STATUS) > 0);
        final boolean isRRIntervalPresent = ((flag & RR_INTERVAL) > 0);

        final int heartRateValue;
        if (hrFormatUint16) {
            // Android reads FORMAT_UINT16 little-endian, which is how this standard value is laid
            // out.
            heartRateValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
        } else {
            heartRateValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        }

        // -1 only marks that the field is absent; it is never put into the map, because the put
        // below checks the same flag.
        int energyExpanded = -1;
        if (isEnergyExpendedPresent) {
            energyExpanded = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
        }

        final List<Float> rrIntervals = new ArrayList<>();
        if (isRRIntervalPresent) {
            // Each RR interval takes two bytes, so the loop reads pairs until the value ends; for
            // example, a raw 512 becomes 500.0 ms.
            while (offset < characteristic.getValue().length) {
                final int rrIntervalValue = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                // RR values come in 1/1024 s; kept in milliseconds.
                rrIntervals.add(rrIntervalValue * 1000.0f / 1024.0f);
                offset += 2;
            }
        }

        HashMap<String, String> parsedResult = new HashMap<>();

        parsedResult.put("heartRate", Integer.toString(heartRateValue));
        parsedResult.put("inContact", Integer.toString(sensorContactStatus));
        if (isEnergyExpendedPresent) {
            parsedResult.put("energyExpanded", Integer.toString(energyExpanded));
        }
        if (isRRIntervalPresent) {
            for (int i = 0; i < rrIntervals.size(); i++) {
                // Keys are numbered from 0 in the order the intervals arrive, e.g.
                // rrValueString_0, rrValueString_1.
                parsedResult.put("rrValueString_" + i, Float.toString(rrIntervals.get(i)));
            }
        }


        return parsedResult;
    }
}
