package com.allenix.routelist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import routesserver.RoutesServer;

/** Shared by the tests: the routes server stand-in, freshly seeded, and a driver signed in as EntryActivity leaves it. */
final class TestSupport {

    /**
     * The seeded driver's phone, in the digits-only form that check_phone and lastPin compare.
     */
    static final String PHONE = "380501234567";

    private TestSupport() {
    }

    /** The routes server stand-in with its seed state; the app's static state of an earlier test is forgotten. */
    static RoutesServer server() {
        // start() reuses the running server, and reset() gives each test the seed state again.
        RoutesServer server = RoutesServer.start();
        server.reset();
        // These statics outlive a test within one classloader, so they are set back before the
        // next test runs.
        MainActivity.first = true;
        ServTimer.semaphore = false;
        PointsContent.ITEMS.clear();
        RoutesContent.ITEMS.clear();
        try {
            // FileProvider caches its roots statically: a new test has a new files folder
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Signs the seeded driver in through the app's own Send, storing what EntryActivity stores. */
    static void signIn(RoutesServer server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Points Send at the production URL, the one this server answers to.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dev", "https://routes.example").commit();
        // With send_sms=true the server puts a PIN in its outbox, and get() waits for the reply so
        // that lastPin finds the PIN.
        new Send(context).execute("GET", "check_phone/" + PHONE + "/?send_sms=true", null).get();
        JSONObject reply = new Send(context).execute("POST", "check_pin_auth/",
                "{\"phone\": \"" + PHONE + "\", \"pin\": \"" + server.lastPin(PHONE) + "\"}").get();
        // The reply's data is JSON text, parsed again for the token.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("token", new JSONObject(reply.getString("data")).getString("token")).commit();
        // check_authentication needs the token stored just above.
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

    /** PointsActivity of route 101, started and active, with the prefs RoutesActivity leaves. */
    static PointsActivity activeRoute(RoutesServer server) throws Exception {
        signIn(server);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("route_in_work_result", "opened").putString("active_route_list_id", "101")
                .putString("id_route_active", "101").putString("id_route_tmp", "101").commit();
        PointsActivity points = Robolectric.buildActivity(PointsActivity.class).setup().get();
        // Runs the tasks the activity queued while starting, before it is returned.
        idle();
        return points;
    }

    /** Picks the menu item, types the text into the dialog it opens and presses OK; returns the dialog shown then. */
    static AlertDialog answer(Activity activity, int item, String text) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        // The latest alert dialog is the one the menu item just opened.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.etTD)).setText(text);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // This is whatever dialog the OK handler showed, or ask itself if it showed none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
