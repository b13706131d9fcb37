/*
 * Robolectric checks of barcode checking before goods are issued. setUp opens point 102 at tab
 * index 2, taps the goods button and builds BarCodeActivity from the intent that button starts for
 * a result. Frames reach the activity through its camera's preview callback as NV21 bytes drawn
 * from a ZXing EAN-13 image. The overlay view goBC is drawn onto a canvas so its text and colour
 * can be read. Once both required codes are confirmed, the activity finishes with RESULT_OK.
 * Handing that result back to ExeActivity marks goods 3011 and 3012 DOWN and selects tab 3. A
 * foreign code is drawn in red and rejected, and a cancelled result issues nothing.
 */
package com.allenix.routelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;

import routesserver.RoutesServer;

/** Job 10: the barcodes of the goods are checked by camera frames or typed codes before the goods are issued. */
@RunWith(RobolectricTestRunner.class)
public class BarCodeTest {

    private RoutesServer server;
    private ExeActivity exe;
    private Intent request;
    private BarCodeActivity check;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        exe = ExePoint.go(server, "102", 0);
        ExePoint.tab(exe, 2);
        exe.findViewById(R.id.goods_bt2).performClick();
        request = shadowOf(exe).getNextStartedActivityForResult().intent;
        // Registers camera 0 so the activity has a camera to open; frame() uses check.camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        check = Robolectric.buildActivity(BarCodeActivity.class, request).setup().get();
    }

    /** An NV21 frame of 640x480 showing the EAN-13 code; the camera hands it to the activity. */
    private void frame(String code) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 640, 480);
        // An NV21 frame is a full luma plane of width*height bytes followed by interleaved chroma
        // at half that size, so 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so only the luma plane written below carries the image.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            // Bar modules become luma 0 and gaps become 255, written row by row at offset y*640+x.
            for (int x = 0; x < 640; x++) nv21[y * 640 + x] = (byte) (m.get(x, y) ? 0 : 255);
        }
        shadowOf(check.camera).invokePreviewCallback(nv21);
    }

    /** The text the overlay draws over the last frame, and its colour. */
    private ShadowLegacyCanvas.TextHistoryEvent overlayText() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        check.findViewById(R.id.goBC).draw(canvas);
        // Reads the first text drawn on the canvas; the overlay is expected to draw just the code
        // or the message.
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnTextEvent(0);
    }

    private void confirm(String typed) {
        // etBC is a static field of the activity. Passing null keeps whatever the last frame put
        // into it.
        if (typed != null) BarCodeActivity.etBC.setText(typed);
        check.findViewById(R.id.btBC).performClick();
    }

    @Test
    public void everyRequiredCodeFoundIssuesTheGoods() throws Exception {
        // Before any frame, each required code is listed as not found, one per line.
        assertEquals("4820013500283 — не найден\n4820034000175 — не найден", ((TextView) check.findViewById(R.id.tvBC)).getText().toString());
        frame("4820013500283");
        assertEquals("4820013500283", BarCodeActivity.etBC.getText().toString());
        assertEquals("4820013500283", overlayText().text);
        assertEquals(Color.parseColor("#1e9ff4"), overlayText().paint.getColor());
        confirm(null);
        assertEquals("4820013500283 — найден\n4820034000175 — не найден", ((TextView) check.findViewById(R.id.tvBC)).getText().toString());
        // Finding one of the two codes is not enough for the activity to finish.
        assertFalse(check.isFinishing());

        confirm("4820034000175");
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        // The result is handed back to ExeActivity by hand, the same way as in the cancel case.
        shadowOf(exe).receiveResult(request, Activity.RESULT_OK, null);
        TestSupport.idle();
        assertEquals("DOWN", ExeGoodsTest.status(server, 3011));
        assertEquals("DOWN", ExeGoodsTest.status(server, 3012));
        // After the goods are issued, the point screen moves on to tab index 3.
        assertEquals(3, ((TabLayout) exe.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void otherGoodsAreMarkedWrongAndNothingIsIssued() throws Exception {
        frame("4820001200010");
        // A foreign code is not copied into etBC.
        assertEquals("", BarCodeActivity.etBC.getText().toString());
        assertEquals(check.getString(R.string.bc_wrong_goods), overlayText().text);
        assertEquals(Color.RED, overlayText().paint.getColor());

        confirm("4820001200010");
        // Confirming a typed foreign code sets an error on etBC and keeps the activity open.
        assertEquals("Не тот товар", BarCodeActivity.etBC.getError().toString());
        assertFalse(check.isFinishing());

        // A cancelled result must leave the goods unchanged on the server.
        shadowOf(exe).receiveResult(request, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertEquals("IN_PROGRESS", ExeGoodsTest.status(server, 3011));
    }
}
