/*
 * Builds the balloon view: a FrameLayout holding a LinearLayout into which the given layout
 * resource is inflated. setData writes an item's title and snippet into the TextViews whose ids
 * were passed to the constructor. A negative id skips that field; a non-negative id must name a
 * TextView in the inflated layout.
 */
package pl.telvotec.commons.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView extends FrameLayout {
    private final LinearLayout mLayout;
    private int mTitleId = -1;
    private int mSnippetId = -1;

    public BalloonOverlayView(Context context, int layout, int titleId, int snippetId) {
        super(context);
        mTitleId = titleId;
        mSnippetId = snippetId;
        mLayout = new LinearLayout(context);
        mLayout.setVisibility(VISIBLE);
        LayoutParams params;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into mLayout, so its views become children of mLayout
        // and findViewById can reach them later.
        inflater.inflate(layout, mLayout);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(mLayout, params);
    }

    public void setData(OverlayItem item) {
        // Makes the content visible again in case it was hidden.
        mLayout.setVisibility(VISIBLE);
        if (mTitleId >= 0) {
            TextView title = (TextView) findViewById(mTitleId);
            title.setText(item.getTitle());
        }
        if (mSnippetId >= 0) {
            TextView snippet = (TextView) findViewById(mSnippetId);
            snippet.setText(item.getSnippet());
        }
    }
}
