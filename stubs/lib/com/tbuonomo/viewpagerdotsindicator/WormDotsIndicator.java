/*
 * Shows one plain 8dp square per page, recoloured on page change in fixed colours; unlike the
 * library, it has no worm animation and ignores the XML dot attributes.
 */
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the dots indicator library's WormDotsIndicator, whose served build works only with
 * androidx's ViewPager: one dot per page of a support ViewPager, the current page's dot marked
 * (selected, and in the darker colour), following page changes.
 */
public class WormDotsIndicator extends LinearLayout {

    public WormDotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        mark(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mark(position);
            }
        });
    }

    private void mark(int current) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == current);
            getChildAt(i).setBackgroundColor(i == current ? Color.rgb(21, 101, 192) : Color.rgb(187, 222, 251));
        }
    }
}
