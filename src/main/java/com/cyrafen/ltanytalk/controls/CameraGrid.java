/*
 * Draws a rule-of-thirds guide of thin white lines over a camera preview area inside this view.
 * onMeasure records the view's own size, setSize records the preview size and forces a redraw, and
 * onDraw combines both, centring the grid vertically in the view.
 */
package com.cyrafen.ltanytalk.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraGrid extends View {
    private int width;
    private int height;
    private int surfaceWidth;
    private int surfaceHeight;


    public CameraGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        myPaint.setColor(Color.WHITE);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeWidth(1);

        int orientation = getResources().getConfiguration().orientation;

        int valueW = surfaceWidth /3;
        int valueH = surfaceHeight /3;
        // The preview is centred vertically, so its top edge sits half the leftover height down;
        // e.g. height 1000 and surfaceHeight 600 give 200, with horizontal lines at 400 and 600.
        int paddingTop = (height-surfaceHeight) /2;

        int x = 0;
        int y = 0;
        int c_w = 0;
        // In portrait the horizontal lines span the full view width and the vertical lines start
        // at 0; in landscape both line sets are offset by half the leftover width.
        if (orientation == Configuration.ORIENTATION_PORTRAIT){
            x = 0;
            c_w = width;

            y = 0;
        } else {
            x = (width-surfaceWidth) /2;
            c_w = x + surfaceWidth;

            y = (width-surfaceWidth) /2;
        }

        // drawLines reads the array as four segments of x0,y0,x1,y1: two horizontal at one and two
        // thirds of the preview height, then two vertical at one and two thirds of its width.
        float[] xPoints = new float[] { x,valueH+paddingTop,c_w,valueH+paddingTop,x,paddingTop+(valueH)*2,c_w,paddingTop+(valueH)*2,
                y+valueW,paddingTop,y+valueW,surfaceHeight+paddingTop,y+(valueW)*2,paddingTop,y+(valueW)*2,paddingTop+surfaceHeight };

        canvas.drawLines(xPoints, myPaint);
    }

    public void setSize(int w, int h){
        surfaceWidth = w;
        surfaceHeight = h;

        // invalidate schedules onDraw with the new size, and requestLayout re-runs onMeasure.
        invalidate();
        requestLayout();
    }
}
