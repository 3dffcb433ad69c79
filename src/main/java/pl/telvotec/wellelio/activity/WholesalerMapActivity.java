/*
 * Shows the wholesalers and offices for the stored user type as markers on a map. onCreate injects
 * the data manager, sorts matching wholesalers into an office overlay and a wholesaler overlay,
 * and routes marker taps to a shared balloon overlay. Tapping a balloon opens that wholesaler's
 * details. Bar buttons reach the sales office, the wholesaler list, search, home and back, and
 * onStart and onStop forward to BarActivity's handlers.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import pl.telvotec.commons.map.BalloonItemizedOverlay;
import pl.telvotec.commons.map.RegularItemizedOverlay;
import pl.telvotec.wellelio.MainActivity;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.Wholesaler;

import roboguice.RoboGuice;

public class WholesalerMapActivity extends MapActivity implements BalloonItemizedOverlay.OnBalloonTapListener, BarActivityInterface {

    private BalloonItemizedOverlay mBalloonOverlay;

    @SuppressWarnings("UnusedDeclaration")
    @Inject
    private DataManager mDataManager;

    /**
     * Same key as in WholesalerIndexActivity, so both screens filter by the same stored user type.
     */
    private static final String SELECTED_USER_ID = "wellelio-selected-id";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wholesaler_map);

        // mDataManager stays null until this injection, so it has to run before the loading below
        // and before getDataManager is used.
        RoboGuice.injectMembers(getApplicationContext(), this);
        BarActivity.handleOnSetContentView(this);

        MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        Drawable wholesalersMarker = getResources().getDrawable(R.drawable.default_marker);

        // Offices and wholesalers get the same marker drawable; they differ only by the overlay
        // they are put in.
        Drawable officeMarker = getResources().getDrawable(R.drawable.default_marker);

        mBalloonOverlay = new BalloonItemizedOverlay(mapView, R.layout.balloon, -1, R.id.balloon_title,
                R.id.balloon_subtitle);
        // Balloon taps come back to onBalloonTapped.
        mBalloonOverlay.setOnBalloonTapListener(this);

        RegularItemizedOverlay wholesalersOverlay = new RegularItemizedOverlay(wholesalersMarker);
        // Tapping a marker in either overlay hands its item to the balloon overlay, which opens
        // the balloon for it.
        wholesalersOverlay.setOnItemTappedListener(mBalloonOverlay);

        RegularItemizedOverlay officeOverlay = new RegularItemizedOverlay(officeMarker);
        officeOverlay.setOnItemTappedListener(mBalloonOverlay);

        boolean hasOffices = false;
        boolean hasWholesalers = false;

        List<Wholesaler> wholesalers = mDataManager.getWholesalers();
        Collection<OverlayItem> officeOverlayItems = new LinkedList<OverlayItem>();
        Collection<OverlayItem> wholesalerOverlayItems = new LinkedList<OverlayItem>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key value gives null, which matches no user type, so both overlays stay empty
        // and only the balloon overlay is added.
        String selectedId = sharedPreferences.getString(SELECTED_USER_ID, null);
        for (Wholesaler wholesaler : wholesalers) {
            if (wholesaler.getUsertypes() == null)
                continue;
            // The wholesaler's item is added once for each of its user types whose text equals the
            // stored key.
            for(Wholesaler.WholesalerUsertype usertype: wholesaler.getUsertypes())
                if (usertype.getText().equals(selectedId)) {
                    if (wholesaler.isOffice()) {
                        hasOffices = true;
                        officeOverlayItems.add(wholesaler.getOverlayItem());
                    } else {
                        hasWholesalers = true;
                        wholesalerOverlayItems.add(wholesaler.getOverlayItem());
                    }
                }
        }

        officeOverlay.addOverlayItems(officeOverlayItems);
        wholesalersOverlay.addOverlayItems(wholesalerOverlayItems);

        // The search field works as a button here, opening the list search screen for wholesalers
        // instead of taking input.
        View v = findViewById(R.id.search_text);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListSearchActivity.launch(WholesalerMapActivity.this, ListSearchActivity.ListSearchActivityType.TYPE_WHOLESALERS);
            }
        });

        // Empty overlays are left out, and the balloon overlay is added last so it is drawn above
        // the markers.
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

        Intent intent = new Intent(activity, WholesalerMapActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onBalloonTapped(OverlayItem item) {

        // The cast holds because every item placed on this map came from
        // Wholesaler.getOverlayItem.
        Wholesaler wholesaler = ((Wholesaler.WholesalerOverlayItem) item).getWholesaler();
        WholesalerDetailsActivity.launch(this, wholesaler);
    }

    public void onWholesalerSalesBtnTapped(View view) {

        // When the data manager has no sales office the tap does nothing.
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
