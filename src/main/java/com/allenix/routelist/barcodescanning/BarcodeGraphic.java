/*
 * Draws one detected barcode on the scanner overlay: a white outline, plus the barcode's value in
 * blue when it equals an entry of BarCodeActivity.requiredBarcode, or BarCodeActivity.WRONG_GOODS
 * in red otherwise. The constructor does the match once and also writes the matched value into
 * BarCodeActivity.etBC when that entry's findBC flag is still false. draw only reads the stored
 * result.
 */
package com.allenix.routelist.barcodescanning;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.allenix.routelist.BarCodeActivity;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final float STROKE_WIDTH = 4.0f;

    private final Paint rectPaint;
    private final Paint barcodePaint;
    private final FirebaseVisionBarcode barcode;
    private boolean matched;

    private static final int RECT_COLOR = Color.WHITE;

    BarcodeGraphic(GraphicOverlay overlay, FirebaseVisionBarcode barcode) {
        super(overlay);

        this.barcode = barcode;

        rectPaint = new Paint();
        barcodePaint = new Paint();
        matched = false;

        // requiredBarcode and findBC are read as parallel arrays that share index i, and break
        // stops at the first equal value.
        for (int i= 0; i < BarCodeActivity.requiredBarcode.length; i++){
            if (barcode.getDisplayValue().equals(BarCodeActivity.requiredBarcode[i])) {
                matched = true;
                    if (!BarCodeActivity.findBC[i]) {
                        BarCodeActivity.etBC.setText(BarCodeActivity.requiredBarcode[i]);
                    }
                break;
            }
        }



        if (matched) {
            barcodePaint.setColor(Color.parseColor("#1e9ff4"));
            barcodePaint.setTextSize(54.0f);
        } else {
            barcodePaint.setColor(Color.RED);
            barcodePaint.setTextSize(44.0f);
        }
        rectPaint.setColor(RECT_COLOR);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        // Requests a redraw so the new graphic shows up.
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (barcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        // Each edge is converted through the inherited translateX and translateY before drawing,
        // and the text baseline sits on the box's bottom-left corner.
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);

        canvas.drawRect(rect, rectPaint);

        if (matched) {
            canvas.drawText(barcode.getDisplayValue(), rect.left, rect.bottom, barcodePaint);
        }
        else{
            canvas.drawText(BarCodeActivity.WRONG_GOODS, rect.left, rect.bottom, barcodePaint);
        }
    }
}
