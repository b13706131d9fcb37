/*
 * Checks refunds end to end under Robolectric: a refund id given through the action_refund menu
 * item is posted to the server, stored locally for route 101 and shown by RefundActivity. setUp
 * opens an active route, refund() supplies an id and returns the resulting dialog, and
 * refundList() opens the list from the menu and waits for its background load through loaded().
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenix.routelist.db.DBHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import routesserver.RoutesServer;

/** Job 8: customer refunds sent with get_back_goods/, stored in the Refund table and listed by RefundActivity. */
@RunWith(RobolectricTestRunner.class)
public class RefundTest {

    private RoutesServer server;
    private PointsActivity points;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        points = TestSupport.activeRoute(server);
    }

    /**
     * SERIAL_EXECUTOR runs tasks one at a time in order, so waiting on an empty task queued now
     * means every AsyncTask queued earlier, such as the list load, has finished; idle() then runs
     * its main-thread part.
     */
    private static void loaded() throws Exception {
        FutureTask<Void> loaded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded);
        loaded.get();
        TestSupport.idle();
    }

    /**
     * Checks that the menu item targets RefundActivity, then builds that activity from the very
     * same intent.
     */
    private LinearLayout refundList() throws Exception {
        points.onOptionsItemSelected(new RoboMenuItem(R.id.action_list_refund));
        Intent intent = shadowOf(points).getNextStartedActivity();
        assertEquals(RefundActivity.class.getName(), intent.getComponent().getClassName());
        RefundActivity refunds = Robolectric.buildActivity(RefundActivity.class, intent).setup().get();
        loaded();
        assertEquals(points.getString(R.string.title_refund), refunds.getTitle().toString());
        return refunds.findViewById(R.id.ll_refund);
    }

    private AlertDialog refund(String bid) {
        return TestSupport.answer(points, R.id.action_refund, bid);
    }

    @Test
    public void refundsAreSentStoredAndListed() throws Exception {
        // With two refunds, the server keeps both in order, the second tagged with route list 101
        // as a number, and the local table for route 101 holds two rows.
        assertEquals("Возврат по заявке ВЗ-1001 оформлен", shadowOf(refund("ВЗ-1001")).getMessage());
        refund("ВЗ-1002");

        JSONArray sent = server.state().getJSONArray("refunds");
        assertEquals(2, sent.length());
        assertEquals("ВЗ-1002", sent.getJSONObject(1).getString("bid"));
        assertEquals(101, sent.getJSONObject(1).getInt("route_list"));
        assertEquals(2, new DBHelper(points).getRefundsList("101").size());

        // The list has one child per refund in the order sent, and the empty-list title is hidden.
        LinearLayout list = refundList();
        assertEquals(2, list.getChildCount());
        assertEquals("ВЗ-1001", ((TextView) list.getChildAt(0).findViewById(R.id.cg_tv1)).getText().toString());
        assertEquals("ВЗ-1002", ((TextView) list.getChildAt(1).findViewById(R.id.cg_tv1)).getText().toString());
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.tvTitle).getVisibility());
    }

    @Test
    public void refundListLeftBeforeItLoadsIsNotFilled() throws Exception {
        refund("ВЗ-1001");
        // The latch blocks the serial executor, so the list load queued during setup() cannot run
        // until the activity is destroyed; once released, the load finishes and must leave the
        // list empty.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        ActivityController<RefundActivity> refunds = Robolectric.buildActivity(RefundActivity.class).setup();
        refunds.pause().stop().destroy();
        hold.countDown();
        loaded();
        assertEquals(0, ((LinearLayout) refunds.get().findViewById(R.id.ll_refund)).getChildCount());
    }

    @Test
    public void refundWithNoActiveRouteIsNotSent() throws Exception {
        // An empty active route id stops the refund before sending: nothing reaches the server and
        // nothing is stored under the empty id.
        PreferenceManager.getDefaultSharedPreferences(points).edit().putString("active_route_list_id", "").commit();
        refund("ВЗ-1003");
        assertEquals(0, server.state().getJSONArray("refunds").length());
        assertEquals(0, new DBHelper(points).getRefundsList("").size());
    }

    @Test
    public void emptyRefundIdIsRefusedBeforeSending() throws Exception {
        // An empty id gets the Filling_ID_required message and nothing is sent; the list then has
        // no rows and its empty title is visible.
        assertEquals(points.getString(R.string.Filling_ID_required), shadowOf(refund("")).getMessage());
        assertEquals(0, server.state().getJSONArray("refunds").length());
        LinearLayout list = refundList();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.tvTitle).getVisibility());
    }
}
