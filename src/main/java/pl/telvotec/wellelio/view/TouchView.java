/*
 * Draws one drawable that the user can drag with one finger and pinch to zoom, and keeps at least
 * part of it on the screen. onTouchEvent first passes each event to a ScaleGestureDetector, whose
 * ScaleListener changes the scale and position around the pinch focus. The drag code follows the
 * single active pointer and moves mPosX/mPosY by each step. onDraw translates the canvas to that
 * position and then scales it. The cached iconWidth/iconHeight must be recomputed through setIcon
 * or onScale whenever the scale changes, because both the drag and zoom bounds checks read them.
 */
package pl.telvotec.wellelio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.wellelio.smartbox.R;

public class TouchView extends View {

    private Drawable mIcon;
    private float mPosX;
    private float mPosY;

    /**
     * iconWidth and iconHeight hold the drawn size, which is the intrinsic size times
     * mScaleFactor.
     */
    private float mLastTouchX, iconWidth;
    private float mLastTouchY, iconHeight;
    private float mScaleFactor;
    /**
     * Id of the pointer driving the drag, or INVALID_POINTER_ID when no finger is down.
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    private static final int INVALID_POINTER_ID = -1;

    private ScaleGestureDetector mScaleDetector;
    private Context mContext;
    /**
     * Size of the default display in pixels, not of this view; used as the bounds that keep the
     * icon visible.
     */
    public int width, height;

    public TouchView(Context ctx) {
        this(ctx, null, 0);
    }

    public TouchView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public TouchView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        mContext = ctx;
        mScaleFactor = 1;
        // Must follow mScaleFactor = 1, since setIcon multiplies the intrinsic size by the scale
        // to fill iconWidth/iconHeight.
        setIcon(R.drawable.prog);
        mIcon.setBounds(0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        mScaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress() already reflects a pinch when
        // ACTION_MOVE is handled below.
        mScaleDetector.onTouchEvent(event);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = event.getX();
                final float y = event.getY();
                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = event.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isEnabled()) {
                    final int pointerIndex = event.findPointerIndex(mActivePointerId);
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);

                    // During a pinch the position is not dragged, but the last touch point is
                    // still updated below so the icon doesn't jump when the pinch ends.
                    if (!mScaleDetector.isInProgress()) {
                        final float dx = x - mLastTouchX;
                        final float dy = y - mLastTouchY;
                        mPosX += dx;
                        mPosY += dy;
                        // Each axis is undone on its own when the step would move the icon fully
                        // off that edge. Example: width 1080, mPosX 1070, dx 20 gives 1090 > 1080,
                        // so mPosX goes back to 1070.
                        if (mPosX + iconWidth < 0 || mPosX > width)
                            mPosX -= dx;
                        if (mPosY + iconHeight < 0 || mPosY > height)
                            mPosY -= dy;
                        invalidate();
                    }
                    mLastTouchX = x;
                    mLastTouchY = y;
                } else
                    return false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Pulls the index of the lifted pointer out of the action bits.
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // Hands the drag to the other of the first two pointers and resets the last
                    // touch point, so the next move doesn't jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Translating before scaling keeps mPosX/mPosY in screen pixels whatever the zoom;
        // save/restore keeps both transforms out of later drawing.
        canvas.save();
        canvas.translate(mPosX, mPosY);
        canvas.scale(mScaleFactor, mScaleFactor);
        if (mIcon != null) {
            mIcon.setBounds(0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
            mIcon.draw(canvas);
        }
        canvas.restore();
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(int drawable) {
        setIcon(mContext.getResources().getDrawable(drawable));
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    public void setScaleFactor(float factor) {
        mScaleFactor = factor;
        // Re-runs setIcon on the current drawable only to recompute iconWidth/iconHeight for the
        // new scale and request a redraw.
        setIcon(mIcon);
    }

    public void setPosX(float pos) {
        mPosX = pos;
    }

    public void setPosY(float pos) {
        mPosY = pos;
    }

    public void setIcon(Drawable img) {
        mIcon = img;
        if (mIcon != null) {
            iconWidth = mIcon.getIntrinsicWidth() * mScaleFactor;
            iconHeight = mIcon.getIntrinsicHeight() * mScaleFactor;
        }
        postInvalidate();
    }

    public void centerIcon() {
        if (mIcon != null) {
            // Only shrinks, and only when the unscaled icon is taller than the display. Example:
            // intrinsic height 2000, height 1600 gives scale 0.64, a drawn height of 1280 and
            // mPosY = 800 - 640 = 160.
            if (mIcon.getIntrinsicHeight() > height) setScaleFactor(0.8f * height / mIcon.getIntrinsicHeight());
            mPosY = height / 2 - mIcon.getIntrinsicHeight() * mScaleFactor / 2;
            // A scale set earlier can still make the icon taller than the screen, so its top is
            // pinned at 0.
            if (mPosY < 0) mPosY = 0;
            mPosX = width / 2 - mIcon.getIntrinsicWidth() * mScaleFactor / 2;
            postInvalidate();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isEnabled()) return false;
            float prev = mScaleFactor;
            float pX = mPosX, pY = mPosY;
            float pWidth = iconWidth;
            float pHeight = iconHeight;

            mScaleFactor *= detector.getScaleFactor();
            // Keeps the focus point fixed on the icon. Example: mPosX 100, focus 300, factor 1.1
            // gives 100 - (-200 × -0.1) = 80, and the point that was 200 px in is now 220 px in:
            // 80 + 220 = 300.
            mPosX -= (mPosX - detector.getFocusX()) * (1 - detector.getScaleFactor());
            mPosY -= (mPosY - detector.getFocusY()) * (1 - detector.getScaleFactor());

            iconWidth = mIcon.getIntrinsicWidth() * mScaleFactor;
            iconHeight = mIcon.getIntrinsicHeight() * mScaleFactor;

            // The change is rolled back only when zooming in would push the icon off screen;
            // zooming out always applies.
            if (isOutOfScreen() && prev < mScaleFactor) {
                mPosX = pX;
                mPosY = pY;
                iconWidth = pWidth;
                iconHeight = pHeight;
                mScaleFactor = prev;
            }

            invalidate();

            return true;
        }

        /**
         * True when the icon lies entirely beyond any one screen edge.
         */
        private boolean isOutOfScreen() {
            return mPosX + iconWidth < 0 || mPosY + iconHeight < 0
                    || mPosX > width || mPosY > height;
        }

    }

}
