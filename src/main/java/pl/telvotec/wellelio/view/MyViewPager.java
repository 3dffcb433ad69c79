/*
 * ViewPager that asks a WellelioGestureImageView child whether it can still scroll by dx; while it
 * can, the pager leaves the drag to the image instead of turning the page.
 */
package pl.telvotec.wellelio.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager whose zoomed images pan before the page turns.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof WellelioGestureImageView) {
            return ((WellelioGestureImageView) v).canScrollInHorizontalDirection(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
