/*
 * Stores workout data in a local SQLite database through SQLiteOpenHelper. Each workout gets one
 * Activity row, and SensorReading, GPSReading and ActivityEvent rows link to it by activity ID.
 * insertNewTrainingActivity returns the row ID that the per-sample inserts take as their activity
 * ID. updateTrainingActivity then fills the summary columns, partly from aggregates over that
 * workout's sensor readings, and sets stoppedAt. Most methods open the database, run one statement
 * and close it again. Times written by the helper are local-time strings from one shared
 * formatter.
 */
package com.evdafen.kuaifit_android.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.evdafen.kuaifit_android.BLEHelper.BLEResponse;
import com.evdafen.kuaifit_android.GlobalSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Owns the schema as SQL strings built from DBSchema names and exposes one method per read or
 * write. It keeps no per-workout state of its own, only the activity ID callers pass back in.
 */
public class ActivityDbHelper extends SQLiteOpenHelper {
  // If you change the database schema, you must increment the database
  // version.
  public static final int DATABASE_VERSION = 1;
  /**
   * The file name under the app's database directory; changing it makes the helper start an empty
   * database instead of opening the existing one.
   */
  public static final String DATABASE_NAME = "EvdaFen.db";
  private static final String COMMA_SEP = ",";
  /**
   * Type suffixes carry a leading space because they are appended right after a column name, so
   * "bpm" + INTEGER_TYPE gives "bpm INTEGER".
   */
  private static final String TEXT_TYPE = " TEXT";
  private static final String INTEGER_TYPE = " INTEGER";
  private static final String DOUBLE_TYPE = " REAL";
  /**
   * Booleans and date-times both use NUMERIC affinity, as SQLite has no separate boolean or date
   * type. So true is stored as 1, while the formatted date strings, not being numbers, stay as
   * text.
   */
  private static final String BOOLEAN_TYPE = " NUMERIC";
  private static final String DATE_TIME_TYPE = " NUMERIC";
  /**
   * The pattern has no time zone, so stored times are the device's local wall-clock time. Being
   * fixed-width and zero-padded, such strings sort in time order.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * Written into every new Activity row along with HEALTH_SET_VERSION; this helper never reads
   * either back.
   */
  private static final String APP_VERSION = "1.2";
  private static final String HEALTH_SET_VERSION = "Demo";
  /**
   * Activity is the parent table. Its AUTOINCREMENT _id is the value the other three tables store
   * in their activityID column, and stoppedAt stays NULL until updateTrainingActivity runs.
   */
  private static final String SQL_CREATE_ENTRIES_ACTIVITY =
      "CREATE TABLE " + DBSchema.Activity.TABLE_NAME + " (" +
          DBSchema.Activity._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          DBSchema.Activity.COLUMN_NAME_APP_VERSION + TEXT_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_AVERAGE_CADENCE + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_AVERAGE_HEART_RATE + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_AVERAGE_PACE + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_AVERAGE_SPEED + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_CARLORIES + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_DISTANCE + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_DURATION + INTEGER_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_GOAL_DATA + TEXT_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_HEALTH_SET_VERSION + TEXT_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_MAX_HEART_RATE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_MIN_HEART_RATE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_MODE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_OS + TEXT_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_PHONE + TEXT_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_SCORE + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_SCORE2 + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_STARTED_AT + DATE_TIME_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_STOPPED_AT + DATE_TIME_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_SYNC_STATE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_TOTAL_HEART_BEATS + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_USES_GPS + BOOLEAN_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_VO2_MAX + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.Activity.COLUMN_NAME_USER_ID + INTEGER_TYPE +
          " )";
  /**
   * One row per device sample plus its activity's ID; the FOREIGN KEY clause declares the link to
   * Activity._id.
   */
  private static final String SQL_CREATE_ENTRIES_SENSOR_READING =
      "CREATE TABLE " + DBSchema.SensorReading.TABLE_NAME + " (" +
          DBSchema.SensorReading._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_DISTANCE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_DURATION + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_BPM + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_BPM_AVERAGE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_BPM_PERCENT_MAX + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_CADENCE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_CALORIERATE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_CARLORIES + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_DISTANCE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_OUT_OF_EAR + BOOLEAN_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_QUALITY + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_RECORD_AT + DATE_TIME_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_SPEED_METERS_PER_MINUTE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_SPEED_MILES_PER_HOUR + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_SPEED_MILES_PER_MILLIHOUR + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_SPEED_MINUTES_PER_MILE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_VO2 + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_VO2_MAX + INTEGER_TYPE + COMMA_SEP +
          DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_ID + INTEGER_TYPE + COMMA_SEP +
          "FOREIGN KEY(" + DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_ID + ") REFERENCES " +
          DBSchema.Activity.TABLE_NAME + "(" + DBSchema.Activity._ID + ")" +
          " )";
  /**
   * One row per event of an activity: addActivityEvent writes the type and a recordedAt string,
   * and duration starts at 0.
   */
  private static final String SQL_CREATE_ENTRIES_ACTIVITY_EVENT =
      "CREATE TABLE " + DBSchema.ActivityEvent.TABLE_NAME + " (" +
          DBSchema.ActivityEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          DBSchema.ActivityEvent.COLUMN_NAME_ACTIVITY_EVENT_TYPE_ID + TEXT_TYPE + COMMA_SEP +
          DBSchema.ActivityEvent.COLUMN_NAME_DURATION + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.ActivityEvent.COLUMN_NAME_RECORDED_AT + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.ActivityEvent.COLUMN_NAME_ACTIVITY_ID + INTEGER_TYPE + COMMA_SEP +
          "FOREIGN KEY(" + DBSchema.ActivityEvent.COLUMN_NAME_ACTIVITY_ID + ") REFERENCES " +
          DBSchema.Activity.TABLE_NAME + "(" + DBSchema.Activity._ID + ")" +
          " )";
  /**
   * One row per location fix. timestamp holds the fix time from Location.getTime() as milliseconds
   * since the epoch, unlike the formatted strings in the other tables.
   */
  private static final String SQL_CREATE_ENTRIES_GPS_READING =
      "CREATE TABLE " + DBSchema.GPSReading.TABLE_NAME + " (" +
          DBSchema.GPSReading._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_DISTANCE + INTEGER_TYPE + COMMA_SEP +
          DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_DURATION + INTEGER_TYPE + COMMA_SEP +
          DBSchema.GPSReading.COLUMN_NAME_ALTITUDE + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.GPSReading.COLUMN_NAME_LATITUDE + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.GPSReading.COLUMN_NAME_LONGITUDE + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.GPSReading.COLUMN_NAME_SPEED + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.GPSReading.COLUMN_NAME_TIMESTAMP + DATE_TIME_TYPE + COMMA_SEP +
          DBSchema.GPSReading.COLUMN_NAME_ACCURACY + DOUBLE_TYPE + COMMA_SEP +
          DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_ID + INTEGER_TYPE + COMMA_SEP +
          "FOREIGN KEY(" + DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_ID + ") REFERENCES " +
          DBSchema.Activity.TABLE_NAME + "(" + DBSchema.Activity._ID + ")" +
          " )";
  private static final String SQL_DELETE_ENTRIES_ACTIVITY =
      "DROP TABLE IF EXISTS " + DBSchema.Activity.TABLE_NAME;
  private static final String SQL_DELETE_ENTRIES_SENSOR_READING =
      "DROP TABLE IF EXISTS " + DBSchema.SensorReading.TABLE_NAME;
  private static final String SQL_DELETE_ENTRIES_ACTIVITY_EVENT =
      "DROP TABLE IF EXISTS " + DBSchema.ActivityEvent.TABLE_NAME;
  private static final String SQL_DELETE_ENTRIES_GPS_READING =
      "DROP TABLE IF EXISTS " + DBSchema.GPSReading.TABLE_NAME;
  /**
   * Shared by every insert and update that stamps the current time; the default locale is fixed
   * when the class loads.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
  private String TAG = "ActivityDbHelper";

  /**
   * Opening is lazy: the file and tables are made by onCreate on the first getReadableDatabase or
   * getWritableDatabase call, not here.
   */
  public ActivityDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Runs once, when the database file does not yet exist. Activity is created first, then the
   * three child tables that reference it.
   */
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(SQL_CREATE_ENTRIES_ACTIVITY);
    db.execSQL(SQL_CREATE_ENTRIES_SENSOR_READING);
    db.execSQL(SQL_CREATE_ENTRIES_ACTIVITY_EVENT);
    db.execSQL(SQL_CREATE_ENTRIES_GPS_READING);
  }

  /**
   * Any version change discards all stored data. The four tables are dropped and rebuilt empty by
   * onCreate, with no migration of rows.
   */
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(SQL_DELETE_ENTRIES_ACTIVITY);
    db.execSQL(SQL_DELETE_ENTRIES_SENSOR_READING);
    db.execSQL(SQL_DELETE_ENTRIES_ACTIVITY_EVENT);
    db.execSQL(SQL_DELETE_ENTRIES_GPS_READING);
    onCreate(db);
  }

  /**
   * A lower version is treated the same way, so going back also empties the database rather than
   * throwing, as the default onDowngrade does.
   */
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    onUpgrade(db, oldVersion, newVersion);
  }

  /**
   * Writes one sample from a device response under the given activity and returns the new row ID,
   * or -1 if the insert fails. activity_id should be an ID from insertNewTrainingActivity so the
   * aggregates in updateTrainingActivity find the row.
   */
  public long insertSensorReading(BLEResponse data, Long activity_id) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_DISTANCE, data.distance);
    values.put(DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_DURATION, data.currentDurationInSeconds);
    values.put(DBSchema.SensorReading.COLUMN_NAME_BPM, data.bpm);
    values.put(DBSchema.SensorReading.COLUMN_NAME_BPM_AVERAGE, data.bpmAverage);
    values.put(DBSchema.SensorReading.COLUMN_NAME_BPM_PERCENT_MAX, data.getBPMPercentMAX());
    values.put(DBSchema.SensorReading.COLUMN_NAME_CADENCE, data.cadence);
    values.put(DBSchema.SensorReading.COLUMN_NAME_CALORIERATE, data.calorieRate);
    values.put(DBSchema.SensorReading.COLUMN_NAME_CARLORIES, data.calories);
    // distance adds the paused distance while activityDistance does not. For example, distance
    // 1200 with pausedDistance 150 stores activityDistance 1200 and distance 1350.
    values.put(DBSchema.SensorReading.COLUMN_NAME_DISTANCE, (data.distance + data.pausedDistance));
    // outOfEar and quality are not taken from the response: every row gets true, stored as 1, and
    // 0.
    values.put(DBSchema.SensorReading.COLUMN_NAME_OUT_OF_EAR, true);
    values.put(DBSchema.SensorReading.COLUMN_NAME_QUALITY, 0);
    values.put(DBSchema.SensorReading.COLUMN_NAME_RECORD_AT, dateFormat.format(new Date()));
    values.put(DBSchema.SensorReading.COLUMN_NAME_SPEED_METERS_PER_MINUTE, data.speedMetersPerMinute);
    // Derived from the milli-unit field, so 7500 becomes 7.5; the float divisor keeps the
    // fraction.
    values.put(DBSchema.SensorReading.COLUMN_NAME_SPEED_MILES_PER_HOUR, data.speedMilesPerMilliHour / 1000f);
    values.put(DBSchema.SensorReading.COLUMN_NAME_SPEED_MILES_PER_MILLIHOUR, data.speedMilesPerMilliHour);
    values.put(DBSchema.SensorReading.COLUMN_NAME_SPEED_MINUTES_PER_MILE, data.speedMinutesPerMile);
    values.put(DBSchema.SensorReading.COLUMN_NAME_VO2, data.vo2);
    values.put(DBSchema.SensorReading.COLUMN_NAME_VO2_MAX, data.vo2Max);
    values.put(DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_ID, activity_id);
    long newRowId = db.insert(
        DBSchema.SensorReading.TABLE_NAME,
        null,
        values);
    Log.i(TAG, "insertSensorReading: " + newRowId);
    // After this close, the next call reopens the database through getWritableDatabase.
    db.close();
    return newRowId;
  }

  /**
   * Builds a display name from the platform build fields: manufacturer "maker" with model "Z5"
   * gives "Maker Z5". If the model already starts with the manufacturer, as "maker Z5" does, only
   * the capitalised model is returned. The prefix check is case-sensitive, so model "Maker Z5"
   * with manufacturer "maker" gets the prefix added again.
   */
  public String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Uppercases only the first character and leaves the rest untouched. Null or empty input gives
   * an empty string, and input that already starts with an uppercase letter is returned as is.
   */
  private String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  /**
   * Creates the Activity row at the start of a workout and returns its ID, or -1 on failure.
   * Summary columns and stoppedAt stay NULL for updateTrainingActivity to fill. The row belongs to
   * GlobalSettings.CURRENT_USER_ID as it is at the time of the call.
   */
  public long insertNewTrainingActivity(String mode) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(DBSchema.Activity.COLUMN_NAME_APP_VERSION, APP_VERSION);
    values.put(DBSchema.Activity.COLUMN_NAME_GOAL_DATA, "");
    values.put(DBSchema.Activity.COLUMN_NAME_HEALTH_SET_VERSION, HEALTH_SET_VERSION);
    // mode arrives as a string, but the column has INTEGER affinity, so SQLite stores numeric text
    // such as "2" as the integer 2; non-numeric text stays text.
    values.put(DBSchema.Activity.COLUMN_NAME_MODE, mode);
    values.put(DBSchema.Activity.COLUMN_NAME_OS, "Android");
    values.put(DBSchema.Activity.COLUMN_NAME_PHONE, getDeviceName());
    values.put(DBSchema.Activity.COLUMN_NAME_SCORE, 0);
    values.put(DBSchema.Activity.COLUMN_NAME_SCORE2, 0);
    values.put(DBSchema.Activity.COLUMN_NAME_STARTED_AT, dateFormat.format(new Date()));
    values.put(DBSchema.Activity.COLUMN_NAME_SYNC_STATE, 0);
    // usesGPS and syncState both start at 0, and no method here changes either afterwards.
    values.put(DBSchema.Activity.COLUMN_NAME_USES_GPS, 0);
    values.put(DBSchema.Activity.COLUMN_NAME_USER_ID, GlobalSettings.CURRENT_USER_ID);
    long newRowId = db.insert(
        DBSchema.Activity.TABLE_NAME,
        null,
        values);
    Log.i(TAG, "insertNewTrainingActivity: " + newRowId);
    db.close();
    return newRowId;
  }

  /**
   * Counts finished activities (stoppedAt set) that belong to user ID 0 and returns true when that
   * count is not zero; two such rows give true. count(*) without grouping returns exactly one row,
   * so moveToFirst needs no check.
   */
  public boolean hasNoUserActivities() {
    SQLiteDatabase db = getReadableDatabase();
    String resultData;
    Cursor result = db.query(
        DBSchema.Activity.TABLE_NAME,
        new String[]{"count(*)"},
        "`" + DBSchema.Activity.COLUMN_NAME_USER_ID + "` = 0 AND `" + DBSchema.Activity.COLUMN_NAME_STOPPED_AT + "` is not null",
        null,
        null,
        null,
        null);
    result.moveToFirst();
    resultData = result.getString(0);
    result.close();
    return !resultData.equals("0");
  }

  /**
   * Moves every activity with user ID 0 to the current user, finished or not, unlike the count
   * above, which only looks at finished ones. The ID is formatted in with %d, so CURRENT_USER_ID
   * must be an integral type or String.format throws.
   */
  public void updateNoUserActivities() {
    SQLiteDatabase db = getWritableDatabase();
    String sql = String.format(
        "UPDATE %s set `" + DBSchema.Activity.COLUMN_NAME_USER_ID + "`= %d where `" + DBSchema.Activity.COLUMN_NAME_USER_ID + "` = 0",
        DBSchema.Activity.TABLE_NAME,
        GlobalSettings.CURRENT_USER_ID
    );
    db.execSQL(sql);
    db.close();
  }

  /**
   * Finishes a workout: writes the summary from the final device response and the caller's average
   * speed, sets stoppedAt to now and overwrites mode with the response's sport type. Cadence and
   * heart-rate extremes come from this activity's SensorReading rows, so they cover only samples
   * already inserted.
   */
  public void updateTrainingActivity(BLEResponse data, long activityID, double averageSpeed) {
    SQLiteDatabase db = getWritableDatabase();
    String selection = DBSchema.Activity._ID + " = ?";
    String[] selectionArgs = {String.valueOf(activityID)};
    ContentValues values = new ContentValues();
    values.put(DBSchema.Activity.COLUMN_NAME_AVERAGE_CADENCE, getAverageCadence(activityID));
    values.put(DBSchema.Activity.COLUMN_NAME_AVERAGE_HEART_RATE, data.bpmAverage);
    double speedMilePerHour = 0;
    // A zero duration stores both speed and pace as the text "0". Otherwise speed is 3.6 ×
    // averageSpeed / 1.60934, so averageSpeed 5 gives about 11.18.
    if (data.currentDurationInSeconds != 0) {
      speedMilePerHour = 3.6 * averageSpeed / 1.609340;
      values.put(DBSchema.Activity.COLUMN_NAME_AVERAGE_SPEED, speedMilePerHour);
    } else {
      values.put(DBSchema.Activity.COLUMN_NAME_AVERAGE_SPEED, "0");
    }
    // Pace is written only for a positive speed, which avoids dividing by zero. With these
    // constants it reduces to 1 / averageSpeed, so averageSpeed 5 gives 0.2.
    if (speedMilePerHour > 0) {
      values.put(DBSchema.Activity.COLUMN_NAME_AVERAGE_PACE, (3.6 / speedMilePerHour / 1.60934));
    } else {
      values.put(DBSchema.Activity.COLUMN_NAME_AVERAGE_PACE, "0");
    }
    values.put(DBSchema.Activity.COLUMN_NAME_CARLORIES, data.calories);
    values.put(DBSchema.Activity.COLUMN_NAME_DISTANCE, data.distance);
    values.put(DBSchema.Activity.COLUMN_NAME_DURATION, data.currentDurationInSeconds);
    values.put(DBSchema.Activity.COLUMN_NAME_MAX_HEART_RATE, getMaxHeartRate(activityID));
    values.put(DBSchema.Activity.COLUMN_NAME_MIN_HEART_RATE, getMinHeartRate(activityID));
    values.put(DBSchema.Activity.COLUMN_NAME_STOPPED_AT, dateFormat.format(new Date()));
    // Average bpm times minutes: 120 bpm over 1800 seconds gives 120 × 1800 / 60 = 3600. Dividing
    // by 60.0 keeps the result fractional.
    values.put(DBSchema.Activity.COLUMN_NAME_TOTAL_HEART_BEATS, data.bpmAverage * data.currentDurationInSeconds / 60.0);
    values.put(DBSchema.Activity.COLUMN_NAME_VO2_MAX, data.vo2Max);
    values.put(DBSchema.Activity.COLUMN_NAME_MODE, data.sportType);
    db.update(
        DBSchema.Activity.TABLE_NAME,
        values,
        selection,
        selectionArgs);
    db.close();
  }

  /**
   * Averages cadence over all of this activity's sensor rows, zeros included, so 160, 0 and 170
   * average to 110.
   */
  private double getAverageCadence(long activityID) {
    return getExtraDataFromDB("avg(`" + DBSchema.SensorReading.COLUMN_NAME_CADENCE + "`)", activityID);
  }

  /**
   * Highest bpm across the activity's rows, or 0 when it has none.
   */
  private double getMaxHeartRate(long activityID) {
    return getExtraDataFromDB("max(`" + DBSchema.SensorReading.COLUMN_NAME_BPM + "`)", activityID);
  }

  /**
   * Lowest bpm, ignoring readings of 0 or below, so samples 0, 72 and 90 give 72. If no positive
   * reading exists, min() yields NULL and the result is 0.
   */
  private double getMinHeartRate(long activityID) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor result = db.query(
        DBSchema.SensorReading.TABLE_NAME,
        new String[]{"min(`" + DBSchema.SensorReading.COLUMN_NAME_BPM + "`)"},
        "`" + DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_ID + "` = ? AND " + DBSchema.SensorReading.COLUMN_NAME_BPM + " > 0",
        new String[]{String.valueOf(activityID)},
        null,
        null,
        null);
    double resultData = 0;
    result.moveToFirst();
    if (result.getString(0) != null) {
      resultData = Double.parseDouble(result.getString(0));
    }
    result.close();
    return resultData;
  }

  /**
   * Runs one aggregate expression over an activity's SensorReading rows and parses the result as a
   * double. Without GROUP BY the aggregate returns one row; it is NULL when no rows match, which
   * becomes 0. queryString is placed into the column list as SQL, and the callers above pass only
   * fixed expressions.
   */
  private double getExtraDataFromDB(String queryString, long activityID) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor result = db.query(
        DBSchema.SensorReading.TABLE_NAME,
        new String[]{queryString},
        "`" + DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_ID + "` = ?",
        new String[]{String.valueOf(activityID)},
        null,
        null,
        null);
    double resultData = 0;
    result.moveToFirst();
    String stringResult = result.getString(0);
    if (stringResult == null) {
      resultData = 0;
    } else {
      resultData = Double.parseDouble(stringResult);
    }
    result.close();
    return resultData;
  }

  /**
   * Logs every row of the named table: first a line with the row position, then one line per
   * column as table:column=value.
   */
  public void queryTable(String tableName) {

    SQLiteDatabase db = getReadableDatabase();
    Cursor result = db.query(
        tableName,
        null, // columns to return
        null,        // columns for the WHERE clause
        null,        // values for the WHERE clause
        null,        // don't group the rows
        null,        // don't filter by row groups
        null         // The sort order
    );
    if (result.moveToFirst()) {
      do {
        Log.i(TAG, tableName + "[" + result.getPosition() + "]");
        for (int i = 0; i < result.getColumnCount(); i++) {
          Log.i(TAG, tableName + ":" + result.getColumnName(i) + "=" + result.getString(i));
        }
      } while (result.moveToNext());
    }
    result.close();
    db.close();
  }

  /**
   * Removes an activity and all rows linked to it, the three child tables first and then the
   * Activity row. The child filters spell the column ActivityID, which matches activityID because
   * SQLite column names are case-insensitive. The deletes are separate statements, not one
   * transaction.
   */
  public void deleteTrainingActivity(String activityID) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(DBSchema.SensorReading.TABLE_NAME, "ActivityID = ?", new String[]{activityID});
    db.delete(DBSchema.ActivityEvent.TABLE_NAME, "ActivityID = ?", new String[]{activityID});
    db.delete(DBSchema.GPSReading.TABLE_NAME, "ActivityID = ?", new String[]{activityID});
    db.delete(DBSchema.Activity.TABLE_NAME, "_id = ?", new String[]{activityID});
    db.close();
  }

  /**
   * Records an event at the current time with duration 0 and returns the new row ID, or -1 on
   * failure. eventTypeID goes into a TEXT column, so it is stored as text, 1 as "1". DBSchema
   * defines 0 and 1 as its pause and resume IDs.
   */
  public long addActivityEvent(int eventTypeID, long activityID) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(DBSchema.ActivityEvent.COLUMN_NAME_RECORDED_AT, dateFormat.format(new Date()));
    values.put(DBSchema.ActivityEvent.COLUMN_NAME_ACTIVITY_ID, activityID);
    values.put(DBSchema.ActivityEvent.COLUMN_NAME_ACTIVITY_EVENT_TYPE_ID, eventTypeID);
    values.put(DBSchema.ActivityEvent.COLUMN_NAME_DURATION, 0);
    long newRowId = db.insert(
        DBSchema.ActivityEvent.TABLE_NAME,
        null,
        values);
    db.close();
    return newRowId;
  }

  /**
   * Returns the activity's sensor rows as maps from column name to string value, one map per
   * result row, or an empty list if there are none. groupByColumn becomes the GROUP BY clause:
   * null returns every sample, while a column name returns one row per distinct value of that
   * column. No sort order is requested.
   */
  public ArrayList<HashMap<String, String>> getSensorReadingsFromActivityID(String id, String groupByColumn) {
    SQLiteDatabase db = getReadableDatabase();
    String[] distinctColumns = {
        DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_DISTANCE,
        DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_DURATION,
        DBSchema.SensorReading.COLUMN_NAME_BPM,
        DBSchema.SensorReading.COLUMN_NAME_CADENCE,
        DBSchema.SensorReading.COLUMN_NAME_SPEED_MILES_PER_HOUR,
        DBSchema.SensorReading.COLUMN_NAME_CALORIERATE
    };
    String selection = String.format(
        "%s = ?",
        DBSchema.SensorReading.COLUMN_NAME_ACTIVITY_ID
    );
    Cursor cursor = db.query(
        DBSchema.SensorReading.TABLE_NAME,
        distinctColumns,
        selection,
        new String[]{id},
        groupByColumn,
        null,
        null);

    ArrayList<HashMap<String, String>> result = new ArrayList<>();
    if (cursor.moveToFirst()) {
      do {
        HashMap<String, String> map = new HashMap<>();
        Log.i(TAG, "[" + cursor.getPosition() + "]");
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          map.put(cursor.getColumnName(i), cursor.getString(i));
        }
        result.add(map);
      } while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    return result;
  }

  /**
   * Stores one location fix along with the current activity distance and duration from the device
   * response, and returns the row ID or -1.
   */
  public long insertGPSReading(BLEResponse BLEResponseData, Location locationData, long activityID) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_DISTANCE, BLEResponseData.distance);
    values.put(DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_DURATION, BLEResponseData.currentDurationInSeconds);
    values.put(DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_DURATION, BLEResponseData.currentDurationInSeconds);
    values.put(DBSchema.GPSReading.COLUMN_NAME_LATITUDE, locationData.getLatitude());
    values.put(DBSchema.GPSReading.COLUMN_NAME_LONGITUDE, locationData.getLongitude());
    values.put(DBSchema.GPSReading.COLUMN_NAME_ALTITUDE, locationData.getAltitude());
    values.put(DBSchema.GPSReading.COLUMN_NAME_SPEED, locationData.getSpeed());
    values.put(DBSchema.GPSReading.COLUMN_NAME_ACCURACY, locationData.getAccuracy());
    values.put(DBSchema.GPSReading.COLUMN_NAME_TIMESTAMP, locationData.getTime());
    values.put(DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_DURATION, BLEResponseData.currentDurationInSeconds);
    values.put(DBSchema.GPSReading.COLUMN_NAME_ACTIVITY_ID, activityID);
    long newRowId = db.insert(
        DBSchema.GPSReading.TABLE_NAME,
        null,
        values);
    Log.i(TAG, "insertGPSReading: " + newRowId);
    db.close();
    return newRowId;
  }

  /**
   * Returns true only when the activity has at least two GPS rows: one row gives false, two give
   * true.
   */
  public boolean hasGPSReading(String activityID) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor result = db.query(
        DBSchema.GPSReading.TABLE_NAME,
        new String[]{"count(*)"},
        "ActivityID = ?",
        new String[]{activityID},
        null,
        null,
        null
    );
    result.moveToFirst();
    int GPSReadingCount = Integer.parseInt(result.getString(0));
    result.close();
    return GPSReadingCount > 1;
  }

  /**
   * Reads latitude and longitude pairs into LatLng points, with indexes 0 and 1 following the
   * column array. No ORDER BY is given, so points come in the order SQLite returns them; an
   * activity with no fixes gives an empty list.
   */
  public ArrayList<LatLng> getGPSLatLng(String activityID) {
    ArrayList<LatLng> GPSLatLngArray = new ArrayList<>();
    SQLiteDatabase db = getReadableDatabase();

    String[] distinctColumns = {
        DBSchema.GPSReading.COLUMN_NAME_LATITUDE,
        DBSchema.GPSReading.COLUMN_NAME_LONGITUDE
    };
    String selection = "activityID = ?";
    Cursor cursor = db.query(
        DBSchema.GPSReading.TABLE_NAME,
        distinctColumns,
        selection,
        new String[]{activityID},
        null,
        null,
        null);
    if (cursor.moveToFirst()) {
      do {
        GPSLatLngArray.add(new LatLng(cursor.getDouble(0), cursor.getDouble(1)));
      } while (cursor.moveToNext());
    }
    cursor.close();
    db.close();
    Log.i(TAG, "getGPSLatLng: " + GPSLatLngArray);
    return GPSLatLngArray;
  }
}
