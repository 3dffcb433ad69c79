/*
 * Extends SimpleAdapter so that each row can use its own layout. The constructor maps each
 * distinct layout id in rowstyles to a dense view-type number, so ListView recycles a row only
 * into rows of the same layout. getView inflates the row's layout when needed and lets
 * SimpleAdapter bind the data into it.
 */
package pl.telvotec.wellelio.fragment;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class MultistyleSimpleAdapter extends SimpleAdapter {

    private LayoutInflater mInflater;
    private int[] mRowViewTypes;
    private int[] mRowStyles;
    private int mStylesCount;
    private int[] mTo;

    public MultistyleSimpleAdapter(Context context,
                                   List<? extends Map<String, ?>> data, String[] from, int[] to,
                                   int[] rowstyles) {
        // Layout 0 is never inflated by SimpleAdapter, because getView always hands it a non-null
        // view. Precondition: rowstyles has one entry for each row of data.
        super(context, data, 0, from, to);
        mRowStyles = rowstyles;
        mRowViewTypes = new int[mRowStyles.length];
        mTo = to;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mStylesCount = 0;
        SparseIntArray map = new SparseIntArray();
        // Example: styles {A, B, B, C} give view types {0, 1, 1, 2} and mStylesCount 3.
        for (int i = 0; i < mRowStyles.length; i++) {
            int style = mRowStyles[i];
            int t = map.get(style, -1);
            if (t < 0) {
                t = mStylesCount++;
                map.put(style, t);
            }
            mRowViewTypes[i] = t;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Empty rowstyles leave zero distinct styles, but ListView needs at least one view type,
        // so the count never drops below 1.
        return mStylesCount >= 1 ? mStylesCount : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return mRowViewTypes[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(mRowStyles[position], parent, false);
            final int[] to = mTo;
            final int count = to.length;
            // Finds each target view once per inflated row and stores the views, in the same order
            // as mTo, as the row's tag.
            final View[] holder = new View[count];
            for (int i = 0; i < count; i++) {
                holder[i] = v.findViewById(to[i]);
            }
            v.setTag(holder);
        } else {
            // A recycled view has the same view type as this row, and so the same layout, so it is
            // reused unchanged.
            v = convertView;
        }
        return super.getView(position, v, parent);
    }
}
