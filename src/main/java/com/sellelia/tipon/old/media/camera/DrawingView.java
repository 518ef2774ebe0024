package com.sellelia.tipon.old.media.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent layer over the camera preview that draws the touch-to-focus box while one is set.
 */
public class DrawingView extends View {

    private boolean haveTouch = false;
    private Rect touchArea;
    private final Paint paint;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setHaveTouch(boolean haveTouch, Rect touchArea) {
        this.haveTouch = haveTouch;
        this.touchArea = touchArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (haveTouch && touchArea != null) {
            canvas.drawRect(touchArea, paint);
        }
    }
}
