// Stand-in for the unserved Firebase ML Kit class: turns a camera frame or a bitmap into ZXing's luminance.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

/**
 * An upright image for the barcode detector.
 */
public class FirebaseVisionImage {

    private final LuminanceSource luminanceSource;

    private FirebaseVisionImage(LuminanceSource luminanceSource) {
        this.luminanceSource = luminanceSource;
    }

    /**
     * An NV21 frame (only its leading luminance plane is read) of width x height, turned clockwise
     * by rotation degrees (0, 90, 180, 270) to stand upright.
     */
    public static FirebaseVisionImage fromByteBuffer(ByteBuffer data, int width, int height, int rotation) {
        // Takes the size and rotation in degrees directly, where ML Kit takes a
        // FirebaseVisionImageMetadata with ROTATION_ constants.
        byte[] luma = new byte[width * height];
        data.rewind();
        data.get(luma);
        for (int r = 0; r < rotation / 90; r++) {
            // One quarter turn clockwise: (x, y) of a width x height plane goes to (height - 1 - y, x).
            byte[] turned = new byte[luma.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + height - 1 - y] = luma[y * width + x];
                }
            }
            luma = turned;
            int w = width;
            width = height;
            height = w;
        }
        return new FirebaseVisionImage(new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false));
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new FirebaseVisionImage(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    /** The detector's way in: ZXing's view of the image. */
    public LuminanceSource getLuminanceSource() {
        return luminanceSource;
    }
}
