/*
 * Extends GestureImageView with a check of whether the scaled image still extends beyond the
 * view's left or right edge in the direction of a horizontal drag.
 */
package pl.telvotec.wellelio.view;

import android.content.Context;
import android.util.AttributeSet;

import com.polites.android.GestureImageView;

public class WellelioGestureImageView extends GestureImageView {

    public WellelioGestureImageView(Context context) {
        super(context);
    }

    public WellelioGestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WellelioGestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean canScrollInHorizontalDirection(float dx) {
        boolean result;
        int viewWidth = getMeasuredWidth();
        int imageWidth = getImageWidth();
        // getImageX is treated as the image's horizontal centre; an image 1000 wide at scale 2
        // centred at 540 in a 1080 view gives left -460 and right 1540, so both directions can
        // scroll.
        double drawableSizeAfterScale = imageWidth * getScale();
        int right = Math.round(getImageX() + (float) drawableSizeAfterScale / 2.0f);
        int left = Math.round(getImageX() - (float) drawableSizeAfterScale / 2.0f);
        // A dx of zero is treated as a move to the right.
        if (dx < 0) {   // finger moves to the left
            result = left < 0;
        } else {        // finger moves to the right
            result = right > viewWidth;
        }
        return result;
    }
}
