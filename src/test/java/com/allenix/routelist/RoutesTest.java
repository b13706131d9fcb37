/*
 * Checks RoutesActivity under Robolectric against an in-process RoutesServer: how route lists are
 * ordered and summed, how starting, closing and viewing a route change server state and
 * preferences, and where the list comes from when the network, the stored data or the saved
 * snapshot is used. Tests reopen the activity with open() after each action and read rows through
 * rows(), which lays the whole list out at once. Queued offline requests are read straight from
 * the Stack table, and the server's JSON tree is edited to shape answers and read to see what was
 * sent.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperStack;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import routesserver.RoutesServer;

/** Jobs 3, 4, 5: the route lists, starting, closing and viewing a route, refresh; SendMonitor's routs branches. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    private RoutesServer server;
    private SharedPreferences prefs;

    /**
     * Every test starts signed in; preferences come from the application context, so they persist
     * across the activities each test reopens.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.signIn(server);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private RoutesActivity open() {
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * Measuring and laying the list out at 480 by 20000 pixels binds every row at once; without
     * this, findViewHolderForAdapterPosition returns null for rows off screen.
     */
    private static List<RoutesRecyclerViewAdapter.ViewHolder> rows(RoutesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<RoutesRecyclerViewAdapter.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add((RoutesRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i));
        }
        return rows;
    }

    /**
     * Finds a row by its route id and fails the test if no row has that id.
     */
    private static RoutesRecyclerViewAdapter.ViewHolder row(RoutesActivity activity, String id) {
        for (RoutesRecyclerViewAdapter.ViewHolder holder : rows(activity)) {
            if (holder.mItem.idPoints.equals(id)) return holder;
        }
        throw new AssertionError("no row " + id);
    }

    private static String text(RoutesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONObject route(int id) throws Exception {
        JSONArray routes = server.state().getJSONArray("route_lists");
        for (int i = 0; i < routes.length(); i++) {
            if (routes.getJSONObject(i).getInt("id") == id) return routes.getJSONObject(i);
        }
        throw new AssertionError("no route " + id);
    }

    /**
     * Takes the next started activity from the application's shadow rather than from a single
     * activity's, and returns its class name.
     */
    private static String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads the offline request queue raw, turning each row into "method url body"; a null body
     * prints as null, as in the GET rout_positions/102 entry checked below.
     */
    private static List<String> stack() {
        List<String> requests = new ArrayList<>();
        Cursor c = new DBHelperStack(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT method, url, body FROM Stack", null);
        while (c.moveToNext()) requests.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        c.close();
        return requests;
    }

    @Test
    public void routeListsSortedByStateWithSumsTimesDistanceAndDriver() throws Exception {
        // With route 102 in work, it sorts first: 3 points, 8 places, 2 distributing and 7600.00;
        // its times of 09:00 to 16:45 give 7 ч 45 мин, and the date shows today with slashes.
        route(102).put("state", "in_work");
        RoutesActivity activity = open();

        List<RoutesRecyclerViewAdapter.ViewHolder> rows = rows(activity);
        assertEquals(3, rows.size());
        RoutesRecyclerViewAdapter.ViewHolder first = rows.get(0);
        assertEquals("Маршрут №102 — Левый берег", first.mName.getText().toString());
        assertEquals("3", first.mPoints.getText().toString());
        assertEquals("8", first.mPlaces.getText().toString());
        assertEquals("2", first.mDistributing.getText().toString());
        assertEquals("7600.00 грн", first.mValue.getText().toString());
        assertEquals("09:00", first.mTimeSt.getText().toString());
        assertEquals("16:45", first.mTimeF.getText().toString());
        assertEquals(LocalDate.now().toString().replace('-', '/'), first.mDateSt.getText().toString());
        assertEquals("7 ч 45 мин", first.mTvTime.getText().toString());
        // Distance is matched by pattern: digits, a point, two decimals, then two spaces before
        // the unit.
        assertTrue(first.mTvDist.getText().toString().matches("\\d+\\.\\d\\d  км"));
        assertEquals(activity.getString(R.string.Complete), first.mAct.getText().toString());
        // Rows 1 and 2 are passive and show their mActD view; opening the list also stores 102 and
        // its name as the active route.
        for (RoutesRecyclerViewAdapter.ViewHolder passive : rows.subList(1, 3)) {
            assertEquals("passive", passive.mItem.sost);
            assertEquals(View.VISIBLE, passive.mActD.getVisibility());
        }
        assertEquals("8449.50 грн", row(activity, "101").mValue.getText().toString());
        assertEquals("102", prefs.getString("id_route_active", ""));
        assertEquals("Маршрут №102 — Левый берег", prefs.getString("name", ""));

        assertEquals("ООО «Быстрая доставка»", text(activity, R.id.tvDrv1));
        assertEquals("Сергей Коваленко", text(activity, R.id.tvDrv2));
        assertEquals("+38 050-123-45-67", text(activity, R.id.tvDrv3));
    }

    @Test
    public void routesWithoutAStartCoordinateStillLeaveTheWholeListAndItsMap() throws Exception {
        open();
        // Strips start_latitude from every cached route and reopens: all three rows remain, the
        // first has a null slat, and its onMapReady must not throw.
        JSONObject cached = new JSONObject(prefs.getString("raw_routs_data", ""));
        JSONArray routs = cached.getJSONArray("routs");
        for (int i = 0; i < routs.length(); i++) routs.getJSONObject(i).remove("start_latitude");
        prefs.edit().putString("raw_routs_data", cached.toString()).commit();
        List<RoutesRecyclerViewAdapter.ViewHolder> rows = rows(open());
        assertEquals(3, rows.size());
        assertNull(rows.get(0).mItem.slat);
        rows.get(0).onMapReady(map());
    }

    @Test
    public void mapArrivingAfterTheListChangedIsIgnored() {
        RoutesActivity activity = open();
        RoutesRecyclerViewAdapter.ViewHolder first = rows(activity).get(0);
        ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
        // A holder rebound by notifyDataSetChanged reports NO_POSITION; onMapReady arriving then
        // must simply return.
        assertEquals(RecyclerView.NO_POSITION, first.getAdapterPosition());
        first.onMapReady(map());
    }

    /** A map whose calls do nothing, as the map a row gets once it is ready. */
    static GoogleMap map() {
        // The proxy answers every delegate call with null, so void calls do nothing; a delegate
        // method that returns a primitive would throw NullPointerException on unboxing.
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(RoutesTest.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> null));
    }

    @Test
    public void startCloseAndViewRoutes() throws Exception {
        RoutesActivity activity = open();
        // Start on route 103 puts it in work on the server, records it as both active and viewed,
        // and opens its points.
        RoutesRecyclerViewAdapter.ViewHolder start = row(activity, "103");
        assertEquals(activity.getString(R.string.Start_route), start.mAct.getText().toString());
        start.mAct.performClick();
        assertEquals("in_work", route(103).getString("state"));
        assertEquals("opened", prefs.getString("route_in_work_result", ""));
        assertEquals("103", prefs.getString("id_route_active", ""));
        assertEquals("103", prefs.getString("id_route_tmp", ""));
        assertEquals(PointsActivity.class.getName(), started());

        // Reopened, route 103 sorts first and its button closes it: the server state becomes
        // closed, the result all_closed, both active ids are removed, and RoutesActivity is
        // started again.
        activity = open();
        RoutesRecyclerViewAdapter.ViewHolder active = rows(activity).get(0);
        assertEquals("103", active.mItem.idPoints);
        assertEquals(activity.getString(R.string.Complete), active.mAct.getText().toString());
        prefs.edit().putString("id_point_active", "1021").commit();
        active.mAct.performClick();
        assertEquals("closed", route(103).getString("state"));
        assertEquals("all_closed", prefs.getString("route_in_work_result", ""));
        assertFalse(prefs.contains("id_route_active") || prefs.contains("id_point_active"));
        assertEquals(RoutesActivity.class.getName(), started());

        // Info on route 101 only views it: id_route_tmp and name change and PointsActivity opens,
        // while the server state stays new.
        activity = open();
        row(activity, "101").mInfoB.performClick();
        assertEquals("101", prefs.getString("id_route_tmp", ""));
        assertEquals("Маршрут №101 — Центр", prefs.getString("name", ""));
        assertEquals(PointsActivity.class.getName(), started());
        assertEquals("new", route(101).getString("state"));
    }

    @Test
    public void refreshReloadsTheListUnderTheProgressImage() throws Exception {
        // With no route in work the first row's sost reads all_closed; route 101 is then put in
        // work on the server for the refresh to pick up.
        RoutesActivity activity = open();
        assertEquals("all_closed", rows(activity).get(0).mItem.sost);
        route(101).put("state", "in_work");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        View back = activity.findViewById(R.id.progressBack);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressGif).getVisibility());
        // Polls up to 500 times at 10 ms, about five seconds, for the background fetch to hide the
        // progress image, running pending main-thread work each round.
        for (int i = 0; i < 500 && back.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressGif).getVisibility());
        RoutesRecyclerViewAdapter.ViewHolder first = rows(activity).get(0);
        assertEquals("101", first.mItem.idPoints);
        assertEquals(activity.getString(R.string.Complete), first.mAct.getText().toString());
    }

    @Test
    public void routsComeFromNetworkThenCacheThenSnapshotAfterAFailedFetch() throws Exception {
        // Stale active ids are cleared when the server has no route in work, and a GET for route
        // 102's points is queued with no body.
        prefs.edit().putString("id_route_active", "101").putString("id_point_active", "1001").commit();
        open();
        assertFalse(prefs.contains("id_route_active") || prefs.contains("id_point_active"));
        assertTrue(stack().contains("GET rout_positions/102 null"));

        // The server's change to route 101 is not seen on the next open, since the stored data has
        // not yet expired.
        route(101).put("state", "in_work");
        RoutesActivity activity = open();
        assertEquals("all_closed", rows(activity).get(0).mItem.sost);
        assertEquals("all_closed", prefs.getString("route_in_work_result", ""));

        // dropTime forces a fetch, and the dev setting sends it to an address it cannot reach, so
        // the list comes from the sm_routs snapshot along with the restoreFromCache message.
        new DBHelperDate(activity).dropTime();
        prefs.edit().putString("dev", "https://routes.example:1").commit();
        activity = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.restoreFromCache), shadowOf(dialog).getMessage().toString());
        assertEquals(3, rows(activity).size());

        // Without the snapshot, the message begins with noCache and the list is empty.
        prefs.edit().remove("sm_routs").commit();
        activity = open();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.noCache)));
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void offlineStartAndCloseRewriteTheSnapshotAndQueueTheRequests() throws Exception {
        RoutesActivity activity = open();
        // With the server unreachable, starting route 103 leaves its server state new and queues
        // the activate POST, while the snapshot is rewritten with result opened and 103 both
        // active and moved to the front.
        prefs.edit().putString("dev", "https://routes.example:1").commit();
        row(activity, "103").mAct.performClick();
        assertEquals("new", route(103).getString("state"));
        assertTrue(stack().contains("POST activate_route_list/ {\"route_list_id\":103}"));
        JSONObject snapshot = new JSONObject(prefs.getString("sm_routs", ""));
        assertEquals("opened", snapshot.getJSONObject("route_in_work").getString("result"));
        assertEquals("103", snapshot.getJSONObject("route_in_work").getString("active_route_list_id"));
        JSONArray routs = snapshot.getJSONArray("routs");
        assertEquals("103 101 102", routs.getJSONObject(0).get("id") + " " + routs.getJSONObject(1).get("id")
                + " " + routs.getJSONObject(2).get("id"));
        assertEquals("103", prefs.getString("id_route_active", ""));
        assertEquals(PointsActivity.class.getName(), started());

        activity = open();
        RoutesRecyclerViewAdapter.ViewHolder active = rows(activity).get(0);
        assertEquals("103", active.mItem.idPoints);
        // Closing offline queues the deactivate POST for driver 7, writes all_closed to the
        // snapshot without an active id, and leaves active_route_list_id present but empty; the
        // default x would show if the key had been removed.
        active.mAct.performClick();
        assertTrue(stack().contains("POST deactivate_driver_route_lists/ {\"driver_id\":7}"));
        JSONObject inWork = new JSONObject(prefs.getString("sm_routs", "")).getJSONObject("route_in_work");
        assertEquals("all_closed", inWork.getString("result"));
        assertFalse(inWork.has("active_route_list_id"));
        assertEquals("all_closed", prefs.getString("route_in_work_result", ""));
        assertEquals("", prefs.getString("active_route_list_id", "x"));
    }
}
