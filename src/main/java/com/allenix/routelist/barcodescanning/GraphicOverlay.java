package com.allenix.routelist.barcodescanning;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view laid over the camera preview that draws the graphics of the last processed frame.
 * Graphics give their coordinates in the frame and map them with translateX/translateY.
 */
public class GraphicOverlay extends View {

    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;

    /**
     * One thing drawn on the overlay.
     */
    abstract static class Graphic {

        private final GraphicOverlay overlay;

        Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        abstract void draw(Canvas canvas);

        // The preview fills the overlay, so each axis is scaled on its own.
        float translateX(float x) {
            return x * overlay.getWidth() / overlay.imageWidth;
        }

        float translateY(float y) {
            return y * overlay.getHeight() / overlay.imageHeight;
        }

        void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Size of the upright frame the graphics' coordinates belong to.
    void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    void clear() {
        graphics.clear();
    }

    void add(Graphic graphic) {
        graphics.add(graphic);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
