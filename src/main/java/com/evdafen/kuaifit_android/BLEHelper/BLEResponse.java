/*
 * Accumulates workout metrics from BLE readings passed in as string-keyed maps. didUpdateValue
 * runs the distance, speed, heart-rate and calorie steps in that order. The calorie step reads
 * bpm, bpmAverage and startHearRateTimeInSeconds, which the heart-rate step has just updated, so
 * the order matters. The class never assigns currentDurationInSeconds or isPaused, so callers must
 * set them before each update for pausing, the average and the calories to take effect.
 */
package com.evdafen.kuaifit_android.BLEHelper;

import android.util.Log;

import com.evdafen.kuaifit_android.GlobalSettings;

import java.util.HashMap;
import java.util.Random;

public class BLEResponse{

    private String TAG = BLEResponse.class.getSimpleName();

    public String userGender = "Male";
    public float userWeightValue = GlobalSettings.WEIGHT_IN_KILOGRAM;
    public int userAge = GlobalSettings.USER_AGE;
    /**
     * Computed once when the object is built, so a later change to userAge does not change it; age
     * 30 gives 190.
     */
    public int userMaxBPM = 220 - userAge;

    public int bpm = 0;
    public double bpmAverage = 0;
    public int cadence = 0;
    public double calories = 0;
    public double calorieRate = 0;
    public int distance = 0;
    public float speed = 0;
    public int speedMetersPerMinute = 0;
    public int speedMilesPerMilliHour = 0;
    public int speedMinutesPerMile = 0;
    public int vo2 = 0;
    public int vo2Max = 0;
    public int lastDurationInSeconds = 0;
    public int currentDurationInSeconds = 0;
    public int startHearRateTimeInSeconds = 0;
    public boolean isPaused = false;
    public int pausedDistance = 0;
    /**
     * -1 means no totalDistance reading yet; the first reading becomes the baseline that later
     * readings are measured from.
     */
    public int startDistance = -1;
    public String sportType = "System Idle";

    public void didUpdateValue(HashMap<String, String> data){
        Log.i("BLE", "didUpdateValue: " + data);

        if(!data.isEmpty()) {
            updateBLEResponseDistance(data);
            updateBLEResponseSpeed(data);
            updateBLEResponseHeartRate(data);
            updateBLEResponseCalories();
        }
    }

    public void didUpdateValueTest(){
        HashMap<String, String> data = new HashMap<>();

        int min = 70;
        Random random = new Random();
        // nextInt(11) returns 0 to 10, so the simulated heart rate is 70 to 80.
        int randomNum = random.nextInt(10 + 1) + min;

        data.put("heartRate", String.valueOf(randomNum));

        Log.i("BLE", "didUpdateValue: " + data);

        if(!data.isEmpty()) {
            updateBLEResponseDistance(data);
            updateBLEResponseSpeed(data);
            updateBLEResponseHeartRate(data);
            updateBLEResponseCalories();
        }
    }

    public int getBPMPercentMAX(){
        // Integer division truncates: bpm 150 with a maximum of 190 gives 15000 / 190 = 78.
        return bpm * 100 / userMaxBPM;
    }

    private void updateBLEResponseSpeed(HashMap<String, String> data){

        if (data.containsKey("speed")) {
            if (data.containsKey("cadence")) {
                cadence = Integer.parseInt(data.get("cadence"));
            }
            speed = Float.parseFloat(data.get("speed"));
            // Speed is taken as meters per second; at 2.0 this gives 120 m/min, 4473 milli-miles
            // per hour and 13 minutes per mile.
            speedMetersPerMinute = (int) (speed * 60);
            speedMilesPerMilliHour = (int) (speed * 3600 * 1000 / 1609.344);
            speedMinutesPerMile = 0;
            // Guards the division so a zero speed leaves minutes per mile at 0.
            if (speed > 0) {
                speedMinutesPerMile = (int) (1609.344 / speed / 60d);
            }
        }
    }

    private void updateBLEResponseDistance(HashMap<String, String> data){
        if (data.containsKey("totalDistance")){
            int newDistance = (int) Float.parseFloat(data.get("totalDistance"));
            if (startDistance == -1){
                startDistance = newDistance;
            }
            // While paused, distance stays frozen and pausedDistance absorbs the rest. With start
            // 100, distance 50 and a paused reading of 180, pausedDistance becomes 30; after
            // resuming, a reading of 190 gives distance 60.
            if (isPaused) {
                pausedDistance = newDistance - startDistance - distance;
            }else if (newDistance - startDistance - pausedDistance > distance) {
                distance = newDistance - startDistance - pausedDistance;
            }
        }
    }

    private void updateBLEResponseHeartRate(HashMap<String, String> data) {

        if (data.containsKey("heartRate")) {
            // The start time is set only once, and only when currentDurationInSeconds is already
            // non-zero. Until then, the average and the calories are skipped.
            if (Integer.parseInt(data.get("heartRate")) != 0 && startHearRateTimeInSeconds == 0) {
                startHearRateTimeInSeconds = currentDurationInSeconds;
            }
            bpm = Integer.parseInt(data.get("heartRate"));
        }
        if (startHearRateTimeInSeconds > 0) {
            // Time-weighted running average since the first non-zero heart rate
            bpmAverage = (bpmAverage * (lastDurationInSeconds - startHearRateTimeInSeconds) + bpm * (currentDurationInSeconds - lastDurationInSeconds))
                    / (currentDurationInSeconds - startHearRateTimeInSeconds == 0 ? (currentDurationInSeconds - startHearRateTimeInSeconds+1) : (currentDurationInSeconds - startHearRateTimeInSeconds));

            Log.i(TAG, "updateBLEResponseHeartRate: " + bpmAverage);
        }

        // lastDurationInSeconds moves only after at least a second has passed, so extra readings
        // within the same second add zero weight to the average.
        if (currentDurationInSeconds - lastDurationInSeconds >= 1) {
            lastDurationInSeconds = currentDurationInSeconds;
        }
    }

    private void updateBLEResponseCalories(){
        // No calories are computed until a heart-rate start time exists.
        if (startHearRateTimeInSeconds == 0) {
            return;
        }
        // Non-zero rates below 60 are raised to 60, while zero stays zero.
        float bpmMoment = 0;
        if (bpm != 0){
            if (bpm < 60){
                bpmMoment = 60;
            }else{
                bpmMoment = bpm;
            }
        }

        float bpmAverageTemp = 0;
        if ( bpmAverage != 0){
            if (bpmAverage < 60) {
                bpmAverageTemp = 60;
            }else{
                bpmAverageTemp = (float) bpmAverage;
            }
        }

        // With no current heart rate, calorieRate drops to 0, but calories keep their last value.
        if (bpmMoment == 0) {
            calorieRate = 0;
        }else {
            float durationInSec = currentDurationInSeconds - startHearRateTimeInSeconds;
            if(durationInSec==0){
                durationInSec = 1;
            }
            // Any gender other than "Female" uses the second formula. Dividing by 4.184 converts
            // kilojoules to kilocalories. With bpm 120, weight 70 and age 30, the rate is 40.52 /
            // 4.184 × 60 ≈ 581 per hour.
            if (userGender.equals("Female")) {
                calorieRate = (-20.4022 + 0.4472*bpmMoment - 0.1263*userWeightValue + 0.074*userAge) / 4.184*60;
                calories = (-20.4022 + 0.4472*bpmAverageTemp - 0.1263*userWeightValue + 0.074*userAge) / 4.184 * durationInSec / 60f;
            }else{
                calorieRate = (-55.0969 + 0.6309 * bpmMoment + 0.198 * userWeightValue + 0.2017 * userAge) / 4.184 * 60;
                calories = (-55.0969 + 0.6309 * bpmAverageTemp + 0.198 * userWeightValue + 0.2017 * userAge) / 4.184 * durationInSec / 60f;
                Log.i(TAG, "calorieRate="+calorieRate + "calories="+calories);
            }
        }
    }

}
