/*
 * Provides a map overlay that draws a list of OverlayItems with one shared marker and reports item
 * taps to a listener. Items are kept in an ArrayList, and each add calls populate so the base
 * class re-reads size and createItem. onTap looks up the tapped item and passes it with its index
 * to the OnItemTappedListener.
 */
package pl.telvotec.commons.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collection;

public class RegularItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private OnItemTappedListener mOnItemTappedListener;

    public RegularItemizedOverlay(Drawable defaultMarker) {
        // boundCenterBottom sets the marker's bounds so its bottom center sits on each item's
        // point.
        super(boundCenterBottom(defaultMarker));
    }

    public void setOnItemTappedListener(OnItemTappedListener onItemTappedListener) {
        mOnItemTappedListener = onItemTappedListener;
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        // Without populate, the base class would not draw or hit-test the new item.
        populate();
    }

    public void addOverlayItems(Collection<? extends OverlayItem> overlays) {
        mOverlays.addAll(overlays);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    @Override
    protected boolean onTap(int index) {
        OverlayItem item = mOverlays.get(index);
        if (mOnItemTappedListener != null) {
            mOnItemTappedListener.itemTapped(item, index);
        }
        // Returns true even when no listener is set, so the tap always counts as handled.
        return true;
    }

    public static interface OnItemTappedListener {
        void itemTapped(OverlayItem item, int itemIndex);
    }


}
