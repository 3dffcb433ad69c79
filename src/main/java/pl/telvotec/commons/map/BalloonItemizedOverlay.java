/*
 * Shows a single popup balloon on a MapView for a map item, acting as the tap listener of a
 * RegularItemizedOverlay. itemTapped calls displayBalloonForItem, which creates the
 * BalloonOverlayView on first use and hides the balloons of other BalloonItemizedOverlay instances
 * on the same map. It then fills the balloon from the item, pins it at the item's point and pans
 * the map there. A tap on the map that the base class does not handle hides the balloon.
 * destroyBalloon detaches the view, so the next display builds and adds a new one.
 */
package pl.telvotec.commons.map;

import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class BalloonItemizedOverlay extends Overlay implements RegularItemizedOverlay.OnItemTappedListener {
    /**
     * Used to pan the map to the item whose balloon is shown.
     */
    final MapController mc;
    private final MapView mapView;
    private int mBalloonLayout;
    private OnBalloonTapListener mListener;
    private OnBalloonLayoutListener mLayoutListener;
    /**
     * Null until the first display and again after destroyBalloon; while set, it is a child of
     * mapView.
     */
    private BalloonOverlayView balloonView;
    /**
     * A negative id makes the whole balloon the tap target; otherwise the tap goes to the child
     * view with this id.
     */
    private int mBalloonButtonId = -1;
    private int mTitleId = -1;
    private int mSnippetId = -1;

    /**
     * The title and snippet ids are passed on to BalloonOverlayView, where a negative id leaves
     * that field unfilled.
     */
    public BalloonItemizedOverlay(MapView mapView, int layoutId, int buttonId, int titleId, int snippetId) {
        this.mapView = mapView;
        mc = mapView.getController();
        mBalloonLayout = layoutId;
        mBalloonButtonId = buttonId;
        mTitleId = titleId;
        mSnippetId = snippetId;
    }

    public void setOnBalloonTapListener(OnBalloonTapListener listener) {
        mListener = listener;
    }

    public void setOnBalloonLayoutListener(OnBalloonLayoutListener listener) {
        mLayoutListener = listener;
    }

    /**
     * Must run only after balloonView exists. Each call sets a new click listener bound to the
     * given item, replacing the one set for an earlier item. If the button id is not found in the
     * balloon, no listener is set.
     */
    protected void setBalloonTapListener(final OverlayItem item) {
        View button = null;
        if (mBalloonButtonId < 0) {
            button = balloonView;
        } else {
            button = balloonView.findViewById(mBalloonButtonId );
        }
        if (button != null){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap listener is read at click time, so one set after the balloon opened
                    // is still used.
                    if (mListener != null) {
                        mListener.onBalloonTapped(item);

                    }
                }
            });
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView view) {
        // Item taps are handled through itemTapped, so this path covers taps on the map that
        // nothing else claimed.
        boolean tapped = super.onTap(point, view);
        if (!tapped) {
            if (balloonView != null) {
                balloonView.setVisibility(View.GONE);
                List<Overlay> mapOverlays = mapView.getOverlays();
                // With only one overlay on the map, there can be no other balloon to hide.
                if (mapOverlays.size() > 1) {
                    hideOtherBalloons(mapOverlays);
                }
                mapView.invalidate();
            }
            return false;
        }
        return true;
    }

    public void displayBalloonForItem(OverlayItem item) {
        MapView.LayoutParams params;
        GeoPoint point = item.getPoint();
        boolean inMapView = false;
        // An existing view means it was already added to mapView, so it must not be added a second
        // time.
        if (balloonView == null) {
            balloonView = new BalloonOverlayView(mapView.getContext(), mBalloonLayout, mTitleId, mSnippetId);
        } else {
            inMapView = true;
        }
        // The balloon stays hidden while its content and position change and is shown again just
        // before being placed.
        balloonView.setVisibility(View.GONE);
        List<Overlay> mapOverlays = mapView.getOverlays();
        if (mapOverlays.size() > 1) {
            hideOtherBalloons(mapOverlays);
        }
        balloonView.setData(item);
        // The layout listener runs after setData, so any change it makes to the views is kept.
        if (mLayoutListener != null) {
            mLayoutListener.onBalloonLayout(balloonView, item);
        }

        // BOTTOM_CENTER puts the balloon's bottom middle on the item's point, and MODE_MAP ties
        // that position to map coordinates so the balloon moves with the map.
        params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point,
                MapView.LayoutParams.BOTTOM_CENTER);
        params.mode = MapView.LayoutParams.MODE_MAP;

        setBalloonTapListener(item);
        balloonView.setVisibility(View.VISIBLE);
        // A view that is already in the map only gets new layout params, because a second addView
        // of a view that already has a parent throws.
        if (inMapView) {
            balloonView.setLayoutParams(params);
        } else {
            mapView.addView(balloonView, params);
        }
        mc.animateTo(point);
    }

    private void hideBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }

    public void destroyBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
            // Nulling the field makes the next display create a fresh view and add it again.
            mapView.removeView(balloonView);
            balloonView = null;
        }
    }

    /**
     * Skips this overlay, since its own balloon is handled by the caller.
     */
    private void hideOtherBalloons(List<Overlay> overlays) {
        for (Overlay overlay : overlays) {
            if (overlay instanceof BalloonItemizedOverlay && overlay != this) {
                ((BalloonItemizedOverlay) overlay).hideBalloon();
            }
        }
    }

    @Override
    public void itemTapped(OverlayItem item, int index) {
        displayBalloonForItem(item);
    }

    public static interface OnBalloonTapListener {
        void onBalloonTapped(OverlayItem item);
    }

    public static interface OnBalloonLayoutListener {
        void  onBalloonLayout(View layout, OverlayItem item);
    }
}
