/*
 * Drives the goods tab of a point in work under Robolectric and checks the product statuses the
 * in-test RoutesServer ends up holding. Each test opens a point through ExePoint.go, pages the
 * ViewPager to index 2, presses a button and drains the main looper with TestSupport.idle before
 * it asserts. The status helper reads the server state directly, so the assertions see what the
 * app sent rather than what it shows.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allenix.routelist.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import routesserver.RoutesServer;

/** Job 9, goods tab: issue or reject all goods of a point; issue 6: a protected point's goods wait for the customer's PIN. */
@RunWith(RobolectricTestRunner.class)
public class ExeGoodsTest {

    private RoutesServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /**
     * Searches the products of every way point for the id and returns its status with
     * reject_comment appended, which adds nothing when the field is absent. An issued product
     * reads "DOWN" and a rejected one "REJECT" plus its reason. Returns null when no point lists
     * the id.
     */
    static String status(RoutesServer server, int product) throws Exception {
        JSONArray points = server.state().getJSONArray("way_points");
        for (int i = 0; i < points.length(); i++) {
            JSONArray products = points.getJSONObject(i).getJSONArray("products");
            for (int j = 0; j < products.length(); j++) {
                JSONObject g = products.getJSONObject(j);
                if (g.getInt("id") == product) return g.getString("status") + g.optString("reject_comment");
            }
        }
        return null;
    }

    /**
     * Pages to the goods tab before the lookup, so the button is found after that page is shown.
     */
    private static Button issue(ExeActivity exe) {
        ExePoint.tab(exe, 2);
        return exe.findViewById(R.id.goods_bt2);
    }

    @Test
    public void issueAllHandsEveryProductOverAndGoesToPayment() throws Exception {
        // Row position 2 of route 101 is point 1003, as the DBHelper check below shows, and its
        // goods need no PIN.
        ExeActivity exe = ExePoint.go(server, "101", 2);
        Button issue = issue(exe);
        assertEquals(exe.getString(R.string.PINcode_not_required),
                ((TextView) exe.findViewById(R.id.textView16)).getText().toString());
        // Without a PIN the press sends the statuses at once. No dialog is expected, and the
        // selection moves to tab 3, the payment tab.
        issue.performClick();
        TestSupport.idle();

        assertEquals("DOWN", status(server, 3006));
        assertEquals("DOWN", status(server, 3007));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, exe.findViewById(R.id.ll_goods_bt).getVisibility());
        assertTrue(new DBHelper(exe).getPoint("1003").done_goods);
        assertEquals(3, ((TabLayout) exe.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void rejectAllSendsTheReasonForEveryProduct() throws Exception {
        ExeActivity exe = ExePoint.go(server, "101", 2);
        ExePoint.tab(exe, 2);
        exe.findViewById(R.id.goods_bt1).performClick();
        // The reject dialog is confirmed with its spinner untouched, so the reason sent is the
        // first entry of spRejectGoods.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        String reason = exe.getResources().getStringArray(R.array.spRejectGoods)[0];
        assertEquals("REJECT" + reason, status(server, 3006));
        assertEquals("REJECT" + reason, status(server, 3007));
        assertEquals(View.GONE, exe.findViewById(R.id.ll_goods_bt).getVisibility());
    }

    /**
     * Types the code into the PIN dialog that the issue button opened and confirms it. The looper
     * is drained so the check result is applied before the caller asserts.
     */
    private static void pin(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etTD)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void protectedGoodsAreIssuedOnlyAfterTheRightPin() throws Exception {
        // Position 4 is point 1005, whose goods are protected, so the label asks for a PIN.
        ExeActivity exe = ExePoint.go(server, "101", 4);
        Button issue = issue(exe);
        assertEquals(exe.getString(R.string.goods_need_pincode),
                ((TextView) exe.findViewById(R.id.textView16)).getText().toString());

        issue.performClick();
        // A wrong code shows the warning, starts no barcode activity and leaves product 3008
        // IN_PROGRESS on the server.
        pin("0000");
        assertEquals(View.VISIBLE, ExeGoodsFragment.tvWrongCode.getVisibility());
        assertNull(shadowOf(exe).getNextStartedActivityForResult());
        assertEquals("IN_PROGRESS", status(server, 3008));

        // A second press opens the PIN dialog again, this time for the right code.
        issue.performClick();
        pin("7305");
        Intent barcodes = shadowOf(exe).getNextStartedActivityForResult().intent;
        assertEquals(BarCodeActivity.class.getName(), barcodes.getComponent().getClassName());
        // The product is sent as DOWN and the warning is hidden only after BarCodeActivity returns
        // RESULT_OK.
        shadowOf(exe).receiveResult(barcodes, Activity.RESULT_OK, null);
        TestSupport.idle();
        assertEquals("DOWN", status(server, 3008));
        assertEquals(View.GONE, ExeGoodsFragment.tvWrongCode.getVisibility());
        assertTrue(new DBHelper(exe).getPoint("1005").done_goods);
    }
}
