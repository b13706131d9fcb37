package com.allenix.routelist.barcodescanning;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.nio.ByteBuffer;

/**
 * Runs the barcode detector on a frame, on the calling thread, and replaces the overlay's graphics
 * with one BarcodeGraphic per barcode found.
 */
public class BarcodeScanningProcessor implements VisionImageProcessor {

    private final FirebaseVisionBarcodeDetector detector = new FirebaseVisionBarcodeDetector();

    @Override
    public void process(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        detect(FirebaseVisionImage.fromBitmap(bitmap), bitmap.getWidth(), bitmap.getHeight(), graphicOverlay);
    }

    @Override
    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        // A quarter turn swaps the sides of the upright frame.
        boolean turned = frameMetadata.getRotation() % 180 != 0;
        detect(FirebaseVisionImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(), frameMetadata.getRotation()),
                turned ? frameMetadata.getHeight() : frameMetadata.getWidth(),
                turned ? frameMetadata.getWidth() : frameMetadata.getHeight(),
                graphicOverlay);
    }

    @Override
    public void process(final Image image, final int rotation, GraphicOverlay graphicOverlay) {
        // Only the luminance plane is needed; its rows may be padded to the row stride.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luma = new byte[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            buffer.position(y * plane.getRowStride());
            buffer.get(luma, y * image.getWidth(), image.getWidth());
        }
        process(ByteBuffer.wrap(luma), new FrameMetadata(image.getWidth(), image.getHeight(), rotation), graphicOverlay);
    }

    private void detect(FirebaseVisionImage image, int width, int height, GraphicOverlay graphicOverlay) {
        graphicOverlay.clear();
        graphicOverlay.setImageSize(width, height);
        for (FirebaseVisionBarcode barcode : detector.detectInImage(image)) {
            graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));
        }
        graphicOverlay.postInvalidate();
    }

    @Override
    public void stop() {
        // The ZXing reader behind the detector holds nothing to release.
    }
}
