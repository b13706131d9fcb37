/*
 * Checks the tasks tab, index 4, of point 1002 on route 101, using ExePayTest's helpers to open
 * the point, switch tabs and sign. The first test settles goods and payment first, then rejects
 * one task and completes the other. It follows point_pass_status on the server until the closing
 * dialog leads back to PointsActivity. The second cuts the network after the tab has loaded and
 * checks that a completed task is saved locally and queued as a PUT instead of reaching the
 * server. The third fakes a camera app, feeds a JPEG back as the shot, waits for the upload, then
 * repeats the shot across an activity recreation.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.allenix.routelist.db.DBHelper;
import com.allenix.routelist.db.DBHelperStack;
import com.allenix.routelist.db.DBStack;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import routesserver.RoutesServer;

/** Job 9, tasks tab: tasks of the point, reject / done, photos per task; the point closes when all is done. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExePayTest.ShadowSurface.class)
public class ExeTaskTest {

    private RoutesServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /**
     * Returns the i-th child of task_ll, with one row per task in list order.
     */
    private static View row(ExeTaskFragment tasks, int i) {
        return ((LinearLayout) tasks.getView().findViewById(R.id.task_ll)).getChildAt(i);
    }

    /**
     * Scans the server's tasks with no bound, so an unknown id runs past the end and getJSONObject
     * throws JSONException.
     */
    private JSONObject serverTask(int id) throws Exception {
        JSONArray tasks = server.state().getJSONArray("tasks");
        for (int i = 0; ; i++) {
            if (tasks.getJSONObject(i).getInt("id") == id) return tasks.getJSONObject(i);
        }
    }

    @Test
    public void tasksRejectedAndDoneCloseThePointWithGoodsAndPayment() throws Exception {
        ExeActivity exe = ExePayTest.openPoint(server, 1);
        // Goods are rejected, then pay_bt2 is pressed with no payments entered and signed, so only
        // the tasks remain open for the point.
        ExePayTest.tab(exe, 2, ExeGoodsFragment.class).getView().findViewById(R.id.goods_bt1).performClick();
        TestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ExePayTest.tab(exe, 3, ExePayFragment.class).getView().findViewById(R.id.pay_bt2).performClick();
        TestSupport.idle();
        ExePayTest.sign("add_payments/101/1002/");

        ExeTaskFragment tasks = ExePayTest.tab(exe, 4, ExeTaskFragment.class);
        // Rows follow the server order, task 2002 first and 2003 second, as the statuses checked
        // below show.
        assertEquals("Сроки годности", ((TextView) row(tasks, 0).findViewById(R.id.t_tv1)).getText().toString());
        assertEquals("Возвратная тара", ((TextView) row(tasks, 1).findViewById(R.id.t_tv1)).getText().toString());
        row(tasks, 0).findViewById(R.id.t_bt1).performClick();
        TestSupport.idle();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) reason.findViewById(R.id.SpinnerType)).setSelection(1);
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("REJECT", serverTask(2002).getString("status"));
        assertEquals("Клиент отказался", serverTask(2002).getString("reject_comment"));
        assertEquals(exe.getString(R.string.Task_rejected), ((TextView) row(tasks, 0).findViewById(R.id.t_bt2d)).getText().toString());
        // With task 2002 rejected and task 2003 still open, the point's status on the server is 3.
        assertEquals(3, ExePayTest.serverPoint(server, 1002).getInt("point_pass_status"));

        row(tasks, 1).findViewById(R.id.t_bt2).performClick();
        TestSupport.idle();
        assertEquals("DOWN", serverTask(2003).getString("status"));
        // Once 2003 is done every task is settled, and the status becomes 1 both on the server and
        // in the local Points table.
        assertEquals(1, ExePayTest.serverPoint(server, 1002).getInt("point_pass_status"));
        assertEquals(1, new DBHelper(exe).getPoint("1002").point_pass_status);
        AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(exe.getString(R.string.All_fulfilled, ExeActivity.wayPoint.counterparty), shadowOf(closed).getMessage().toString());
        // Confirming the All_fulfilled dialog starts PointsActivity.
        closed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(PointsActivity.class.getName(), shadowOf(exe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTasksComeFromTheStoredListAndTheChangeIsQueued() throws Exception {
        ExeActivity exe = ExePayTest.openPoint(server, 1);
        ExeTaskFragment tasks = ExePayTest.tab(exe, 4, ExeTaskFragment.class);
        // The network goes away only after the tab has loaded, so the rows already exist and the
        // next change has to fall back to local storage and the stack.
        shadowOf((ConnectivityManager) exe.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        row(tasks, 0).findViewById(R.id.t_bt2).performClick();
        TestSupport.idle();
        // Completing task 2002 reveals row 1's enBtn, but done_tasks stays false because task 2003
        // is still open.
        assertEquals(exe.getString(R.string.Task_completed), ((TextView) row(tasks, 0).findViewById(R.id.t_bt2d)).getText().toString());
        assertEquals(View.VISIBLE, row(tasks, 1).findViewById(R.id.enBtn).getVisibility());
        assertFalse(ExeActivity.wayPoint.done_tasks);
        // The local copy of the tasks already says DOWN while the server still has IN_PROGRESS.
        assertEquals("DOWN", new JSONArray(new DBHelper(exe).getTasks("1002")).getJSONObject(0).getString("status"));
        assertEquals("IN_PROGRESS", serverTask(2002).getString("status"));
        DBStack queued = new DBHelperStack(exe).getStack();
        // The stack holds the exact request to replay later, compared here as method, URL and body
        // in one string.
        assertEquals("PUT tasks/2002/ {\"status\":\"DOWN\"}", queued.method + " " + queued.url + " " + queued.body);
    }

    @Test
    public void taskPhotoIsUploadedAndShownInItsRow() throws Exception {
        ExeActivity exe = ExePayTest.openPoint(server, 1);
        ExeTaskFragment tasks = ExePayTest.tab(exe, 4, ExeTaskFragment.class);
        // Permissions are granted and a ResolveInfo is registered for ACTION_IMAGE_CAPTURE, so the
        // photo button finds a camera activity to start for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(exe.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        row(tasks, 1).findViewById(R.id.t_ivph).performClick();
        Intent shot = shadowOf(exe).getNextStartedActivityForResult().intent;
        // The fragment's mCurrentPhotoPath, set when the capture started, receives a real 64x48
        // JPEG so the result handler has an image to read.
        try (FileOutputStream out = new FileOutputStream(tasks.mCurrentPhotoPath)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(exe).receiveResult(shot, Activity.RESULT_OK, null);
        TestSupport.idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the upload with up to 200 polls of 50 ms until the server lists a photo, and
        // the extra idle afterwards applies the row update.
        for (int i = 0; i < 200 && server.state().getJSONArray("photos").length() == 0; i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        TestSupport.idle();
        assertEquals("KL00342/50.4463:30.5139", server.state().getJSONArray("photos").getJSONObject(0).getString("key"));
        assertEquals(View.VISIBLE, row(tasks, 1).findViewById(R.id.ll_photo_task).getVisibility());
        // The row shows its photo strip holding exactly one image.
        assertEquals(1, ((LinearLayout) row(tasks, 1).findViewById(R.id.adr_llimg)).getChildCount());

        // the activity is recreated while the camera is open: the shot still opens
        row(tasks, 1).findViewById(R.id.t_ivph).performClick();
        // The activity is replaced while a shot is pending. The new one is reached through the
        // static ExeActivity.context, and its tasks fragment receives the result directly.
        exe.recreate();
        TestSupport.idle();
        tasks = ExePayTest.tab((ExeActivity) ExeActivity.context, 4, ExeTaskFragment.class);
        tasks.onActivityResult(ExeTaskFragment.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        TestSupport.idle();
        // A showing dialog means the pending shot still opens after the recreation.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
