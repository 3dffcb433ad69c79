/*
 * Shows a preference row that holds only a horizontal progress bar in a padded frame. setProgress
 * takes a fraction, which is scaled onto 10000 steps.
 */
package pl.telvotec.wellelio.widget;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressBarPreference extends Preference
{
    private ProgressBar mProgressBar;
    /**
     * Resolution of the bar; a fraction of 1.0 fills it.
     */
    private static final int sMax = 10000;

    public ProgressBarPreference(Context context) {
        super(context);
    }

    public ProgressBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Converts dp to pixels for this display. Example: 20 dp at density 2.0 gives 40 px.
     */
    private int size(int dpsize) {
        Resources r = getContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpsize, r.getDisplayMetrics());
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        FrameLayout layout = new FrameLayout(getContext());
        layout.setPadding(size(20), size(10), size(20), size(10));

        mProgressBar =  new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(sMax);
        layout.addView(mProgressBar);

        return layout;
    }

    public void setProgress(float progress)
    {
        // Example: 0.25 becomes 2500 of 10000, with the cast truncating. A call before
        // onCreateView has built the bar is dropped and not applied later.
        if (mProgressBar != null) mProgressBar.setProgress((int) (progress * (double) sMax));
    }
}
