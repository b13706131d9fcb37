/*
 * Robolectric checks of the local store. clearPoints keeps the points, contacts and photos of the
 * routes listed in the sm_routs preference and removes the rest. saveNewPoint merges a refreshed
 * server point into the stored row. DBHelperDate allows or blocks a refetch by time and network
 * type. setUp builds the test server, signs in and opens DBHelper on the application.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import routesserver.RoutesServer;

/** The stored points: clearPoints, the flag merge on a refreshed point, and the fetch times of DBHelperDate. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private Application app;
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        RoutesServer server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(server);
        db = new DBHelper(app);
    }

    /**
     * Installs a connected active network of the given type and subtype.
     */
    private void network(int type, int subtype) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void clearPointsKeepsOnlyThePointsContactsAndPhotosOfTheStoredRoutes() {
        new SendMonitor(app).execute("GET", "rout_positions/101");
        new SendMonitor(app).execute("GET", "rout_positions/102");
        db.saveNewContact("501", "{\"name\": \"Ольга Савченко\"}");
        db.saveNewContact("503", "{\"name\": \"Ирина Лысенко\"}");
        db.savePhoto("KL00342/50.4463:30.5139", "[{\"id\": 1}]");
        db.savePhoto("KL00702/50.4569:30.6124", "[{\"id\": 2}]");
        // sm_routs lists only route 101, so route 102's points, and the contact and photo that
        // belong only to it, are expected to go.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sm_routs", "{\"routs\": [{\"id\": 101}], \"route_in_work\": {\"result\": \"all_closed\"}}").commit();

        db.clearPoints();

        assertEquals(5, db.pointList("101").size());
        assertEquals(0, db.pointList("102").size());
        assertTrue(db.getContact("501").contains("Ольга Савченко"));
        // A removed contact reads back as an empty string.
        assertEquals("", db.getContact("503"));
        assertEquals("[{\"id\": 1}]", db.getPhoto("KL00342/50.4463:30.5139"));
        // A removed photo entry reads back as an empty JSON array.
        assertEquals("[]", db.getPhoto("KL00702/50.4569:30.6124"));

        // Without sm_routs, no route counts as stored, so a second clearPoints empties route 101
        // as well.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("sm_routs").commit();
        db.clearPoints();
        assertEquals(0, db.pointList("101").size());
    }

    @Test
    public void refreshedPointKeepsTheLocalFlagsAndTasksAndTakesTheServersPayment() throws Exception {
        new SendMonitor(app).execute("GET", "rout_positions/101");
        WayPoint local = db.getPoint("1002");
        local.done_goods = true;
        local.done_one = true;
        db.ini(local);
        db.updateTasks("1002", "[{\"id\": 2002, \"status\": \"done\"}]");
        // A 201 confirms the payment is on the server before the refetch.
        assertEquals(201, new Send(app).execute("POST", "add_payments/101/1002/", BackgroundTest.payment(2340.50)).get().getInt("code"));

        JSONObject fresh = new JSONObject(new Send(app).execute("GET", "rout_positions/101", null).get().getString("data"));
        JSONArray points = new JSONArray(fresh.getString("way_points"));
        for (int i = 0; i < points.length(); i++) {
            // Each fresh server point goes through saveNewPoint, which merges into the stored row
            // with the same id.
            db.saveNewPoint(new WayPoint(points.getJSONObject(i), "50.4769", "30.4801"));
        }

        WayPoint merged = db.getPoint("1002");
        // The local ini, done_goods and done_one flags survive, and done_pay now holds because the
        // server's pay_fact has the payment.
        assertTrue(merged.ini && merged.done_goods && merged.done_one && merged.done_pay);
        // done_tasks stays false even though the stored task is marked done.
        assertFalse(merged.done_tasks);
        // The server's payment replaces the local pay_fact, while the locally updated tasks are
        // kept.
        assertTrue(merged.pay_fact.contains("2340.50"));
        assertTrue(merged.tasks.contains("2002"));
        // Point 1003 had no local flags, so the refresh leaves it unflagged.
        assertFalse(db.getPoint("1003").ini || db.getPoint("1003").done_goods);

        // The merge also keeps done_goods when the server JSON lacks contact_manager.
        points.getJSONObject(1).remove("contact_manager");
        db.saveNewPoint(new WayPoint(points.getJSONObject(1), "50.4769", "30.4801"));
        assertTrue(db.getPoint("1002").done_goods);
    }

    @Test
    public void fetchTimesHoldBackRefetchesOnMobileUntilDropped() {
        DBHelperDate dates = new DBHelperDate(app);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // A url that has never been fetched may be fetched on LTE.
        assertTrue(dates.checkTimeUrl("routs", 30));
        dates.setTimeUrl("routs");
        // Right after setTimeUrl, a mobile network blocks a refetch within an interval of 30,
        // while Wi-Fi allows it.
        assertFalse(dates.checkTimeUrl("routs", 30));
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(dates.checkTimeUrl("routs", 30));

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // On EDGE, even an interval of 0 blocks the refetch.
        assertFalse(dates.checkTimeUrl("routs", 0));
        // dropTime clears the stored times, so routs counts as never fetched again.
        dates.dropTime();
        assertTrue(dates.checkTimeUrl("routs", 30));
    }
}
