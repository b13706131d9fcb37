package com.allenix.routelist;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.allenix.routelist.barcodescanning.BarcodeScanningProcessor;
import com.allenix.routelist.barcodescanning.FrameMetadata;
import com.allenix.routelist.barcodescanning.GraphicOverlay;
import com.allenix.routelist.barcodescanning.VisionImageProcessor;
import com.google.firebase.ml.common.FirebaseMLException;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the barcodes of the goods before the hand-over. Every product of the extra
 * productsJSONArray with a non-empty "barcode" gives one required code. A code in etBC, typed or
 * filled in by BarcodeGraphic from a camera frame, is marked found by the confirm button; when all
 * are found the activity returns RESULT_OK to ExeGoodsFragment.
 */
public class BarCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String LOG_TAG = "--BarCodeActivity-- ";

    // Read and written by BarcodeGraphic
    public static String[] requiredBarcode;
    public static boolean[] findBC;
    public static EditText etBC;
    public static String WRONG_GOODS;

    Camera camera;
    private Camera.Size previewSize;
    private int rotation;
    private boolean surfaceReady = false;
    private SurfaceView svBC;
    private GraphicOverlay goBC;
    private TextView tvBC;
    private final VisionImageProcessor processor = new BarcodeScanningProcessor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code);
        WRONG_GOODS = getString(R.string.bc_wrong_goods);
        etBC = findViewById(R.id.etBC);
        tvBC = findViewById(R.id.tvBC);
        goBC = findViewById(R.id.goBC);
        svBC = findViewById(R.id.svBC);
        svBC.getHolder().addCallback(this);

        List<String> codes = new ArrayList<>();
        try {
            JSONArray productsJSONArray = new JSONArray(getIntent().getStringExtra("productsJSONArray"));
            for (int i = 0; i < productsJSONArray.length(); i++) {
                String barcode = productsJSONArray.getJSONObject(i).getString("barcode");
                if (!"".equals(barcode)) codes.add(barcode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requiredBarcode = codes.toArray(new String[0]);
        findBC = new boolean[requiredBarcode.length];
        showRequired();

        findViewById(R.id.btBC).setOnClickListener(v -> confirm());
    }

    // Код из etBC отмечает найденными все равные ему требуемые коды; чужой код - "не тот товар"
    private void confirm() {
        String code = etBC.getText().toString().trim();
        boolean matched = false;
        for (int i = 0; i < requiredBarcode.length; i++) {
            if (requiredBarcode[i].equals(code)) {
                findBC[i] = true;
                matched = true;
            }
        }
        if (!matched) {
            etBC.setError(WRONG_GOODS);
            return;
        }
        etBC.setText("");
        showRequired();
        for (boolean found : findBC) {
            if (!found) return;
        }
        Log.d(LOG_TAG, "все штрихкоды найдены");
        setResult(RESULT_OK);
        finish();
    }

    private void showRequired() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < requiredBarcode.length; i++) {
            sb.append(getString(findBC[i] ? R.string.bc_found : R.string.bc_not_found, requiredBarcode[i])).append('\n');
        }
        tvBC.setText(sb.toString().trim());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Без камеры (нет её, занята, нет разрешения) код вводится вручную
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            camera = Camera.open(0);
            rotation = (info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
            camera.setDisplayOrientation(rotation);
            previewSize = camera.getParameters().getPreviewSize();
            camera.setOneShotPreviewCallback(this);
            if (surfaceReady) startPreview();
        } catch (RuntimeException e) {
            Log.d(LOG_TAG, "камера недоступна " + e);
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(svBC.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    // Кадр NV21 идёт в детектор; следующий кадр заказывается, когда этот обработан
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            processor.process(ByteBuffer.wrap(data), new FrameMetadata(previewSize.width, previewSize.height, rotation), goBC);
        } catch (FirebaseMLException e) {
            e.printStackTrace();
        }
        camera.setOneShotPreviewCallback(this);
    }
}
