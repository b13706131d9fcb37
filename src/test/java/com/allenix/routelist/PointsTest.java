/*
 * Drives PointsActivity under Robolectric against an in-process RoutesServer to check the point
 * rows of route 101: their status texts and colours, and the go, reject, skip, call, navigate and
 * open actions. Each test opens the activity through open(), which lets pending work run, and
 * reads rows through row(), which scrolls a row into binding first. The server's state is a live
 * JSON tree that tests edit to shape answers and read to see what was sent, while shared
 * preferences and the static PointsContent carry the active route and point between screens.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperDate;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBStack;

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

/** Job 6: the points of a route, their status colours and row actions; PointsContent and the rout_position rules. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /**
     * Its state() tree is live, so edits made here show in later responses, and writes from the
     * app are read back through it.
     */
    private RoutesServer server;
    private SharedPreferences prefs;

    /**
     * Marks route list 101 in work on the server and writes the preferences that make it both the
     * active and the viewed route, so every test starts inside an opened route.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.signIn(server);
        server.state().getJSONArray("route_lists").getJSONObject(0).put("state", "in_work");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("route_in_work_result", "opened").putString("active_route_list_id", "101")
                .putString("id_route_active", "101").putString("id_route_tmp", "101").putString("name", "Маршрут №101").commit();
    }

    /**
     * setup() runs create through resume; idle() then lets the point load finish before any
     * assertion.
     */
    private static PointsActivity open(Intent intent) {
        PointsActivity points = Robolectric.buildActivity(PointsActivity.class, intent).setup().get();
        TestSupport.idle();
        return points;
    }

    /**
     * Scrolling first makes the list bind the holder; findViewHolderForAdapterPosition gives null
     * for a row that is not laid out.
     */
    private static PointsRecyclerViewAdapter.ViewHolder row(PointsActivity points, int position) {
        RecyclerView list = points.findViewById(R.id.list);
        list.scrollToPosition(position);
        TestSupport.idle();
        return (PointsRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Linear scan of way_points by id; returns null when no point has that id.
     */
    private JSONObject serverPoint(int id) throws Exception {
        for (int i = 0; i < server.state().getJSONArray("way_points").length(); i++) {
            JSONObject p = server.state().getJSONArray("way_points").getJSONObject(i);
            if (p.getInt("id") == id) return p;
        }
        return null;
    }

    /**
     * The cast holds only while the status view's background is a ColorDrawable; colours are
     * compared as full ARGB ints, alpha included.
     */
    private static int colour(PointsRecyclerViewAdapter.ViewHolder row) {
        return ((ColorDrawable) row.p_status.getBackground()).getColor();
    }

    @Test
    public void pointsGoRejectSkipAndOpenTheirScreens() throws Exception {
        PointsActivity points = open(new Intent());
        // Route 101 has five points in the local database; row 0 is already done and row 1 is
        // waiting.
        assertEquals(5, new DBHelper(points).pointList("101").size());
        assertEquals("Маршрут №101", points.getTitle().toString());
        PointsRecyclerViewAdapter.ViewHolder done = row(points, 0);
        assertEquals("1", done.p_sort.getText().toString());
        assertEquals("Выполнено", done.p_status.getText().toString());
        assertEquals(0x8854E873, colour(done));
        PointsRecyclerViewAdapter.ViewHolder first = row(points, 1);
        assertEquals("Аптека «Здоровье»", first.company.getText().toString());
        assertEquals("Ожидает", first.p_status.getText().toString());
        assertEquals(0x880000FF, colour(first));

        // Go sets status 3 on the server and records the point as active; the same button then
        // reads as reject, and go on the other rows is disabled while a point is active.
        first.p_go.performClick();
        assertEquals(3, serverPoint(1002).getInt("point_pass_status"));
        assertEquals("1002", prefs.getString("id_point_active", ""));
        first = row(points, 1);
        assertEquals("Активна", first.p_status.getText().toString());
        assertEquals(0x885AB5F0, colour(first));
        assertEquals("Отказ", first.p_go.getText().toString());
        assertFalse(row(points, 2).p_go.isEnabled());

        // A tap on a row that is not active starts nothing, while the active row and its act
        // button open ExeActivity; row 3's info button also opens it, storing point 1004 and tab
        // 1.
        row(points, 2).mView.performClick();
        assertNull(shadowOf(points).getNextStartedActivity());
        first.mView.performClick();
        assertEquals(ExeActivity.class.getName(), shadowOf(points).getNextStartedActivity().getComponent().getClassName());
        first.p_act.performClick();
        assertEquals(ExeActivity.class.getName(), shadowOf(points).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1002", prefs.getString("id_point_tmp", ""));
        assertTrue(prefs.getBoolean("active", false));
        row(points, 3).p_info.performClick();
        assertEquals(ExeActivity.class.getName(), shadowOf(points).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1004", prefs.getString("id_point_tmp", ""));
        assertEquals(1, prefs.getInt("tab", 0));
        // Phone dials the stored number, and nav asks the Google Maps package to navigate to the
        // point's coordinates.
        row(points, 1).p_phone.performClick();
        Intent dial = shadowOf(points).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:380671234501", dial.getDataString());
        row(points, 1).p_nav.performClick();
        Intent nav = shadowOf(points).getNextStartedActivity();
        assertEquals("google.navigation:q=50.4463,30.5139", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());

        // Pressing go on the active point now opens the reject dialog; spinner entry 1 sends
        // status 2 with that entry's text as commentary and clears the active point.
        row(points, 1).p_go.performClick();
        AlertDialog reject = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) reject.findViewById(R.id.SpinnerType)).setSelection(1);
        reject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(2, serverPoint(1002).getInt("point_pass_status"));
        assertEquals("Точка закрыта", serverPoint(1002).getString("point_pass_commentary"));
        assertFalse(prefs.contains("id_point_active"));
        assertEquals(0x88E47957, colour(row(points, 1)));

        // Skip after go puts point 1003 back to status 0 with a commentary, and the row is waiting
        // again with go enabled.
        row(points, 2).p_go.performClick();
        assertEquals(3, serverPoint(1003).getInt("point_pass_status"));
        row(points, 2).p_skip.performClick();
        assertEquals(0, serverPoint(1003).getInt("point_pass_status"));
        assertEquals("Пропускали", serverPoint(1003).getString("point_pass_commentary"));
        assertEquals("Ожидает", row(points, 2).p_status.getText().toString());
        assertTrue(row(points, 2).p_go.isEnabled());
    }

    @Test
    public void pointsContentTakesTheRoutesOwnPointsInOrderAndStoredRoutesAreQueuedNotRefetched() throws Exception {
        // PointsContent follows id_route_tmp: with 102 it holds three items, and with 101 five
        // items in id order.
        Context context = RuntimeEnvironment.getApplication();
        prefs.edit().putString("id_route_tmp", "102").commit();
        PointsContent.refresh(context);
        assertEquals(3, PointsContent.ITEMS.size());
        prefs.edit().putString("id_route_tmp", "101").commit();
        PointsActivity points = open(new Intent());
        assertEquals(5, PointsContent.ITEMS.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(String.valueOf(1001 + i), PointsContent.ITEMS.get(i).id);
        }
        // With no point active, posActive is 1, the first waiting row; after go on row 3 it moves
        // there and activePoint turns true.
        assertEquals(1, PointsContent.posActive);
        assertFalse(PointsContent.activePoint);

        row(points, 3).p_go.performClick();
        assertEquals(3, PointsContent.posActive);
        assertTrue(PointsContent.activePoint);

        // The server now reports point 1005 as status 1 and dropTime clears the stored fetch time,
        // yet refresh keeps the local 0 and leaves a queued entry for rout_positions/101 instead.
        serverPoint(1005).put("point_pass_status", 1);
        new DBHelperDate(context).dropTime();
        PointsContent.refresh(context);
        assertEquals(0, PointsContent.ITEMS.get(4).point_pass_status);
        assertFalse(new DBHelperStack(context).checkNoStackUrl("rout_positions/101"));
    }

    @Test
    public void activeRouteAndActivePointEntriesOpenTheActiveRouteAtItsActivePoint() {
        // Route 102 is being viewed while 101 is active; the menu's active-route entry switches
        // id_route_tmp back to 101.
        prefs.edit().putString("id_route_tmp", "102").commit();
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        TestSupport.idle();
        routes.onNavigationItemSelected(new RoboMenuItem(R.id.nav_active_route));
        PointsActivity points = open(shadowOf(routes).getNextStartedActivity());
        assertEquals("101", prefs.getString("id_route_tmp", ""));
        assertEquals("1005", PointsContent.ITEMS.get(4).id);
        // With no active point the active-point entry is hidden, and choosing it anyway shows the
        // not-selected message.
        assertFalse(((NavigationView) points.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_active_point).isVisible());
        points.onNavigationItemSelected(new RoboMenuItem(R.id.nav_active_point));
        assertEquals(points.getString(R.string.Active_point_not_selected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Once row 4 is active, the entry starts PointsActivity with fposactive set and restores
        // id_route_tmp to 101, even though it was changed to 102.
        row(points, 4).p_go.performClick();
        prefs.edit().putString("id_route_tmp", "102").commit();
        points.onNavigationItemSelected(new RoboMenuItem(R.id.nav_active_point));
        Intent intent = shadowOf(points).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("fposactive", false));
        assertEquals("101", prefs.getString("id_route_tmp", ""));

        // Opened that way, the entry is visible and the list is scrolled so row 4 is the last
        // visible row, with row 0 off screen.
        PointsActivity active = open(intent);
        assertTrue(((NavigationView) active.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_active_point).isVisible());
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) active.findViewById(R.id.list)).getLayoutManager();
        assertEquals(4, PointsContent.posActive);
        assertEquals(4, layout.findLastVisibleItemPosition());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void mapArrivingAfterTheListChangedIsIgnored() {
        PointsActivity points = open(new Intent());
        // A holder rebound by notifyDataSetChanged reports NO_POSITION; onMapReady arriving then
        // must return without throwing, which is the whole check.
        PointsRecyclerViewAdapter.ViewHolder first = row(points, 1);
        ((RecyclerView) points.findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
        assertEquals(RecyclerView.NO_POSITION, first.getAdapterPosition());
        first.onMapReady(RoutesTest.map());
    }

    @Test
    public void statusIsWrittenLocallyAndQueuedWhenTheSendFails() throws Exception {
        PointsActivity points = open(new Intent());
        // A null active network makes the send fail: the server keeps 0, the local point gets 3,
        // the PUT waits in the Stack queue with its body, and the row already shows active.
        shadowOf((ConnectivityManager) points.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(points, 1).p_go.performClick();

        assertEquals(0, serverPoint(1002).getInt("point_pass_status"));
        assertEquals(3, new DBHelper(points).getPoint("1002").point_pass_status);
        DBStack queued = new DBHelperStack(points).getStack();
        assertEquals("PUT rout_position/1002/", queued.method + " " + queued.url);
        assertEquals(3, new JSONObject(queued.body).getInt("point_pass_status"));
        assertEquals("Активна", row(points, 1).p_status.getText().toString());
    }
}
