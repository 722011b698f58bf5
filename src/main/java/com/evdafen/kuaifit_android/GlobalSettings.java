/*
 * Holds the user's profile and the units choice as static fields that other classes read, such as
 * BluetoothLeService for GENDER. initFromSharedPreferences loads every field from the preference
 * file, with 0 or an empty string for keys not yet stored, and storeSharedPreferences writes them
 * all back. Changes to the fields are lost unless stored. setDefaultUser resets the profile only
 * in memory, so a store call is needed to keep a sign-out. updateUserAge derives USER_AGE from
 * BIRTHDAY.
 */
package com.evdafen.kuaifit_android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * App-wide settings and the signed-in user's profile, kept in static fields and stored in the
 * shared preferences file named by R.string.my_shared_preference.
 */
public class GlobalSettings {

    // 0 = US units, 1 = metric units
    public static Integer CURRENT_UNITS_SETTING = 0;

    // 0 means signed out
    public static int CURRENT_USER_ID = 0;
    /**
     * Empty while signed out.
     */
    public static String TOKEN = "";
    public static String EMAIL = "";
    /**
     * Empty when unknown; BluetoothLeService copies it into a recording only when it is not empty.
     */
    public static String GENDER = "";
    public static String NAME = "";
    public static float HEIGHT_IN_CENTIMETER = 0;
    public static float WEIGHT_IN_KILOGRAM = 0;
    // milliseconds since the epoch
    public static long BIRTHDAY = 0;
    public static int USER_AGE = 0;

    private static final String USER_ID_KEY = "user_id";
    private static final String TOKEN_KEY = "token";
    private static final String EMAIL_KEY = "email";
    private static final String GENDER_KEY = "gender";
    private static final String NAME_KEY = "name";
    private static final String HEIGHT_KEY = "height_in_centimeter";
    private static final String WEIGHT_KEY = "weight_in_kilogram";
    private static final String BIRTHDAY_KEY = "birthday";
    private static final String AGE_KEY = "user_age";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.my_shared_preference), Context.MODE_PRIVATE);
    }

    public static void initFromSharedPreferences(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // The units key comes from a string resource while the other keys are constants here;
        // store writes under exactly these keys.
        CURRENT_UNITS_SETTING = preferences.getInt(context.getString(R.string.units_setting), 0);
        CURRENT_USER_ID = preferences.getInt(USER_ID_KEY, 0);
        TOKEN = preferences.getString(TOKEN_KEY, "");
        EMAIL = preferences.getString(EMAIL_KEY, "");
        GENDER = preferences.getString(GENDER_KEY, "");
        NAME = preferences.getString(NAME_KEY, "");
        HEIGHT_IN_CENTIMETER = preferences.getFloat(HEIGHT_KEY, 0);
        WEIGHT_IN_KILOGRAM = preferences.getFloat(WEIGHT_KEY, 0);
        BIRTHDAY = preferences.getLong(BIRTHDAY_KEY, 0);
        USER_AGE = preferences.getInt(AGE_KEY, 0);
    }

    public static void storeSharedPreferences(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(context.getString(R.string.units_setting), CURRENT_UNITS_SETTING);
        editor.putInt(USER_ID_KEY, CURRENT_USER_ID);
        editor.putString(TOKEN_KEY, TOKEN);
        editor.putString(EMAIL_KEY, EMAIL);
        editor.putString(GENDER_KEY, GENDER);
        editor.putString(NAME_KEY, NAME);
        editor.putFloat(HEIGHT_KEY, HEIGHT_IN_CENTIMETER);
        editor.putFloat(WEIGHT_KEY, WEIGHT_IN_KILOGRAM);
        editor.putLong(BIRTHDAY_KEY, BIRTHDAY);
        editor.putInt(AGE_KEY, USER_AGE);
        // apply writes to disk in the background; the static fields already hold the values, so
        // readers in this process need not wait.
        editor.apply();
    }

    /**
     * Signs out: the user fields go back to their defaults. The units setting is kept.
     */
    public static void setDefaultUser() {
        CURRENT_USER_ID = 0;
        TOKEN = "";
        EMAIL = "";
        GENDER = "";
        NAME = "";
        HEIGHT_IN_CENTIMETER = 0;
        WEIGHT_IN_KILOGRAM = 0;
        BIRTHDAY = 0;
        USER_AGE = 0;
    }

    /**
     * Whole years from BIRTHDAY to today, one less when this year's birthday is still to come.
     */
    public static void updateUserAge() {
        // Both calendars use the device's default time zone, so the year, month and day are local
        // ones.
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(BIRTHDAY);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        // Example: a birthday on the 20th of a month, with today the 10th of that same month 34
        // years later, gives 34, then 10 < 20 lowers it to 33.
        if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        USER_AGE = age;
    }
}
