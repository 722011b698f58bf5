/*
 * Holds the table and column names that ActivityDbHelper uses both to build its SQL schema and in
 * its queries, with one nested class per table. Each nested class inherits _ID ("_id") from
 * BaseColumns, which the helper uses as the autoincrement key. The three child tables share the
 * column name activityID, which points at Activity._id. Renaming anything here changes the schema,
 * and because onCreate runs only for a new database file, existing installs need a higher database
 * version to see it.
 */
package com.evdafen.kuaifit_android.models;

import android.provider.BaseColumns;

public final class DBSchema {
  /**
   * Bare SQLite type names; ActivityDbHelper builds its tables with its own space-prefixed copies.
   * DOUBLE and FLOAT both map to REAL, and BOOLEAN and DATETIME both map to NUMERIC, as SQLite has
   * only a few storage affinities.
   */
  public static final String COLUMN_TYPE_TEXT = "TEXT";
  public static final String COLUMN_TYPE_INTEGER = "INTEGER";
  public static final String COLUMN_TYPE_DOUBLE = "REAL";
  public static final String COLUMN_TYPE_FLOAT = "REAL";
  public static final String COLUMN_TYPE_BOOLEAN = "NUMERIC";
  public static final String COLUMN_TYPE_DATETIME = "NUMERIC";
  /**
   * Values for the event type column that addActivityEvent writes, where they end up stored as the
   * text "0" or "1".
   */
  public static final int ACTIVITY_EVENT_TYPE_PAUSE_ID = 0;
  public static final int ACTIVITY_EVENT_TYPE_RESUME_ID = 1;

  public DBSchema() {
  }

  /**
   * Location fixes. timestamp holds epoch milliseconds from the platform Location, not a formatted
   * string like the other tables' time columns.
   */
  public static abstract class GPSReading implements BaseColumns {
    public static final String TABLE_NAME = "GPSReading";
    public static final String COLUMN_NAME_ACTIVITY_ID = "activityID";
    public static final String COLUMN_NAME_ACTIVITY_DISTANCE = "activityDistance";
    public static final String COLUMN_NAME_ACTIVITY_DURATION = "activityDuration";
    public static final String COLUMN_NAME_ALTITUDE = "altitude";
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_NAME_LONGITUDE = "longitude";
    public static final String COLUMN_NAME_SPEED = "speed";
    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
    public static final String COLUMN_NAME_ACCURACY = "accuracy";
  }

  /**
   * Events of an activity with a type ID, a recordedAt string and a duration, which the helper
   * writes as 0.
   */
  public static abstract class ActivityEvent implements BaseColumns {
    public static final String TABLE_NAME = "ActivityEvent";
    public static final String COLUMN_NAME_ACTIVITY_ID = "activityID";
    public static final String COLUMN_NAME_ACTIVITY_EVENT_TYPE_ID = "activityEventTypeID";
    public static final String COLUMN_NAME_DURATION = "duration";
    public static final String COLUMN_NAME_RECORDED_AT = "recordedAt";
  }

  /**
   * Per-sample readings. The helper adds the paused distance only to distance, not to
   * activityDistance, and recordedAt is the same column name ActivityEvent uses.
   */
  public static abstract class SensorReading implements BaseColumns {
    public static final String TABLE_NAME = "SensorReading";
    public static final String COLUMN_NAME_ACTIVITY_ID = "activityID";
    public static final String COLUMN_NAME_ACTIVITY_DISTANCE = "activityDistance";
    public static final String COLUMN_NAME_ACTIVITY_DURATION = "activityDuration";
    public static final String COLUMN_NAME_BPM = "bpm";
    public static final String COLUMN_NAME_BPM_AVERAGE = "bpmAverage";
    public static final String COLUMN_NAME_BPM_PERCENT_MAX = "bpmPercentMax";
    public static final String COLUMN_NAME_CADENCE = "cadence";
    public static final String COLUMN_NAME_CALORIERATE = "calorieRate";
    public static final String COLUMN_NAME_CARLORIES = "calories";
    public static final String COLUMN_NAME_DISTANCE = "distance";
    public static final String COLUMN_NAME_OUT_OF_EAR = "outOfEar";
    public static final String COLUMN_NAME_QUALITY = "quality";
    public static final String COLUMN_NAME_RECORD_AT = "recordedAt";
    public static final String COLUMN_NAME_SPEED_METERS_PER_MINUTE = "speedMetersPerMinute";
    public static final String COLUMN_NAME_SPEED_MILES_PER_HOUR = "speedMilesPerHour";
    public static final String COLUMN_NAME_SPEED_MILES_PER_MILLIHOUR = "speedMilesPerMilliHour";
    public static final String COLUMN_NAME_SPEED_MINUTES_PER_MILE = "speedMinutesPerMile";
    public static final String COLUMN_NAME_VO2 = "vo2";
    public static final String COLUMN_NAME_VO2_MAX = "vo2Max";
  }

  /**
   * One row per workout. A NULL stoppedAt marks a workout not yet finished, and userID 0 marks
   * rows the helper later reassigns to the current user.
   */
  public static abstract class Activity implements BaseColumns {
    public static final String TABLE_NAME = "Activity";
    public static final String COLUMN_NAME_APP_VERSION = "appVersion";
    public static final String COLUMN_NAME_AVERAGE_CADENCE = "averageCadence";
    public static final String COLUMN_NAME_AVERAGE_HEART_RATE = "averageHeartRate";
    public static final String COLUMN_NAME_AVERAGE_PACE = "averagePace";
    public static final String COLUMN_NAME_AVERAGE_SPEED = "averageSpeed";
    public static final String COLUMN_NAME_CARLORIES = "calories";
    public static final String COLUMN_NAME_DISTANCE = "distance";
    public static final String COLUMN_NAME_DURATION = "duration";
    public static final String COLUMN_NAME_GOAL_DATA = "goalData";
    public static final String COLUMN_NAME_HEALTH_SET_VERSION = "healthsetVersion";
    public static final String COLUMN_NAME_MAX_HEART_RATE = "maxHeartRate";
    public static final String COLUMN_NAME_MIN_HEART_RATE = "minHeartRate";
    public static final String COLUMN_NAME_MODE = "mode";
    public static final String COLUMN_NAME_OS = "os";
    public static final String COLUMN_NAME_PHONE = "phone";
    public static final String COLUMN_NAME_SCORE = "score";
    public static final String COLUMN_NAME_SCORE2 = "score2";
    public static final String COLUMN_NAME_STARTED_AT = "startedAt";
    public static final String COLUMN_NAME_STOPPED_AT = "stoppedAt";
    public static final String COLUMN_NAME_SYNC_STATE = "syncState";
    public static final String COLUMN_NAME_TOTAL_HEART_BEATS = "totalHeartBeats";
    public static final String COLUMN_NAME_USES_GPS = "usesGPS";
    public static final String COLUMN_NAME_VO2_MAX = "vo2Max";
    public static final String COLUMN_NAME_USER_ID = "userID";
  }
}
