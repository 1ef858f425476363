/*
 * Draws a thick coloured frame around a preview area to show tally state. setTally chooses the
 * colour, setSize stores the area, widening it to 16:9 in landscape, and onDraw strokes the four
 * edges, centred horizontally on the screen width.
 */
package com.cyrafen.ltanytalk.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TallyBorder extends View {
    private int width;
    private int height;
    private int surfaceWidth;
    private int surfaceHeight;
    private int tallyColor;
    private int screenWidth;

    public TallyBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        tallyColor = Color.GRAY;
    }

    /**
     * "PGM" gives red, "PVW" green and "Default_HighBitRate" yellow, and anything else gray. val
     * must not be null, since equals is called on it.
     */
    public void setTally(String val){
        if (val.equals("PGM")) {
            tallyColor = Color.RED;
        }
        else if (val.equals("PVW")) {
            tallyColor = Color.GREEN;
        }
        else if (val.equals("Default_HighBitRate")) {
            tallyColor = Color.YELLOW;
        }
        else {
            tallyColor = Color.GRAY;
        }
        invalidate();
        requestLayout();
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
        myPaint.setColor(tallyColor);
        myPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        myPaint.setStrokeWidth(20.0f);

        // Half the 20-pixel stroke, 10, is used to move each line inward so the whole stroke stays
        // inside the frame.
        int widthStroke = (int)myPaint.getStrokeWidth()/2;
        // The right edge is clamped to the screen width, and a negative centring offset becomes 0
        // when the preview is wider than the screen.
        int visibleWidth = surfaceWidth>= screenWidth ?screenWidth:surfaceWidth;
        int x = (screenWidth-surfaceWidth) /2;
        x = x<0?0:x;
        // Four segments in x0,y0,x1,y1 order: top, left, bottom, then right, each inset by half
        // the stroke.
        float[] xPoints = new float[] {
                x,widthStroke,
                surfaceWidth+x,widthStroke,
                x+widthStroke,0,
                x+widthStroke,surfaceHeight,
                x,surfaceHeight-widthStroke,
                surfaceWidth+x,surfaceHeight-widthStroke,
                x+visibleWidth-widthStroke,0,
                x+visibleWidth-widthStroke,surfaceHeight
        };

        canvas.drawLines(xPoints, myPaint);
    }

    public void setSize(int w, int h){
        surfaceWidth = w;
        screenWidth = w;
        surfaceHeight = h;
        // In landscape the frame width becomes 16:9 of the height; e.g. w 2400 and h 1080 give
        // 1920, offset x = 240, with the right edge drawn at 240 + 1920 - 10 = 2150.
        if (h<w){
            surfaceWidth = (int)(surfaceHeight * (16.0 / 9));
        }
        invalidate();
        requestLayout();
    }
}
