/*
 * Draws one thumb at the progress's share of the range; a touch maps back to a value that clamp
 * snaps to the step and bounds.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the range bar library's bar, which can't be had here: no registry serves that
 * library. A working replacement with one thumb: its progress is kept on the step and within the
 * range, and a drag or setProgress reports it to the listener (both values are the thumb's).
 */
public class RangeSeekBar extends View {

    /** The thumb, which holds the bar's value. */
    public static class SeekBar {
        float progress;

        public float getProgress() {
            return progress;
        }
    }

    private final SeekBar mThumb = new SeekBar();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mMin = 0;
    private float mMax = 100;
    private float mStep = 0;
    private OnRangeChangedListener mListener;

    /**
     * Attributes go only to View, unlike the library, which reads its range and step from them.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBar getLeftSeekBar() {
        return mThumb;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mListener = listener;
    }

    public void setRange(float min, float max) {
        setRange(min, max, 0);
    }

    /** A step of 0 lets the value take any point of the range. */
    public void setRange(float min, float max, float step) {
        mMin = min;
        mMax = max;
        mStep = step;
        mThumb.progress = clamp(mThumb.progress);
        invalidate();
    }

    public void setProgress(float value) {
        change(value, false);
    }

    private float clamp(float value) {
        if (mStep > 0) {
            value = mMin + Math.round((value - mMin) / mStep) * mStep;
        }
        return Math.max(mMin, Math.min(value, mMax));
    }

    private void change(float value, boolean fromUser) {
        mThumb.progress = clamp(value);
        invalidate();
        if (mListener != null) {
            mListener.onRangeChanged(this, mThumb.progress, mThumb.progress, fromUser);
        }
    }

    private float radius() {
        return getHeight() / 4f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float y = getHeight() / 2f;
        float span = getWidth() - 2 * r;
        float x = r + (mMax > mMin ? (mThumb.progress - mMin) / (mMax - mMin) * span : 0);
        mPaint.setColor(0x80FFFFFF);
        mPaint.setStrokeWidth(r / 3);
        canvas.drawLine(r, y, r + span, y, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, r, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = radius();
        float span = getWidth() - 2 * r;
        float value = mMin + (span > 0 ? (event.getX() - r) / span : 0) * (mMax - mMin);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    // isLeft is true here as there is one thumb; the library's range mode names
                    // the touched one.
                    mListener.onStartTrackingTouch(this, true);
                }
                change(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                change(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this, true);
                }
                return true;
        }
        return false;
    }
}
