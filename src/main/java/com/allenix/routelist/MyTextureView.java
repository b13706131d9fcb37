/*
 * Lets the user draw freehand strokes on a square, transparent texture view and copies each stroke
 * onto a white off-screen bitmap that getBmp returns. Each finger-down starts a Path, move and up
 * extend it, and after each event the path is drawn on both the screen canvas and the bitmap
 * canvas.
 */
package com.allenix.routelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

public class MyTextureView extends TextureView {

    private Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
    private Path path;
    private Bitmap bmp;
    private Boolean firstTouch=true;
    private Canvas bmpCanvas;

    public MyTextureView(Context context, AttributeSet attrs) {

        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLUE);

        setOpaque(false);

    }
    @SuppressLint({"DrawAllocation"})
    /*
    * Set the height equal to the width
    */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (firstTouch) {
            // Created on first touch, when layout has set a width; the bitmap is width by width
            // because onMeasure makes the view square.
            bmp = Bitmap.createBitmap(getWidth(),getWidth(), Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.WHITE);
            bmpCanvas=new Canvas(bmp);
            firstTouch=false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each press starts a fresh path; earlier strokes stay in the bitmap's pixels.
            path = new Path();
            path.moveTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            path.lineTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            path.lineTo(event.getX(), event.getY());
        }

        // Skips drawing for events that arrive before any ACTION_DOWN, when no path exists yet.
        if (path != null) {
            Canvas canvas = lockCanvas();
            canvas.drawPath(path, paint);
            bmpCanvas.drawPath(path, paint);
            unlockCanvasAndPost(canvas);

        }

        // Returning true consumes the event so the view keeps getting the move and up events of
        // the gesture.
        return true;
    }

    /**
     * Returns null until the first touch has created the bitmap.
     */
    protected Bitmap getBmp() {
        return bmp;
    }

}
