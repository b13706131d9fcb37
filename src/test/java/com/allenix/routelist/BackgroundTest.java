/*
 * Robolectric checks of the background path. ServGPS writes incoming locations to the local track.
 * One run of the task that ServTimer schedules replays the queued request stack, refreshes routes,
 * drops points of routes that are no longer listed, and uploads tracks and the log. ServTimer's
 * private timer is swapped by reflection for a CapturingTimer, so a case can run the scheduled
 * task on its own thread as often as it likes; TestSupport.idle() then drains the work that was
 * posted. Further cases cover an unreachable server, a 404 and a 502 on a queued entry, and a
 * repeated start command.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBHelperTrack;
import com.allenix.routelist.db.DBStack;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import routesserver.RoutesServer;

/** Job 12: GPS fixes become tracks; the ServTimer run replays the stack, uploads tracks and log, and packs after a sync. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** Keeps the task ServTimer schedules, so a test runs it at once instead of every minute. */
    static class CapturingTimer extends Timer {
        /**
         * Holds the last task passed to scheduleAtFixedRate; a later call overwrites it.
         */
        TimerTask task;
        /**
         * Counts scheduling calls; the duplicate-start case expects exactly 1.
         */
        int scheduled;

        CapturingTimer() {
            // Passing true makes the timer's thread a daemon, so it cannot keep the JVM alive.
            super(true);
        }

        @Override
        public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
            // super is not called, so nothing runs on the timer's thread, and delay and period are
            // ignored.
            this.task = task;
            scheduled++;
        }
    }

    private RoutesServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The broadcast is sticky and stays registered, so a later registerReceiver(null, filter)
        // for ACTION_BATTERY_CHANGED returns it with EXTRA_LEVEL 80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        TestSupport.signIn(server);
    }

    /** Puts a CapturingTimer in place of the created service's own timer. */
    private static CapturingTimer capture(ServiceController<ServTimer> controller) throws Exception {
        // This must run after create() and before startCommand: the capture helpers call it in
        // that order and expect the task to reach the replacement.
        Field timer = ServTimer.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(controller.get())).cancel();
        CapturingTimer capturing = new CapturingTimer();
        timer.set(controller.get(), capturing);
        return capturing;
    }

    /**
     * Builds a new ServTimer, captures its timer and starts it once. It returns the scheduled
     * task, ready for a direct run(), or null if nothing was scheduled.
     */
    static TimerTask timerTask() throws Exception {
        ServiceController<ServTimer> controller = Robolectric.buildService(ServTimer.class).create();
        CapturingTimer capturing = capture(controller);
        controller.startCommand(0, 0);
        return capturing.task;
    }

    /** A signed payment as ExePayFragment queues it. */
    static String payment(double sum) throws Exception {
        // The sum is stored as a double, so 2340.50 is serialized as 2340.5. The "2340.50" checked
        // later is the string the server sends back.
        JSONObject pay = new JSONObject().put("sum_payment", sum).put("currency_code", 980)
                .put("date_payment", "2024-05-14T10:15:00").put("type_of_payment", "c");
        return new JSONObject().put("customer_code", "sss").put("name", "sss")
                .put("picture_signature_data_url", "data:image/jpeg;base64,/9j/4AAQSkZJRgAB")
                .put("payments", new JSONArray().put(pay))
                .put("place", new JSONObject().put("latitude", 50.4463).put("longitude", 30.5139)).toString();
    }

    /**
     * A gps-provider location with 7.8 m accuracy, stamped with the current time.
     */
    private static Location fix(double lat, double lng) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(7.8f);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /**
     * A linear scan of the server's way_points by id. It returns null when nothing matches, and a
     * caller that then reads from the result would throw.
     */
    private JSONObject serverPoint(int id) throws Exception {
        JSONArray points = server.state().getJSONArray("way_points");
        for (int i = 0; i < points.length(); i++) {
            if (points.getJSONObject(i).getInt("id") == id) return points.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void fixesBecomeTracksAndTheTimerSyncsStackTracksAndLog() throws Exception {
        ServGPS gps = Robolectric.buildService(ServGPS.class).create().startCommand(0, 0).get();
        gps.onLocationChanged(fix(50.4474, 30.5227));
        gps.onLocationChanged(fix(50.4463, 30.5139));
        // A location is written to the local track table as soon as it arrives, before any timer
        // run.
        assertTrue(new DBHelperTrack(app).getTrack().data.contains("50.4474"));

        TimerTask task = timerTask();
        DBHelper db = new DBHelper(app);
        // Route 103's points are in the database by the next line, as the assertion there shows.
        new SendMonitor(app).execute("GET", "rout_positions/103");
        assertEquals(2, db.pointList("103").size());
        // The route list at index 2 is removed on the server and routs is fetched again. Route 103
        // stays stored locally but is no longer listed, so the run is expected to clear its 2
        // points to 0.
        server.state().getJSONArray("route_lists").remove(2);
        new SendMonitor(app).execute("GET", "routs");
        // Queues a payment for point 1002 that the run must replay to the server.
        new DBHelperStack(app).setStack(new DBStack("POST", "add_payments/101/1002/", payment(2340.50)));
        Field timeLog = ServTimer.class.getDeclaredField("timeLog");
        timeLog.setAccessible(true);
        // The static timeLog is set to null before the run; the run then uploads exactly one log
        // entry.
        timeLog.set(null, null);

        // The task runs twice before posted work is drained, and the assertions check the combined
        // result.
        task.run();
        task.run();
        TestSupport.idle();

        // The payment reached the server, and after the refresh the local point's pay_fact holds
        // it too.
        assertEquals("2340.50", serverPoint(1002).getJSONArray("pay_fact").getJSONObject(0).getString("sum"));
        assertTrue(db.getPoint("1002").pay_fact.contains("2340.50"));
        assertEquals(3, db.pointList("102").size());
        assertEquals(2, new JSONArray(db.getTasks("1011")).length());
        assertTrue(db.getContact("501").contains("Ольга Савченко"));
        assertEquals(0, db.pointList("103").size());

        JSONArray tracks = server.state().getJSONArray("tracks");
        assertEquals(2, tracks.length());
        assertEquals(50.4463, tracks.getJSONObject(1).getDouble("latitude"), 1e-9);
        // A local track dbid of 0 is expected once both locations are on the server.
        assertEquals(0, new DBHelperTrack(app).getTrack().dbid);
        JSONArray logs = server.state().getJSONArray("logs");
        assertEquals(1, logs.length());
        assertTrue(logs.getJSONObject(0).getString("message").contains("=ServTimer= Sync complete"));
    }

    @Test
    public void offlineRunKeepsTheStackAndAFailingEntryIsDroppedOnItsSeventhFailure() throws Exception {
        DBHelperStack stack = new DBHelperStack(app);
        stack.setStack(new DBStack("POST", "add_payments/101/1011/", payment(100)));
        // Entries are queued in order, so the payment is the head that getStack() returns.
        stack.setStack(new DBStack("GET", "contact_persons/502/", null));
        // The base URL points at port 1, so the run cannot reach the server. The head entry must
        // stay queued and no toast may appear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dev", "https://routes.example:1").commit();
        TimerTask task = timerTask();
        task.run();
        TestSupport.idle();
        assertEquals("add_payments/101/1011/", stack.getStack().url);
        assertEquals(0, ShadowToast.shownToastCount());

        // With the reachable base URL, the payment to point 1011 gets a 404 on every try. That
        // gives seven toasts before it is dropped, and then the contact request queued behind it
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dev", "https://routes.example").commit();
        task.run();
        TestSupport.idle();
        assertEquals(7, ShadowToast.shownToastCount());
        assertEquals("RouteList: errorSend Code=404", ShadowToast.getTextOfLatestToast());
        // When the stack is empty, getStack() returns an entry whose method is null, not null
        // itself.
        assertNull(stack.getStack().method);
        assertTrue(new DBHelper(app).getContact("502").contains("Виктор Ткаченко"));
    }

    @Test
    public void a502KeepsTheEntryForTheNextRunWithoutRetries() throws Exception {
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with 502 and no body; length -1 means no response body.
        down.createContext("/", exchange -> { exchange.sendResponseHeaders(502, -1); exchange.close(); });
        down.start();
        try {
            DBHelperStack stack = new DBHelperStack(app);
            stack.setStack(new DBStack("POST", "add_payments/101/1002/", payment(100)));
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("dev", "http://127.0.0.1:" + down.getAddress().getPort()).commit();
            timerTask().run();
            TestSupport.idle();
            assertEquals("add_payments/101/1002/", stack.getStack().url);
            // A 502 shows one toast and is not retried within the run, and the entry stays at the
            // head of the stack.
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            down.stop(0);
        }
    }

    @Test
    public void aSecondStartCommandSchedulesNoSecondTask() throws Exception {
        ServiceController<ServTimer> controller = Robolectric.buildService(ServTimer.class).create();
        CapturingTimer capturing = capture(controller);
        // Two start commands, the second with startId 1, must still schedule only one task.
        controller.startCommand(0, 0).startCommand(0, 1);
        assertEquals(1, capturing.scheduled);
    }
}
