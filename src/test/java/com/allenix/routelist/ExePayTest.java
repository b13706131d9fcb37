/*
 * Exercises the payment tab of a point in work, with a Robolectric shadow that gives MyTextureView
 * a Canvas so the signature pad can draw. openPoint signs in, marks route 101 active in the
 * preferences and through the app's SendMonitor, then opens the point via ExePoint.go, and tab
 * selects a TabLayout tab and returns its fragment. Payments are entered through addPay. sign
 * draws on the signature dialog, confirms it and polls the DBHelperStack queue until the request
 * for the given URL appears. The first test then replays the queue through BackgroundTest's timer
 * task and checks the server's pay_fact, while the second reads the refusal body straight from the
 * queue.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperSignature;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBStack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextureView;

import routesserver.RoutesServer;

/** Job 9, payment tab: payments by type and currency, delete, refuse, signature queued in the stack and replayed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExePayTest.ShadowSurface.class)
public class ExePayTest {

    /** The surface canvas a hardware-accelerated window gives a TextureView; Robolectric has none. */
    @Implements(TextureView.class)
    public static class ShadowSurface extends ShadowTextureView {
        @Implementation
        protected Canvas lockCanvas() {
            // Returns a new Canvas with no bitmap behind it on every call, and the tests never
            // read back what is drawn on it.
            return new Canvas();
        }
    }

    private RoutesServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /** Starts route 101 as RoutesActivity does, then "go" and the row of the point at that position (1: point 1002). */
    static ExeActivity openPoint(RoutesServer server, int position) throws Exception {
        // Preferences are written around the activate request: the in-work result and active list
        // id before it, id_route_active after it. The point is opened only once all of these are
        // in place.
        TestSupport.signIn(server);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("route_in_work_result", "opened")
                .putString("active_route_list_id", "101").commit();
        new SendMonitor(context).execute("POST", "activate_route_list/", "{\"route_list_id\":101}", null);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("id_route_active", "101").commit();
        return ExePoint.go(server, "101", position);
    }

    /**
     * Selecting the tab and draining the looper lets the tab's fragment attach. The first attached
     * fragment of the wanted class is returned, and an AssertionError naming the class is thrown
     * if none is attached.
     */
    static <T extends Fragment> T tab(ExeActivity exe, int index, Class<T> type) {
        ((TabLayout) exe.findViewById(R.id.tabs)).getTabAt(index).select();
        TestSupport.idle();
        for (Fragment f : exe.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** Draws a stroke on the signature dialog's MyTextureView, presses Continue and waits for the request in the stack. */
    static DBStack sign(String url) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        MyTextureView pad = dialog.findViewById(R.id.textureView);
        long t = SystemClock.uptimeMillis();
        // Three events with one timestamp draw a stroke from (10,10) through (60,40) to (90,80),
        // so the pad is not left blank when Continue is pressed.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 80, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DBHelperStack stack = new DBHelperStack(RuntimeEnvironment.getApplication());
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, while checkNoStackUrl
        // still reports no entry for url. If the entry never appears, the loop simply ends and the
        // URL assertion below fails.
        for (int i = 0; i < 200 && stack.checkNoStackUrl(url); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        // The request getStack returns must be the one just queued; if another entry comes back,
        // the assertion fails.
        DBStack queued = stack.getStack();
        assertEquals(url, queued.url);
        return queued;
    }

    /**
     * Scans way_points with no bound, so an id that no point has runs past the end and
     * getJSONObject throws JSONException.
     */
    static JSONObject serverPoint(RoutesServer server, int id) throws Exception {
        JSONArray points = server.state().getJSONArray("way_points");
        for (int i = 0; ; i++) {
            if (points.getJSONObject(i).getInt("id") == id) return points.getJSONObject(i);
        }
    }

    /**
     * Opens the add dialog with iv_plus, fills the sum, sets both spinners by index and confirms.
     * The looper is drained after the type choice so its effects land before the currency index is
     * set.
     */
    private static void addPay(View tab, String sum, int type, int currency) {
        tab.findViewById(R.id.iv_plus).performClick();
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pd_sum)).setText(sum);
        ((Spinner) dialog.findViewById(R.id.SpinnerType)).setSelection(type);
        TestSupport.idle();
        ((Spinner) dialog.findViewById(R.id.SpinnerCurr)).setSelection(currency);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Joins each payment row's tv_pay text with a trailing ';', giving for example "1200.00 грн;"
     * for a single row.
     */
    private static String rows(View tab) {
        LinearLayout list = tab.findViewById(R.id.fep_ll);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_pay)).getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void paymentsWithSignatureAreQueuedAndReplayedToTheServer() throws Exception {
        ExeActivity exe = openPoint(server, 1);
        View tab = tab(exe, 3, ExePayFragment.class).getView();
        // Point 1002 owes 2340.50, shown in the same format the payment rows use.
        assertEquals("2340.50 грн", ((TextView) tab.findViewById(R.id.p_sum)).getText().toString());

        // 1000 and 200 share type 0 and currency 0 and end up in one row of 1200.00. The five
        // accepted amounts therefore make four rows: 1200, 50 in currency 2, 340.5 of type 1 and
        // 20 in currency 3.
        addPay(tab, "1000", 0, 0);
        addPay(tab, "200", 0, 0);
        addPay(tab, "50", 0, 2);
        addPay(tab, "340.5", 1, 0);
        addPay(tab, "20", 0, 3);
        addPay(tab, "", 0, 0);   // an empty or non-numeric amount adds nothing
        addPay(tab, ".", 0, 1);
        assertEquals(4, ((LinearLayout) tab.findViewById(R.id.fep_ll)).getChildCount());
        ((LinearLayout) tab.findViewById(R.id.fep_ll)).getChildAt(3).findViewById(R.id.iv2_pay).performClick();
        TestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("1200.00 грн;50.00 $;340.50 грн;", rows(tab));

        // With mosst_log set, pay_bt2 leads to the not-installed message checked below, and the
        // signature dialog follows.
        PreferenceManager.getDefaultSharedPreferences(exe).edit().putString("mosst_log", "driver7").commit();
        tab.findViewById(R.id.pay_bt2).performClick();
        TestSupport.idle();
        boolean mposMissing = false;
        // Every shown dialog is checked, because the latest one is the signature dialog that sign
        // uses next.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            mposMissing |= exe.getString(R.string.MOSST_not_installed).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        assertTrue(mposMissing);
        sign("add_payments/101/1002/");

        // After signing, the point is marked paid and the signature is kept locally as a JPEG data
        // URL with three payments stored. The server's pay_fact is still empty because the request
        // waits in the stack.
        assertTrue(ExeActivity.wayPoint.done_pay);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_sign).getVisibility());
        assertTrue(new DBHelperSignature(exe).getSignature("1002").startsWith("data:image/jpeg;base64,"));
        assertEquals(3, new JSONObject(new DBHelper(exe).getPoint("1002").payments).length());
        assertEquals(0, serverPoint(server, 1002).getJSONArray("pay_fact").length());

        // A sticky battery broadcast at level 80 is in place before the background timer task
        // runs, and that run replays the queued add_payments request.
        exe.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        BackgroundTest.timerTask().run();
        JSONArray payFact = serverPoint(server, 1002).getJSONArray("pay_fact");
        StringBuilder paid = new StringBuilder();
        for (int i = 0; i < payFact.length(); i++) {
            JSONObject p = payFact.getJSONObject(i);
            paid.append(p.getString("type_of_payment")).append(' ').append(p.getString("sum")).append(' ').append(p.getInt("currency")).append(';');
        }
        // Type 0 goes out as c and type 1 as b, currency 0 as 980 and currency 2 as 840. So
        // 1200.00 of type 0 in currency 0 reads "c 1200.00 980".
        assertEquals("c 1200.00 980;c 50.00 840;b 340.50 980;", paid.toString());
        JSONObject signature = server.state().getJSONArray("signatures").getJSONObject(0);
        assertEquals(1002, signature.getInt("way_point"));
        // The first payment carries the id of the signature the server stored for point 1002.
        assertEquals(payFact.getJSONObject(0).getString("signature_id"), signature.getString("id"));
    }

    @Test
    public void refusalSendsTheSignatureWithoutPaymentsAndPayFactIsKeyedByTypeAndCurrency() throws Exception {
        // Adds two facts for point 1001 on the server before the points are loaded, so the app
        // receives them when it loads.
        serverPoint(server, 1001).getJSONArray("pay_fact")
                .put(new JSONObject().put("sum", "20.00").put("currency", 840).put("date", "2024-05-06T10:00:00").put("type_of_payment", "c"))
                .put(new JSONObject().put("sum", "100.00").put("currency", 980).put("date", "2024-05-06T10:01:00").put("type_of_payment", "b"));
        ExeActivity exe = openPoint(server, 1);
        JSONObject keyed = new JSONObject(new DBHelper(exe).getPoint("1001").payments);
        // Stored payments are keyed by type then currency. The 20.00 of type c in 840 sits under
        // "02" and the 100.00 of type b in 980 under "10", matching c=0, b=1, 980=0 and 840=2 from
        // the first test.
        assertEquals("1250.00", new JSONObject(keyed.getString("00")).getString("sum_payment"));
        assertEquals("20.00", new JSONObject(keyed.getString("02")).getString("sum_payment"));
        assertEquals("100.00", new JSONObject(keyed.getString("10")).getString("sum_payment"));

        View tab = tab(exe, 3, ExePayFragment.class).getView();
        // Refuse opens a reason dialog, and reason index 2 is chosen and confirmed before the
        // signature dialog is signed.
        tab.findViewById(R.id.pay_bt1).performClick();
        TestSupport.idle();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) reason.findViewById(R.id.SpinnerType)).setSelection(2);
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The body is read from the queue without replaying it, and it must hold an empty payments
        // array plus the signature data URL.
        JSONObject body = new JSONObject(sign("add_payments/101/1002/").body);
        assertEquals(0, body.getJSONArray("payments").length());
        assertTrue(body.getString("picture_signature_data_url").startsWith("data:image/jpeg;base64,"));
        assertTrue(ExeActivity.wayPoint.done_pay);
        // Both payment buttons are hidden once the point counts as paid.
        assertEquals(View.GONE, tab.findViewById(R.id.pay_bt1).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.pay_bt2).getVisibility());
    }
}
