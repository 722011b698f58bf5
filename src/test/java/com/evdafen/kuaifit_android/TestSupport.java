package com.evdafen.kuaifit_android;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdafen.kuaifit_android.models.ActivityDbHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import webapi.WebApiServer;

import static org.junit.Assert.fail;

/** What the tests share: settings reset, clicks, waits for replies and the web API stand-in. */
final class TestSupport {

    static void resetSettings() {
        GlobalSettings.setDefaultUser();
        GlobalSettings.CURRENT_UNITS_SETTING = 0;
    }

    /** Signs in as the stand-in API's first account and stores it, as MainActivity reads it back. */
    static void signInAsRunner(String token) {
        GlobalSettings.CURRENT_USER_ID = 1;
        GlobalSettings.TOKEN = token;
        GlobalSettings.storeSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static WebApiServer startServer() throws Exception {
        int port = URI.create(System.getProperty("server.url")).getPort();
        return new WebApiServer(port, Paths.get("stubs/server/webapi/data.tsv"));
    }

    /** Runs the main looper until the condition holds; replies from the server come on a pool thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("condition not met in time");
    }

    /** Waits for a dialog newer than the given one and returns its message. */
    static String waitForDialogAfter(final AlertDialog previous) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != previous;
            }
        });
        return latestDialogMessage();
    }

    static String latestDialogMessage() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A form post straight to the web API stand-in, as the tests' own look at what it keeps. */
    static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("server.url") + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    static int count(String table) {
        try (Cursor cursor = new ActivityDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT count(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
