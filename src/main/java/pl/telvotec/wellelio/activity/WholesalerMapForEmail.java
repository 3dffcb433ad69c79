/*
 * Lets the user pick wholesalers and offices on a map by e-mail address and returns the picked
 * addresses to the caller. Every wholesaler with a non-null "e-mail" detail gets a marker, and
 * tapping one opens a balloon with a checkbox. onBalloonLayout wires that checkbox to the shared
 * mEmails set and swaps the item's marker between the default and the green one. launch starts the
 * screen for a result, and onNextTapped returns the set as the "email" extra once it holds at
 * least one address.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import pl.telvotec.commons.map.BalloonItemizedOverlay;
import pl.telvotec.commons.map.RegularItemizedOverlay;
import pl.telvotec.wellelio.MainActivity;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.Wholesaler;
import pl.telvotec.wellelio.utils.ViewsTranslator;

import roboguice.RoboGuice;

public class WholesalerMapForEmail extends MapActivity implements BarActivityInterface, BalloonItemizedOverlay.OnBalloonLayoutListener {

    private BalloonItemizedOverlay mBalloonOverlay;
    /**
     * Picked addresses; as a set it stores an address shared by two wholesalers only once, and the
     * order handed back is not defined.
     */
    private HashSet<String> mEmails;

    @SuppressWarnings("UnusedDeclaration")
    @Inject
    private DataManager mDataManager;
    private Drawable mMarker;
    private Drawable mCheckedMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wholesaler_map_simple);

        mEmails = new HashSet<String>();

        RoboGuice.injectMembers(getApplicationContext(), this);
        BarActivity.handleOnSetContentView(this);

        // Needs both the layout set above and the injected data manager, which is why it comes
        // after both.
        ViewsTranslator.translateTextViews((ViewGroup) findViewById(android.R.id.content), mDataManager);

        MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        mMarker = getResources().getDrawable(R.drawable.default_marker);
        mCheckedMarker = getResources().getDrawable(R.drawable.green_marker);
        // Anchors the green marker's bottom centre at the map point: a 20 by 34 icon gets bounds
        // -10, -34, 10, 0.
        mCheckedMarker.setBounds(-mCheckedMarker.getIntrinsicWidth() / 2, -mCheckedMarker.getIntrinsicHeight(), mCheckedMarker.getIntrinsicWidth() / 2, 0);

        mBalloonOverlay = new BalloonItemizedOverlay(mapView, R.layout.balloon_with_checkbox, -1, R.id.balloon_title,
                R.id.balloon_subtitle);
        // Each balloon layout is reported to onBalloonLayout, which attaches the checkbox logic
        // for the item shown.
        mBalloonOverlay.setOnBalloonLayoutListener(this);

        RegularItemizedOverlay wholesalersOverlay = new RegularItemizedOverlay(mMarker);
        wholesalersOverlay.setOnItemTappedListener(mBalloonOverlay);

        RegularItemizedOverlay officeOverlay = new RegularItemizedOverlay(mMarker);
        officeOverlay.setOnItemTappedListener(mBalloonOverlay);

        List<Wholesaler> wholesalers = mDataManager.getWholesalers();

        boolean hasOffices = false;
        boolean hasWholesalers = false;

        Collection<OverlayItem> officeOverlayItems = new LinkedList<OverlayItem>();
        Collection<OverlayItem> wholesalerOverlayItems = new LinkedList<OverlayItem>();
        // There is no user-type filter here: any wholesaler with a non-null "e-mail" detail is
        // placed, once per such detail.
        for (Wholesaler wholesaler : wholesalers)
            for(Wholesaler.WholesalerDetail w: wholesaler.getDetails())
                if ("e-mail".equals(w.getName()) && w.getText()!=null) {
                    if (wholesaler.isOffice()) {
                        hasOffices = true;
                        officeOverlayItems.add(wholesaler.getOverlayItem());
                    } else {
                        hasWholesalers = true;
                        wholesalerOverlayItems.add(wholesaler.getOverlayItem());
                    }
                }

        officeOverlay.addOverlayItems(officeOverlayItems);
        wholesalersOverlay.addOverlayItems(wholesalerOverlayItems);

        if (hasWholesalers)
            mapView.getOverlays().add(wholesalersOverlay);
        if (hasOffices)
            mapView.getOverlays().add(officeOverlay);
        mapView.getOverlays().add(mBalloonOverlay);
    }

    @Override
    protected boolean isRouteDisplayed() {

        return false;
    }

    public static void launch(Activity activity) {

        Intent intent = new Intent(activity, WholesalerMapForEmail.class);
        // Request code 1. The caller gets RESULT_OK with the "email" extra only through
        // onNextTapped; leaving by back gives Android's default cancelled result.
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Returns the text of the first "e-mail" detail that has one, or null; the literal-first equals
     * tolerates details without a name.
     */
    public static String getWholesalerEmail(Wholesaler wholesaler) {
        for(Wholesaler.WholesalerDetail w: wholesaler.getDetails())
            if ("e-mail".equals(w.getName()) && w.getText() != null)
                return w.getText();
        return null;
    }

    @Override
    public void onBalloonLayout(final View view, final OverlayItem item) {

        Wholesaler wholesaler = ((Wholesaler.WholesalerOverlayItem) item).getWholesaler();
        final String email = getWholesalerEmail(wholesaler);
        final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
        // The listener is replaced before setChecked below, so a state change triggered there
        // reaches this item and its e-mail; adding or removing the same address again leaves the
        // set as it was.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mEmails.add(email);
                    item.setMarker(mCheckedMarker);
                } else {
                    mEmails.remove(email);
                    item.setMarker(mMarker);
                }
            }
        });
        // Restores the tick for an address picked earlier; when this changes the checkbox state,
        // the listener also sets the matching marker.
        checkBox.setChecked(mEmails.contains(email));
        // Tapping the title toggles the checkbox and so runs the same listener.
        view.findViewById(R.id.balloon_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });
    }

    public void onWholesalerSalesBtnTapped(View view) {

        Wholesaler salesOffice = mDataManager.getSalesOffice();
        if (salesOffice != null)
            WholesalerDetailsActivity.launch(this, salesOffice);
    }

    public void onWholesalerListBtnTapped(View view) {

        WholesalerIndexActivity.launch(this);
    }

    @Override
    public void onHomeTapped(View view) {

        MainActivity.handleOnHomeTapped(this);
    }

    @Override
    public void onBackTapped(View view) {

        MainActivity.handleOnBackTapped(this);
    }

    public void onNextTapped(View view) {

        // With nothing picked the tap does nothing and the screen stays open.
        if (mEmails.size()!=0) {
            Intent result = new Intent();
            // Sent as a String[] under the key "email".
            result.putExtra("email", mEmails.toArray(new String[mEmails.size()]));
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public DataManager getDataManager() {
        return mDataManager;
    }

    @Override
    protected void onStart() {
        super.onStart();
        BarActivity.handleOnStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BarActivity.handleOnStop(this);
    }
}
