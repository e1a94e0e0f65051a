package com.batch.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose size keeps a ratio: the fixed side takes the size it is given, the other
 * is ratio times it. When that other side would exceed the space it is given, it takes that space
 * and the fixed side is computed back from the ratio. Without a ratio it measures as a plain
 * RelativeLayout.
 */
public class FixedRatioRelativeLayout extends RelativeLayout {

    public enum FixedType {
        WIDTH,
        HEIGHT
    }

    /**
     * 0 or less turns the ratio off.
     */
    private double ratio;
    private FixedType ratioType = FixedType.WIDTH;

    public FixedRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    public void setRatioType(FixedType ratioType) {
        this.ratioType = ratioType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0) {
            if (ratioType == FixedType.WIDTH) {
                // Width is fixed and height is width × ratio, e.g. 400 × 0.75 = 300.
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio);
                // If 300 exceeds an available height of 250, height becomes 250 and width becomes
                // (int) (250 / 0.75) = 333.
                if (exceeds(heightMeasureSpec, height)) {
                    height = MeasureSpec.getSize(heightMeasureSpec);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height / ratio), MeasureSpec.EXACTLY);
                }
                // The computed side is forced EXACTLY, so RelativeLayout lays out its children in
                // that box.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else {
                // Height is fixed and width is height × ratio, e.g. 400 × 0.75 = 300, clamped the
                // same way as above.
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio);
                if (exceeds(widthMeasureSpec, width)) {
                    width = MeasureSpec.getSize(widthMeasureSpec);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / ratio), MeasureSpec.EXACTLY);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** True when the spec bounds its side and the size is larger than that bound. */
    private static boolean exceeds(int measureSpec, int size) {
        // UNSPECIFIED sets no bound, so its size is ignored.
        return MeasureSpec.getMode(measureSpec) != MeasureSpec.UNSPECIFIED && size > MeasureSpec.getSize(measureSpec);
    }
}
