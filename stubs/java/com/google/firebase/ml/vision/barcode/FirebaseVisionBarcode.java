// Stand-in for the unserved Firebase ML Kit class: only the members BarcodeGraphic calls.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

/**
 * One detected barcode: its text and its box in the (upright) frame's coordinates.
 */
public class FirebaseVisionBarcode {

    private final String displayValue;
    private final Rect boundingBox;

    FirebaseVisionBarcode(String displayValue, Rect boundingBox) {
        this.displayValue = displayValue;
        this.boundingBox = boundingBox;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
