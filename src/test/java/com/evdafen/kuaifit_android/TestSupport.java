package com.evdafen.kuaifit_android;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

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

    static void signInAsRunner() {
        GlobalSettings.CURRENT_USER_ID = 1;
        GlobalSettings.TOKEN = "token-runner-1";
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

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
