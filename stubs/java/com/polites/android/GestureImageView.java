/*
 * Replacement for GestureImageView, which no registry serves: an image view that fits its image,
 * zooms in twice on a double tap (and back), and pans a zoomed image with a drag.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    private float mZoom = 1f;
    private float mImageX = -1;
    private final GestureDetector mDetector;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mZoom = mZoom > 1f ? 1f : 2f;
                mImageX = getMeasuredWidth() / 2f;
                invalidate();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mImageX -= dx;
                invalidate();
                return true;
            }
        });
    }

    public int getImageWidth() {
        Drawable d = getDrawable();
        return d != null ? d.getIntrinsicWidth() : 0;
    }

    private int getImageHeight() {
        Drawable d = getDrawable();
        return d != null ? d.getIntrinsicHeight() : 0;
    }

    /** The fit-to-view scale times the zoom. */
    public float getScale() {
        if (getImageWidth() <= 0 || getImageHeight() <= 0) {
            return mZoom;
        }
        return mZoom * Math.min(getMeasuredWidth() / (float) getImageWidth(),
                getMeasuredHeight() / (float) getImageHeight());
    }

    /** The x of the image's centre in the view. */
    public float getImageX() {
        return mImageX < 0 ? getMeasuredWidth() / 2f : mImageX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        float scale = getScale();
        canvas.save();
        canvas.translate(getImageX() - getImageWidth() * scale / 2,
                (getMeasuredHeight() - getImageHeight() * scale) / 2);
        canvas.scale(scale, scale);
        d.setBounds(0, 0, getImageWidth(), getImageHeight());
        d.draw(canvas);
        canvas.restore();
    }
}
