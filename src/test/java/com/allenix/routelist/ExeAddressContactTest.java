/*
 * Robolectric checks of the point screen's address and contact tabs, run against a fresh test
 * server. On the address tab, a photo comes from a camera capture or a gallery pick and is shown
 * in a preview dialog. Save uploads it and adds one view to a strip that otherwise holds two fixed
 * views, and Exit discards it. Tapping a saved photo opens a dialog that can delete it. The
 * contact tab lists phones and an e-mail with their labels, dials a tapped number, and without a
 * contact person hides the card and lists the point's own phone. A separate case checks the
 * message for an unplanned customer when no active route list is set.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import routesserver.RoutesServer;

/** Job 9, address tab (comment and photo strip: take, pick, view, delete) and contact tab. */
@RunWith(RobolectricTestRunner.class)
public class ExeAddressContactTest {

    private RoutesServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    private static void jpeg(File file) throws Exception {
        // Writes a real 64x48 JPEG, so decoding and upload work on a valid image.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static ViewGroup strip(ExeActivity exe) {
        return exe.findViewById(R.id.adr_llimg);
    }

    /** The answer of the camera or the gallery, then Save in the preview; Glide hands the photo on from its own thread. */
    private void save(ExeActivity exe, Intent request, Intent data, int photos) throws Exception {
        // photos is the server count expected after this save; the strip then has photos + 2
        // children.
        shadowOf(exe).receiveResult(request, Activity.RESULT_OK, data);
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 200 times at 20 ms, about 4 seconds, because the upload follows Glide's own
        // thread.
        for (int i = 0; i < 200 && server.state().getJSONArray("photos").length() < photos; i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertEquals(photos, server.state().getJSONArray("photos").length());
        assertEquals(photos + 2, strip(exe).getChildCount());
    }

    private static Intent gallery(ExeActivity exe) {
        // With one saved photo in the strip, child 2 is the view that starts ACTION_PICK, as the
        // first pick asserts.
        strip(exe).getChildAt(2).performClick();
        return shadowOf(exe).getNextStartedActivityForResult().intent;
    }

    @Test
    public void photosAreTakenPickedViewedAndDeleted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shot";
        ExeActivity exe = ExePoint.go(server, "101", 1);
        shadowOf(exe.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        assertEquals("Аптека, разгрузка через служебный вход.", ((TextView) exe.findViewById(R.id.adr_com_cont)).getText().toString());
        // No photos yet, so the strip holds only the two fixed views.
        assertEquals(2, strip(exe).getChildCount());

        strip(exe).getChildAt(0).performClick();
        Intent shot = shadowOf(exe).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The address fragment is looked up to read the file path it gave the camera.
        ExeAdrFragment address = null;
        for (Fragment f : exe.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExeAdrFragment) address = (ExeAdrFragment) f;
        }
        // Acts as the camera by writing a JPEG at that path before the result is delivered.
        jpeg(new File(address.mCurrentPhotoPath));
        save(exe, shot, null, 1);
        assertFalse(new File(address.mCurrentPhotoPath).exists());   // the app's own capture is removed once saved

        File picked = new File(exe.getCacheDir(), "picked.jpg");
        jpeg(picked);
        Uri media = Uri.parse("content://com.example.gallery/images/7");
        // A one-row cursor whose every column is the picked file's path, so resolving the media
        // Uri gives a file path.
        shadowOf(exe.getContentResolver()).setCursor(media, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return picked.getPath(); }
            @Override public void close() { }
        });
        Intent pick = gallery(exe);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Dialog shown = ShadowDialog.getLatestDialog();
        // No cursor is registered for this Uri, so it resolves to no file path.
        shadowOf(exe).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.cloud/7")));
        assertSame(shown, ShadowDialog.getLatestDialog());   // a pick without a file path has nothing to preview
        shadowOf(exe).receiveResult(gallery(exe), Activity.RESULT_OK, new Intent().setData(media));
        TestSupport.idle();
        // The pick through the media Uri opens a new preview, and its negative button then closes
        // it without an upload.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(picked.exists());   // Exit keeps the gallery's own file
        // Saving a gallery pick uploads it as the second photo but leaves the picked file where it
        // is.
        save(exe, gallery(exe), new Intent().setData(media), 2);
        assertTrue(picked.exists());

        // Child 0 is now a saved photo, and the negative button of its dialog deletes it.
        strip(exe).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // Photo id 1 is gone from the server, id 2 remains, and the strip shrinks to 3 children.
        assertEquals(1, server.state().getJSONArray("photos").length());
        assertEquals(2, server.state().getJSONArray("photos").getJSONObject(0).getInt("id"));
        assertEquals(3, strip(exe).getChildCount());
    }

    @Test
    public void unplannedCustomerWithoutAnActiveRouteListSaysSo() throws Exception {
        ExeActivity exe = ExePoint.go(server, "101", 1);
        // The address screen also offers the counterparty search, and here no active route list is
        // set.
        assertEquals(exe.getString(R.string.Active_route_not_selected),
                shadowOf(TestSupport.answer(exe, R.id.action_new_counterparty, "KL02001")).getMessage().toString());
    }

    private static String row(ExeActivity exe, int i) {
        // Row i of tableLayout keeps its texts in child 1: the value in the first TextView and the
        // label in the second, joined by a space.
        ViewGroup texts = (ViewGroup) ((ViewGroup) ((ViewGroup) exe.findViewById(R.id.tableLayout)).getChildAt(i)).getChildAt(1);
        return ((TextView) texts.getChildAt(0)).getText() + " " + ((TextView) texts.getChildAt(1)).getText();
    }

    @Test
    public void contactTabShowsTheContactPersonOrThePointsOwnPhone() throws Exception {
        // One points list of route 101 is reused to open two different points.
        PointsActivity points = ExePoint.points(server, "101");
        ExeActivity exe = ExePoint.info(points, 1);
        assertEquals("Ольга Савченко", ((TextView) exe.findViewById(R.id.cl_name)).getText().toString());
        assertEquals("Заведующая аптекой", ((TextView) exe.findViewById(R.id.cl_post)).getText().toString());
        assertEquals("+38 044-234-56-78 Рабочий", row(exe, 0));
        assertEquals("+38 067-123-45-01 Мобильный", row(exe, 1));
        assertEquals("o.savchenko@zdorovye.example Рабочий", row(exe, 3));
        assertEquals("+38 067-111-22-01 Менеджер Елена Марченко", row(exe, 5));
        ((ViewGroup) ((ViewGroup) exe.findViewById(R.id.tableLayout)).getChildAt(1)).getChildAt(1).performClick();
        // Tapping the texts of row 1 starts ACTION_DIAL with that number as a tel: Uri.
        Intent dial = shadowOf(exe).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+38 067-123-45-01", dial.getData().toString());

        exe = ExePoint.info(points, 4);
        // A point without a contact person hides the card, and its own phone comes first in the
        // table.
        assertEquals(View.GONE, exe.findViewById(R.id.cl_cart).getVisibility());
        assertEquals("+38 093-444-06-11 Олег Мельник", row(exe, 0));
        assertEquals("+38 067-111-22-02 Менеджер Игорь Савчук", row(exe, 2));
    }
}
