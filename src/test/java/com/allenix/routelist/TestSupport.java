package com.allenix.routelist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import routesserver.RoutesServer;

/** Shared by the tests: the routes server stand-in, freshly seeded, and a driver signed in as EntryActivity leaves it. */
final class TestSupport {

    static final String PHONE = "380501234567";

    private TestSupport() {
    }

    /** The routes server stand-in with its seed state; the app's static state of an earlier test is forgotten. */
    static RoutesServer server() {
        RoutesServer server = RoutesServer.start();
        server.reset();
        MainActivity.first = true;
        ServTimer.semaphore = false;
        PointsContent.ITEMS.clear();
        RoutesContent.ITEMS.clear();
        return server;
    }

    /** Signs the seeded driver in through the app's own Send, storing what EntryActivity stores. */
    static void signIn(RoutesServer server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dev", "https://routes.example").commit();
        new Send(context).execute("GET", "check_phone/" + PHONE + "/?send_sms=true", null).get();
        JSONObject reply = new Send(context).execute("POST", "check_pin_auth/",
                "{\"phone\": \"" + PHONE + "\", \"pin\": " + server.lastPin(PHONE) + "}").get();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("token", new JSONObject(reply.getString("data")).getString("token")).commit();
        JSONObject driver = new JSONObject(new Send(context).execute("GET", "check_authentication", null).get().getString("data"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("d_phone", driver.getString("phone"))
                .putString("d_avatar", driver.getString("avatar"))
                .putString("d_username", driver.getString("first_name") + " " + driver.getString("last_name"))
                .putString("d_organization", driver.getString("organization"))
                .putString("d_user_id", driver.getString("user_id"))
                .putBoolean("show_move", driver.getBoolean("show_move"))
                .commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
