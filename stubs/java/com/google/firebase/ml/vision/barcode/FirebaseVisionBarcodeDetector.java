// Stand-in for the unserved Firebase ML Kit class: detects for real by handing on to ZXing core.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds every barcode of any format ZXing reads in an image, synchronously on the calling thread.
 */
public class FirebaseVisionBarcodeDetector {

    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());

    /**
     * Returns the list directly, unlike ML Kit, whose detectInImage returns a Task that completes
     * later.
     */
    public List<FirebaseVisionBarcode> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        Result[] results;
        try {
            results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource())));
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result result : results) {
            // The box spans the result points: the finder patterns of a 2D code, or the start and
            // end of the scanned row of a 1D code (a box of no height).
            Rect box = null;
            for (ResultPoint point : result.getResultPoints()) {
                int x = (int) point.getX();
                int y = (int) point.getY();
                if (box == null) {
                    box = new Rect(x, y, x, y);
                } else {
                    box.union(x, y);
                }
            }
            barcodes.add(new FirebaseVisionBarcode(result.getText(), box));
        }
        return barcodes;
    }
}
