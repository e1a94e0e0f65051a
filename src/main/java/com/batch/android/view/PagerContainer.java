/*
 * Creates its ViewPager in the constructor and adds it to fill the frame. Layouts can then declare
 * just the container, while code reaches the pager through getViewPager or forwards a page
 * listener to it.
 */
package com.batch.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the screenshot ViewPager of an ad layout, which it creates to fill itself.
 */
public class PagerContainer extends FrameLayout {

    private final ViewPager pager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getViewPager() {
        return pager;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // ViewPager's setter replaces any earlier listener instead of adding one.
        pager.setOnPageChangeListener(listener);
    }
}
