/*
 * Contract for processors that take a Bitmap, a ByteBuffer with FrameMetadata, or a camera Image
 * with its rotation, draw results on a GraphicOverlay, and halt through stop.
 */
package com.allenix.routelist.barcodescanning;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.firebase.ml.common.FirebaseMLException;

import java.nio.ByteBuffer;

public interface VisionImageProcessor {

    void process(Bitmap bitmap, GraphicOverlay graphicOverlay);

    void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws FirebaseMLException;

    void process(final Image image, final int rotation, GraphicOverlay graphicOverlay);

    void stop();
}
