/*
 * Turns the notification bytes of a device-specific characteristic into readable text. getDataType
 * reads the first three bytes as a big-endian header and maps it to a type name. When the header
 * is unknown, it falls back to the value's length to spot the two headerless second packages, and
 * the caller then picks the matching parse method. Packets with a header are parsed from offset 3,
 * while the two "package 2" methods parse from offset 0 and append to text passed in, so they can
 * continue the text from package 1. Multi-byte fields are read big-endian by a private helper;
 * most methods return "Label: value" lines, while parseSportType returns a one-entry map.
 */
package com.evdafen.kuaifit_android.BLEHelper.parser;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.HashMap;

public class KuaiMeasurementParser {

    /**
     * These are the type names returned by getDataType; SPORT_TYPE is also the key used by
     * parseSportType.
     */
    public static final String HEART_RATE_ZONE = "Heart Rate Zone";
    public static final String SPORT_TYPE = "Sport Type";
    public static final String COACHING_PACKAGE_1 = "Coaching Package 1";
    public static final String COACHING_PACKAGE_2 = "Coaching Package 2";
    public static final String WORKOUT_ZONE_PACKAGE_1 = "Workout Zone Package 1";
    public static final String WORKOUT_ZONE_PACKAGE_2 = "Workout Zone Package 2";

    /**
     * These are the display names that getSportType picks from the sport code byte.
     */
    public static final String SPORT_TYPE_RUN = "Run";
    public static final String SPORT_TYPE_CYCLE = "Cycle";
    public static final String SPORT_TYPE_SWIM = "Swim";
    public static final String SPORT_TYPE_GYM = "Gym";
    public static final String SPORT_TYPE_OTHER = "Other";
    public static final String SPORT_TYPE_SYSTEM_IDLE = "System Idle";

    /**
     * Each is a three-byte header compared against the first three bytes of a value; for example,
     * bytes D2 08 09 form 0xd20809.
     */
    public static final int KUAI_RESULT_HEADER_HEART_RATE_ZONE = 0xd20809;
    public static final int KUAI_RESULT_HEADER_COACHING_CONFIG = 0xd21d0b;
    public static final int KUAI_RESULT_HEADER_WORK_OUT_CONFIG = 0xd2250a;
    public static final int KUAI_RESULT_HEADER_SPORT_TYPE = 0xd20508;

    private static final String TAG = "KuaiMeasurementParser";

    /**
     * Returns one of the type names above, or an empty string when neither the header nor the
     * length matches.
     */
    public static String getDataType(BluetoothGattCharacteristic characteristic) {
        String dataString = characteristic.getStringValue(0);
        Log.i(TAG, "parse: " + dataString.length());

        // Shifting by 8 before each add places byte 0 in the top of the 24-bit header, so the byte
        // order matches how the constants are written.
        int header = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        header = (header << 8) + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        header = (header << 8) + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

        String dataType = "";
        switch (header){
            case KUAI_RESULT_HEADER_HEART_RATE_ZONE:{
                dataType = KuaiMeasurementParser.HEART_RATE_ZONE;
                Log.i(TAG, "parse: heart rate zone");
                break;
            }

            case KUAI_RESULT_HEADER_COACHING_CONFIG:{
                dataType = KuaiMeasurementParser.COACHING_PACKAGE_1;
                Log.i(TAG, "parse: coaching config");
                break;
            }

            case KUAI_RESULT_HEADER_WORK_OUT_CONFIG:{
                dataType = KuaiMeasurementParser.WORKOUT_ZONE_PACKAGE_1;
                Log.i(TAG, "parse: workout config");
                break;
            }

            case KUAI_RESULT_HEADER_SPORT_TYPE:{
                dataType = KuaiMeasurementParser.SPORT_TYPE;
                Log.i(TAG, "parse: sport type");
                break;
            }

            // Values with no known header are told apart only by the character length of their
            // string form: 17 means workout package 2 and 9 means coaching package 2.
            default:
                if (dataString.length() == 17){
                    dataType = WORKOUT_ZONE_PACKAGE_2;
                }
                if (dataString.length() == 9) {
                    dataType = COACHING_PACKAGE_2;
                }
                break;
        }

        return dataType;
    }

    /**
     * Wraps the sport type name in a map under the key "Sport Type".
     */
    public static HashMap<String, String> parseSportType(BluetoothGattCharacteristic characteristic) {
        HashMap<String, String> results = new HashMap<>();
        results.put(KuaiMeasurementParser.SPORT_TYPE, getSportType(characteristic));
        return results;
    }

    /**
     * Reads five single-byte fields at offsets 3 to 7, right after the header, each as one "Label:
     * value" line.
     */
    public static String parseHeartRateZone(BluetoothGattCharacteristic characteristic) {
        String tempData = "";
        int offset = 3;

        //get zone
        tempData += getFullString("Zone", getUINT8ValueString(characteristic, offset++));
        //get Low HR
        tempData += getFullString("Low HR", getUINT8ValueString(characteristic, offset++));
        //get high HR
        tempData += getFullString("High HR", getUINT8ValueString(characteristic, offset++));
        //HR reset
        tempData += getFullString("HR Reset", getUINT8ValueString(characteristic, offset++));
        //Age
        tempData += getFullString("Age", getUINT8ValueString(characteristic, offset));

        return tempData;
    }

    /**
     * The layout after the header is: zone at 3, a 32-bit notify bit field at 4 to 7, then six
     * 16-bit fields at 8 to 19.
     */
    public static String parseWorkoutPackage1(BluetoothGattCharacteristic characteristic) {
        String tempData = "";
        int offset = 3;

        tempData += getFullString("Zone", getUINT8ValueString(characteristic, offset++));
        // parseWorkoutNotify does not move the offset, so the four bytes it read are skipped here
        // by hand.
        tempData += parseWorkoutNotify(characteristic, offset);
        offset += 4;
        tempData += getFullString("Frequency", getUINT16ValueString(characteristic, offset));
        offset += 2;
        //Warm up time
        tempData += getFullString("Warm Up Time", getUINT16ValueString(characteristic, offset));
        offset += 2;
        //Warm up distance
        tempData += getFullString("Warm Up Distance", getUINT16ValueString(characteristic, offset));
        offset += 2;
        //Lap
        tempData += getFullString("Lap", getUINT16ValueString(characteristic, offset));
        offset += 2;
        //Min speed
        tempData += getFullString("Speed Min", getUINT16ValueString(characteristic, offset));
        offset += 2;
        //Max speed
        tempData += getFullString("Speed Max", getUINT16ValueString(characteristic, offset));

        return tempData;
    }

    /**
     * This package has no header, so reading starts at offset 0, and eight 16-bit fields take
     * bytes 0 to 15. The new lines are appended to tempData, so passing in the text from
     * parseWorkoutPackage1 gives one combined text.
     */
    public static String parseWorkoutPackage2(BluetoothGattCharacteristic characteristic, String tempData) {

        int offset = 0;

        //Min cadence
        tempData += getFullString("Cadence Min", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //Max cadence
        tempData += getFullString("Cadence Max", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //Min pace
        tempData += getFullString("Pace Min", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //Max pace
        tempData += getFullString("Pace Max", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //Min calorie burn rate
        tempData += getFullString("Calorie Burn Rate Min", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //Max calorie burn rate
        tempData += getFullString("Calorie Burn Rate Max", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //Min power
        tempData += getFullString("Power Min", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //Max power
        tempData += getFullString("Power Max", getUINT16ValueString(characteristic, offset));

        return tempData;
    }

    /**
     * The layout is: sport code at 3, zone at 4, finish type at 5, finish value at 6 and 7, four
     * bytes left unread at 8 to 11, then four 16-bit fields at 12 to 19.
     */
    public static String parseCoachingPackage1(BluetoothGattCharacteristic characteristic) {
        String tempData = "";

        int offset = 3;

        //get sport type
        tempData += getFullString("Sport type", getSportType(characteristic));
        offset++;

        //get heart rate zone
        tempData += getFullString("Heart Rate Zone", getUINT8ValueString(characteristic, offset++));

        //get finish type
        tempData += getFullString("Finish Type(0: time, 1: distance)", getUINT8ValueString(characteristic, offset++));

        //get finish value
        tempData += getFullString("Finish Value", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //skip 4 bytes
        offset += 4;

        //get pace low
        tempData += getFullString("Pace Low", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //get pace high
        tempData += getFullString("Pace High", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //get speed low
        tempData += getFullString("Speed Low", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //get speed high
        tempData += getFullString("Speed High", getUINT16ValueString(characteristic, offset));

        return tempData;
    }

    /**
     * This package has no header, like parseWorkoutPackage2: four 16-bit fields at bytes 0 to 7,
     * appended to tempData.
     */
    public static String parseCoachingPackage2(BluetoothGattCharacteristic characteristic, String tempData) {
        int offset = 0;

        //get cadence low
        tempData += getFullString("Cadence Low", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //get cadence high
        tempData += getFullString("Cadence High", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //get power low
        tempData += getFullString("Power Low", getUINT16ValueString(characteristic, offset));
        offset += 2;

        //get power high
        tempData += getFullString("Power High", getUINT16ValueString(characteristic, offset));

        return tempData;
    }



    /**
     * Returns an unsigned single byte, 0 to 255, as decimal text.
     */
    private static String getUINT8ValueString(BluetoothGattCharacteristic characteristic, int offset){
        Integer value=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        return value.toString();
    }

    // Big-endian 16-bit value built from two bytes
    private static String getUINT16ValueString(BluetoothGattCharacteristic characteristic, int offset){
        // For example, bytes 0x01 0x2C give (1 << 8) + 44 = 300, whereas Android's own
        // FORMAT_UINT16 would read the same bytes little-endian.
        Integer highByte=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        Integer lowByte=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset+1);
        Integer result = (highByte<<8)+lowByte;
        return result.toString();
    }

    /**
     * Formats one output line, for example "Zone: 3\n".
     */
    private static String getFullString(String type, String value){
        return String.format("%s: %s\n", type, value);
    }

    /**
     * The code at offset 3 is read as signed; codes 1 to 5 map to a sport, and anything else,
     * including 0 and negative bytes, leaves "System Idle".
     */
    private static String getSportType(BluetoothGattCharacteristic characteristic) {
        String sportType = SPORT_TYPE_SYSTEM_IDLE;
        int sportTypeCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 3);
        switch (sportTypeCode) {
            case 1:
                sportType = SPORT_TYPE_RUN;
                break;
            case 2:
                sportType = SPORT_TYPE_CYCLE;
                break;
            case 3:
                sportType = SPORT_TYPE_SWIM;
                break;
            case 4:
                sportType = SPORT_TYPE_GYM;
                break;
            case 5:
                sportType = SPORT_TYPE_OTHER;
                break;
            default:
                break;
        }
        return sportType;
    }

    /**
     * Combines four bytes big-endian into one int and reports its top 20 bits as 0/1 flags, most
     * significant first, two per output line.
     */
    private static String parseWorkoutNotify(BluetoothGattCharacteristic characteristic, int offset){
        Integer byte0=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        Integer byte1=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset+1);
        Integer byte2=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset+2);
        Integer byte3=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset+3);
        Integer resultInt = (byte0<<24)+(byte1<<16)+(byte2<<8)+byte3;
        String resultString = Integer.toBinaryString(resultInt);
        // toBinaryString drops leading zeros, so padding to 32 digits keeps charAt(i) tied to bit
        // 31 - i; for example, the value 1 becomes 31 zeros followed by 1. When byte0 is 0x80 or
        // more, the int is negative and the string is already 32 digits long.
        resultString = String.format("%32s", resultString).replace(' ','0');

        String result = "******************\n";
        // Character 0 is the highest bit of the first byte, so a first byte of 0x80 on its own
        // sets Warm Up Time to 1.
        result += "Warm Up Time: "+ resultString.charAt(0) + "   "; //is warm up time notified
        result += "Warm Up Distance: "+ resultString.charAt(1)+"\n"; //is warm up distance notified
        result += "Lap: "+ resultString.charAt(2) + "   "; //is lap notified
        result += "Hydration: "+ resultString.charAt(3)+"\n"; //is hydration notified
        result += "Nutrition: "+ resultString.charAt(4) + "   "; //is nutrition notified
        result += "Time: "+ resultString.charAt(5)+"\n"; //is time notified
        result += "Distance: "+ resultString.charAt(6) + "   "; //is distance notified
        result += "Total Calories: "+ resultString.charAt(7)+"\n"; //is total calories notified
        result += "Average Cadence: "+ resultString.charAt(8) +"   "; //is average cadence notified
        result += "Tips: "+ resultString.charAt(9)+"\n"; //is tips notified
        result += "Average Speed: "+ resultString.charAt(10) + "   "; //is average speed notified
        result += "Average Heart Rate: "+resultString.charAt(11)+"\n"; //is average heart rate notified
        result += "Average Pace: "+ resultString.charAt(12)+"   "; //is average pace notified
        result += "Heart Rate Alert: "+ resultString.charAt(13)+"\n"; //is hr alert notified
        result += "Speed Alert: "+ resultString.charAt(14)+"   "; //is speed alert notified
        result += "Cadence Alert: "+ resultString.charAt(15)+"\n"; //is cadence alert notified
        result += "Pace Alert: "+ resultString.charAt(16)+"   "; //is pace alert notified
        result += "Calorie Burn Rate Alert: "+ resultString.charAt(17)+"\n"; //is calorie burn rate alert notified
        result += "Power Alert: "+ resultString.charAt(18)+"   "; //is power alert notified
        result += "Heart Rate Zone Alert: "+ resultString.charAt(19)+"\n"; //is hr zone alert notified
        result += "******************\n";
        return result;
    }
}
