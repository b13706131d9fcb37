/*
 * Robolectric checks of adding an unplanned customer by code from the points list of the active
 * route, 101, through the dialog behind action_new_counterparty. A code that is found must add a
 * way point on the server with the next sort_id, store it locally and show it as a new list row
 * whose navigation button works. With no active route, nothing is added. An empty code, an unknown
 * code and a code that cannot be sent each show their own error and change nothing.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.allenix.routelist.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import routesserver.RoutesServer;

/** Job 7: an unplanned customer found by code is added to the active route and listed. */
@RunWith(RobolectricTestRunner.class)
public class CounterpartyTest {

    private RoutesServer server;
    private PointsActivity points;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        points = TestSupport.activeRoute(server);
    }

    /**
     * Scrolls first because RecyclerView binds only rows near the viewport, and idling lets layout
     * run. It returns null if the row still has no bound holder.
     */
    private PointsRecyclerViewAdapter.ViewHolder row(int position) {
        RecyclerView list = points.findViewById(R.id.list);
        list.scrollToPosition(position);
        TestSupport.idle();
        return (PointsRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private AlertDialog search(String code) {
        return TestSupport.answer(points, R.id.action_new_counterparty, code);
    }

    @Test
    public void foundCustomersBecomePointsOfTheActiveRoute() throws Exception {
        assertEquals("Клиент Кофейня «Зерно» добавлен в маршрут", shadowOf(search("KL02001")).getMessage());
        search("KL02003");

        JSONArray all = server.state().getJSONArray("way_points");
        // The two newest server points are the two just added, in the order they were added.
        JSONObject first = all.getJSONObject(all.length() - 2), second = all.getJSONObject(all.length() - 1);
        // Route 101 has five points beforehand, so the new ones get sort_id 5 and 6.
        assertEquals("101 KL02001 5", first.get("route_list") + " " + first.get("counterparty_code") + " " + first.get("sort_id"));
        assertEquals("101 KL02003 6", second.get("route_list") + " " + second.get("counterparty_code") + " " + second.get("sort_id"));
        // Both the local table and the adapter grow from 5 to 7 rows.
        assertEquals(7, new DBHelper(points).pointList("101").size());
        assertEquals(7, ((RecyclerView) points.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals("Кофейня «Зерно»", row(5).company.getText().toString());
        assertEquals("Пекарня «Колосок»", row(6).company.getText().toString());
        assertEquals("Ожидает", row(6).p_status.getText().toString());
        // The navigation button of the new row starts a google.navigation intent with the address
        // as its query.
        row(6).p_nav.performClick();
        assertEquals("google.navigation:q=г. Киев, ул. Жилянская, 118", shadowOf(points).getNextStartedActivity().getData().toString());
    }

    @Test
    public void customerFoundWithNoActiveRouteIsNotAdded() throws Exception {
        int before = server.state().getJSONArray("way_points").length();
        // An empty active_route_list_id counts as no active route.
        PreferenceManager.getDefaultSharedPreferences(points).edit().putString("active_route_list_id", "").commit();
        search("KL02001");
        assertEquals(before, server.state().getJSONArray("way_points").length());
    }

    @Test
    public void emptyUnknownOrUnsentCodeShowsItsErrorDialog() throws Exception {
        int before = server.state().getJSONArray("way_points").length();
        assertEquals(points.getString(R.string.Filling_is_required), shadowOf(search("")).getMessage());
        assertEquals(points.getString(R.string.Counterparty_not_found), shadowOf(search("KL99999")).getMessage());
        // With a null active network, the third search fails before anything is sent.
        shadowOf((ConnectivityManager) points.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(points.getString(R.string.No_network_access), shadowOf(search("KL02001")).getMessage());
        assertEquals(before, server.state().getJSONArray("way_points").length());
        // None of the three failures stores a point locally either.
        assertEquals(5, new DBHelper(points).pointList("101").size());
    }
}
