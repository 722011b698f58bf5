/*
 * Checks the byte-level rules of the three measurement parsers and the running totals that
 * BLEResponse keeps as readings arrive. packet() wraps raw bytes in a notify characteristic, the
 * form the parsers take. Each parser case picks flag or header bytes to reach one branch, then
 * asserts the keys and values it yields. The BLEResponse tests feed single-key maps, shaped like
 * parser output, into didUpdateValue. They set the pause state or the elapsed seconds between
 * calls and check distance, the heart-rate average and calories against figures worked out by
 * hand.
 */
package com.evdafen.kuaifit_android;

import android.bluetooth.BluetoothGattCharacteristic;

import com.evdafen.kuaifit_android.BLEHelper.BLEResponse;
import com.evdafen.kuaifit_android.BLEHelper.parser.HeartRateMeasurementParser;
import com.evdafen.kuaifit_android.BLEHelper.parser.KuaiMeasurementParser;
import com.evdafen.kuaifit_android.BLEHelper.parser.RunningSpeedCadenceMeasurementParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that recording rests on: the three parsers and BLEResponse's running values. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    /**
     * Each int is cut to its low byte, so values from 0x80 up become negative Java bytes, just as
     * a real notification holds them.
     */
    private static BluetoothGattCharacteristic packet(int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        return characteristic;
    }

    @Test
    public void heartRateFlagsChooseTheFieldsAndTheirOffsets() {
        // Flags 0x16: bit 0 clear gives an 8-bit rate of 80. Bits 1 and 2 set give contact 3, and
        // bit 3 clear leaves out energy. Bit 4 brings little-endian RR values in 1/1024 s: 0x0400
        // = 1024 gives 1000.0 ms and 0x0200 = 512 gives 500.0.
        HashMap<String, String> eightBit = HeartRateMeasurementParser.parse(packet(0x16, 80, 0x00, 0x04, 0x00, 0x02));
        assertEquals("80", eightBit.get("heartRate"));
        assertEquals("3", eightBit.get("inContact"));
        assertFalse(eightBit.containsKey("energyExpanded"));
        assertEquals("1000.0", eightBit.get("rrValueString_0"));
        assertEquals("500.0", eightBit.get("rrValueString_1"));

        // Flags 0x19 set bit 0, so the rate is 16 bits little-endian, 0x012C = 300. Bit 3 puts two
        // bytes of energy (16) ahead of the RR value. The packet ends after one RR, so no second
        // RR key appears.
        HashMap<String, String> sixteenBit = HeartRateMeasurementParser.parse(packet(0x19, 0x2C, 0x01, 0x10, 0x00, 0x00, 0x04));
        assertEquals("300", sixteenBit.get("heartRate"));
        assertEquals("0", sixteenBit.get("inContact"));
        assertEquals("16", sixteenBit.get("energyExpanded"));
        assertEquals("1000.0", sixteenBit.get("rrValueString_0"));
        assertFalse(sixteenBit.containsKey("rrValueString_1"));
    }

    @Test
    public void speedAndCadenceFlagsChooseTheOptionalFieldsAndTheirUnits() {
        // Flags 0 give speed in 1/256 m/s, 0x0280 = 640 so 2.5, then one cadence byte and nothing
        // more.
        HashMap<String, String> plain = RunningSpeedCadenceMeasurementParser.parse(packet(0x00, 0x80, 0x02, 170));
        assertEquals("2.5", plain.get("speed"));
        assertEquals("170", plain.get("cadence"));
        assertFalse(plain.containsKey("totalDistance"));

        // Flag bit 0 adds a two-byte stride length (100) but no distance; speed 0x0300 = 768 gives
        // 3.0.
        HashMap<String, String> strideOnly = RunningSpeedCadenceMeasurementParser.parse(packet(0x01, 0x00, 0x03, 165, 0x64, 0x00));
        assertEquals("3.0", strideOnly.get("speed"));
        assertFalse(strideOnly.containsKey("totalDistance"));

        // Flag bit 1 alone puts the four-byte distance right after cadence, in tenths of a meter:
        // 0x04E2 = 1250 gives 125.0.
        HashMap<String, String> distanceOnly = RunningSpeedCadenceMeasurementParser.parse(packet(0x02, 0x80, 0x02, 170, 0xE2, 0x04, 0x00, 0x00));
        assertEquals("125.0", distanceOnly.get("totalDistance"));

        // With both bits set, the distance follows the stride and so starts two bytes later:
        // 0x2710 = 10000 gives 1000.0.
        HashMap<String, String> both = RunningSpeedCadenceMeasurementParser.parse(packet(0x03, 0x80, 0x02, 170, 0x64, 0x00, 0x10, 0x27, 0x00, 0x00));
        assertEquals("1000.0", both.get("totalDistance"));
        assertEquals("170", both.get("cadence"));
    }

    @Test
    public void kuaiPacketsAreNamedByHeaderOrLength() {
        // Packets that open with 0xd2 are named by the two bytes after it. The headerless 17- and
        // 9-byte packets are named by their length, and a 5-byte packet matches no type.
        assertEquals(KuaiMeasurementParser.HEART_RATE_ZONE, KuaiMeasurementParser.getDataType(packet(0xd2, 0x08, 0x09, 1)));
        assertEquals(KuaiMeasurementParser.COACHING_PACKAGE_1, KuaiMeasurementParser.getDataType(packet(0xd2, 0x1d, 0x0b, 1)));
        assertEquals(KuaiMeasurementParser.WORKOUT_ZONE_PACKAGE_1, KuaiMeasurementParser.getDataType(packet(0xd2, 0x25, 0x0a, 1)));
        assertEquals(KuaiMeasurementParser.SPORT_TYPE, KuaiMeasurementParser.getDataType(packet(0xd2, 0x05, 0x08, 1)));
        assertEquals(KuaiMeasurementParser.WORKOUT_ZONE_PACKAGE_2, KuaiMeasurementParser.getDataType(packet(new int[17])));
        assertEquals(KuaiMeasurementParser.COACHING_PACKAGE_2, KuaiMeasurementParser.getDataType(packet(new int[9])));
        assertEquals("", KuaiMeasurementParser.getDataType(packet(new int[5])));
    }

    @Test
    public void sportTypeCodesOutsideOneToFiveAreIdle() {
        // The index is the code in the fourth byte: 1 to 5 map to sports, while 0 and 6 fall back
        // to System Idle.
        String[] expected = {"System Idle", "Run", "Cycle", "Swim", "Gym", "Other", "System Idle"};
        for (int code = 0; code < expected.length; code++) {
            assertEquals(expected[code], KuaiMeasurementParser.parseSportType(packet(0xd2, 0x05, 0x08, code)).get(KuaiMeasurementParser.SPORT_TYPE));
        }
        // 0xff arrives as byte -1, which must also read as idle.
        assertEquals("System Idle", KuaiMeasurementParser.parseSportType(packet(0xd2, 0x05, 0x08, 0xff)).get(KuaiMeasurementParser.SPORT_TYPE));
    }

    @Test
    public void workoutAndCoachingFieldsAreBigEndianAndPackageTwoIsAppended() {
        // After the header, byte 3 is the zone and bytes 4 to 7 hold the flags behind the on/off
        // lines. The rest are big-endian pairs: 0x012C = 300, 0x003C = 60, 0x03E8 = 1000, 0x0005 =
        // 5, 0x0064 = 100 and 0x0100 = 256.
        String workout = KuaiMeasurementParser.parseWorkoutPackage1(packet(0xd2, 0x25, 0x0a, 2, 0x80, 0x00, 0x10, 0x00,
                0x01, 0x2C, 0x00, 0x3C, 0x03, 0xE8, 0x00, 0x05, 0x00, 0x64, 0x01, 0x00));
        assertTrue(workout.startsWith("Zone: 2\n"));
        assertTrue(workout.contains("Warm Up Time: 1   Warm Up Distance: 0\n"));
        assertTrue(workout.contains("Power Alert: 0   Heart Rate Zone Alert: 1\n"));
        assertTrue(workout.endsWith("Frequency: 300\nWarm Up Time: 60\nWarm Up Distance: 1000\nLap: 5\nSpeed Min: 100\nSpeed Max: 256\n"));
        // Package 2 has no header and holds eight big-endian pairs from byte 0: 80, 90, 0x012C =
        // 300, 0x0258 = 600, 10, 20, 100 and 120. They are appended to the text passed in.
        String both = KuaiMeasurementParser.parseWorkoutPackage2(packet(0, 80, 0, 90, 0x01, 0x2C, 0x02, 0x58, 0, 10, 0, 20, 0, 100, 0, 120, 0), workout);
        assertTrue(both.startsWith(workout));
        assertTrue(both.endsWith("Cadence Min: 80\nCadence Max: 90\nPace Min: 300\nPace Max: 600\nCalorie Burn Rate Min: 10\n"
                + "Calorie Burn Rate Max: 20\nPower Min: 100\nPower Max: 120\n"));

        // Byte 3 is sport code 3 (Swim), followed by zone 4, finish type 1 and finish value 0x1388
        // = 5000. The four 9 bytes do not appear in the text, and the pace and speed pairs follow,
        // big-endian.
        String coaching = KuaiMeasurementParser.parseCoachingPackage1(packet(0xd2, 0x1d, 0x0b, 3, 4, 1, 0x13, 0x88,
                9, 9, 9, 9, 0x01, 0x2C, 0x01, 0x90, 0x00, 0x0A, 0x00, 0x14));
        assertEquals("Sport type: Swim\nHeart Rate Zone: 4\nFinish Type(0: time, 1: distance): 1\nFinish Value: 5000\n"
                + "Pace Low: 300\nPace High: 400\nSpeed Low: 10\nSpeed High: 20\n", coaching);
        // Package 2 reads cadence and power limits from a headerless 9-byte packet and appends
        // them to the text it is given.
        assertEquals(coaching + "Cadence Low: 60\nCadence High: 70\nPower Low: 150\nPower High: 250\n",
                KuaiMeasurementParser.parseCoachingPackage2(packet(0, 60, 0, 70, 0, 150, 0, 250, 0), coaching));
    }

    /**
     * Builds a one-key map in the shape of parser output, so didUpdateValue can be fed one value
     * at a time.
     */
    private static HashMap<String, String> reading(String key, String value) {
        HashMap<String, String> data = new HashMap<>();
        data.put(key, value);
        return data;
    }

    @Test
    public void distanceCoveredWhilePausedIsLeftOut() {
        BLEResponse response = new BLEResponse();
        // The first total only sets the baseline, so 150 then gives 50. While paused, the 30 m
        // gained go to pausedDistance, so after resuming 200 gives 200 - 100 - 30 = 70.
        response.didUpdateValue(reading("totalDistance", "100"));
        response.didUpdateValue(reading("totalDistance", "150"));
        assertEquals(50, response.distance);
        response.isPaused = true;
        response.didUpdateValue(reading("totalDistance", "180"));
        assertEquals(50, response.distance);
        assertEquals(30, response.pausedDistance);
        response.isPaused = false;
        response.didUpdateValue(reading("totalDistance", "200"));
        assertEquals(70, response.distance);
    }

    /**
     * Each pair is (elapsed seconds, bpm), and the elapsed time is set before each reading because
     * the average and the calories depend on it. Weight 60 and age 30 feed the calorie figures.
     */
    private static BLEResponse heartRates(String gender, int... secondsAndRates) {
        BLEResponse response = new BLEResponse();
        response.userGender = gender;
        response.userWeightValue = 60;
        response.userAge = 30;
        for (int i = 0; i < secondsAndRates.length; i += 2) {
            response.currentDurationInSeconds = secondsAndRates[i];
            response.didUpdateValue(reading("heartRate", String.valueOf(secondsAndRates[i + 1])));
        }
        return response;
    }

    @Test
    public void heartRateAverageIsWeightedByTimeSinceTheFirstBeat() {
        // The 0 bpm at second 1 is skipped, so timing starts at second 2. Each new rate is
        // weighted by the seconds since the previous reading, so the first 72 carries no weight:
        // (150 × 1 + 90 × 2) / 3 = 110.
        BLEResponse response = heartRates("Male", 1, 0, 2, 72, 3, 150, 5, 90);
        assertEquals(2, response.startHearRateTimeInSeconds);
        assertEquals(110, response.bpmAverage, 0.001);
        assertEquals(90, response.bpm);
    }

    @Test
    public void caloriesFollowTheGendersFormulas() {
        // Sixty seconds at 120 bpm give 9.2118, and calorieRate 552.71 is about 9.2118 × 60.
        // Female readings use other coefficients. A rate of 40 gives the same calories as 60, and
        // a last reading of 0 makes calorieRate 0.
        BLEResponse male = heartRates("Male", 1, 120, 61, 120);
        assertEquals(9.2118, male.calories, 0.001);
        assertEquals(552.71, male.calorieRate, 0.01);
        BLEResponse female = heartRates("Female", 1, 120, 61, 120);
        assertEquals(6.6692, female.calories, 0.001);
        BLEResponse slow = heartRates("Male", 1, 40, 61, 40);
        BLEResponse sixty = heartRates("Male", 1, 60, 61, 60);
        assertEquals(sixty.calories, slow.calories, 0.0001);
        assertEquals(0, heartRates("Male", 1, 120, 61, 0).calorieRate, 0.0001);
    }
}
