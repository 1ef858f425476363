package com.dorsara.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps the aspect ratio (width / height) it is given, shrinking whichever side
 * is too long for the space it gets.
 */
public class AspectFrameLayout extends FrameLayout {
    private double mAspectRatio;

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Width / height, e.g. 16 / 9.0 for landscape video; 0 or less lets the layout fill its space.
     */
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAspectRatio > 0) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            // Padding is taken off first so the ratio applies to the content area, then added back
            // to the specs.
            int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            // With a zero or unspecified size the specs are passed on unchanged.
            if (width > 0 && height > 0) {
                // With ratio 16/9 in a 1080x1920 space, 1080 is not above 3413, so the height
                // becomes round(1080 / 1.778) = 608.
                if (width > height * mAspectRatio) {
                    width = (int) Math.round(height * mAspectRatio);
                } else {
                    height = (int) Math.round(width / mAspectRatio);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
