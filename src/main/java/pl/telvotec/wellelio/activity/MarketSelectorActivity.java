/*
 * Lets the user pick one market from a downloaded list and then applies it. onCreate starts
 * MarketDownloaderTask, whose records onDataLoaded turns into one check box each; the change
 * listener unticks the other boxes and records the choice, which enables the select button.
 * Tapping that button logs an event and runs MarketSetterTask, which loads the market's data from
 * its URL, stores it in the data manager and then opens the user selector, passing the "initial"
 * flag on. A static helper refreshes the stored market in the background when its version differs
 * or a refresh is forced.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.commons.Utils;
import pl.telvotec.commons.util.ProgressAsyncTask;
import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.DataRecord;

import roboguice.util.Ln;

public class MarketSelectorActivity extends BarPreferenceActivity {

    /**
     * Preference key holding the chosen market's name; onDataLoaded and the background update
     * match records against it by name.
     */
    private static final String SELECTED_MARKET_NAME = "wellelio-selected-market";

    private static final String INITIAL = "initial";

    /**
     * Starts empty so the bounds check in the change listener rejects every index until data
     * arrives.
     */
    DataRecord[] mRecords = new DataRecord[0];

    /**
     * Read from the "initial" extra and handed unchanged to the user selector.
     */
    private boolean mInitialSelection;

    Button mBackButton, mHomeButton;

    DataRecord mSelectedRecord;

    Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        // Returning false for an untick keeps the box ticked, so the selection can only move by
        // ticking another box.
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.equals(Boolean.FALSE)) {
                return false;
            }

            // find position of selected preference
            int selectedIdx = -1;

            // Unticks every other box while finding the tapped one's index. The index is used on
            // mRecords, which relies on onDataLoaded adding the boxes in record order.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference p = getPreferenceScreen().getPreference(i);
                if (p.equals(preference)) {
                    selectedIdx = i;
                } else {
                    ((CheckBoxPreference) p).setChecked(false);
                }
            }

            if (selectedIdx >= 0 && selectedIdx < mRecords.length)
                onMarketChange(mRecords[selectedIdx]);

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        addPreferencesFromResource(R.xml.market);
        mInitialSelection = getIntent().getBooleanExtra(INITIAL, false);

        mBackButton = (Button) findViewById(R.id.main_back_btn);
        mHomeButton = (Button) findViewById(R.id.main_home_btn);
        mBackButton.setVisibility(View.GONE);
        mHomeButton.setText(R.string.select);
        // Select starts disabled until onMarketChange enables it; the back button is hidden and
        // onBackTapped does nothing, so the bar offers no way back.
        mHomeButton.setEnabled(false);

        // update market data
        new MarketDownloaderTask(this).execute();
    }

    protected void onDataLoaded(DataRecord[] records) {
        mRecords = records;

        // The stored market is matched by name, not id, and starts ticked and selected. With
        // nothing stored, no box starts ticked.
        String selectedName = PreferenceManager.getDefaultSharedPreferences(
                this).getString(SELECTED_MARKET_NAME, null);
        for (DataRecord td : records) {
            CheckBoxPreference p = new CheckBoxPreference(this);
            p.setTitle(td.getName());
            p.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            if (td.getName().equals(selectedName)) {
                p.setChecked(true);
                // Marks the stored market as chosen without applying it; its data is loaded only
                // when select is tapped.
                onMarketChange(td);
            }
            getPreferenceScreen().addPreference(p);
        }
    }

    /**
     * Only remembers the choice and enables the select button; no data is loaded here.
     */
    protected void onMarketChange(DataRecord market) {
        mSelectedRecord = market;
        mHomeButton.setEnabled(true);
    }

    public class MarketDownloaderTask extends ProgressAsyncTask<DataRecord[]> {

        @Inject
        DataManager mDataManager;

        protected MarketDownloaderTask(Context context) {
            super(context, -1, R.string.loading, true, true, true);
        }

        @Override
        public DataRecord[] call() throws Exception {
            return mDataManager.loadMarketData();
        }

        @Override
        protected void onSuccess(DataRecord[] records) throws Exception {
            checkCancelled();
            onDataLoaded(records);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // A failed list download shows a toast and closes the screen, since there is nothing
            // to choose from.
            onDataLoadError(e);
        }
    }

    public class MarketSetterTask extends ProgressAsyncTask<DataManager.WellelioData> {

        @Inject
        DataManager mDataManager;

        DataRecord mMarket;

        protected MarketSetterTask(Context context, DataRecord market) {
            super(context, -1, R.string.loading, true, true, true);
            mMarket = market;
        }

        @Override
        public DataManager.WellelioData call() throws Exception {
            return mDataManager.loadMarket(mMarket.getDataUrl());
        }

        @Override
        protected void onSuccess(DataManager.WellelioData data) throws Exception {
            checkCancelled();
            // The loaded data is stored only on success, before the selection is saved and the
            // user screen opens.
            mDataManager.setMarket(data);
            onMarketSetSuccess(mMarket);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            onMarketSetFailure(e);
        }
    }

    protected void processMarketSelection(DataRecord market) {
        new MarketSetterTask(this, market).execute();
    }

    /**
     * Saves the market as selected, reticks the boxes by title to match it, then opens the user
     * selector.
     */
    protected void onMarketSetSuccess(DataRecord market) {

        DataManager.setSelectedMarket(this, market);

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p.getTitle().equals(market.getName())) {
                ((CheckBoxPreference) p).setChecked(true);
            } else {
                ((CheckBoxPreference) p).setChecked(false);
            }
        }

        redirectToUserSelection();
    }

    private void redirectToUserSelection() {
        Intent i = new Intent(this, UserSelectorActivity.class);
        i.putExtra(INITIAL, mInitialSelection);
        startActivity(i);
    }

    protected void onMarketSetFailure(Exception e) {
        Ln.e(e, "Unable to set market");

        // An interrupted load is only logged, while other failures also show a toast; the screen
        // stays open either way so another market can be tried.
        if (!(e instanceof InterruptedException)) {
            Utils.toastOnUiThread(this, R.string.error_market_set);
        }
    }

    protected void onDataLoadError(Exception e) {
        Utils.toastOnUiThread(this, R.string.error_market_load);
        finish();
    }

    public static void launch(Activity activity, boolean initial) {
        Intent i = new Intent(activity, MarketSelectorActivity.class);
        i.putExtra(INITIAL, initial);
        activity.startActivity(i);
    }

    @Override
    public void onHomeTapped(View v) {
        // Nothing happens until a market has been chosen.
        if (mSelectedRecord != null) {
            WellelioApplication.getInstance().trackEvent(Const.GACategoryMarket,
                    mSelectedRecord.getName(), mSelectedRecord.getId());
            processMarketSelection(mSelectedRecord);
        }
    }

    @Override
    public void onBackTapped(View v) {
    }

    private static class UpdateAsyncTask extends ProgressAsyncTask<Void> {

        @Inject
        DataManager mDataManager;

        /**
         * When set, the stored market is reloaded even if its version is unchanged.
         */
        boolean mForce;

        protected UpdateAsyncTask(Context context, boolean force,
                                  boolean showProgress) {
            super(context, -1, R.string.loading, true, showProgress, true);
            mForce = force;
        }

        @Override
        public Void call() throws Exception {
            Ln.v("Updating market data in bg");

            DataRecord[] records = mDataManager.loadMarketData();
            // The fallback is a non-null name so equals can be called on it; when no record's name
            // matches, nothing is loaded.
            String selectedName = PreferenceManager.getDefaultSharedPreferences(
                    getContext()).getString(SELECTED_MARKET_NAME, "nemo");

            for (DataRecord td : records) {
                if (selectedName.equals(td.getName())) {

                    // get old version
                    int version = mDataManager.getVersion();
                    // Compares the stored data version with the record's: a stored 3 against a
                    // record's 4 reloads, while 4 against 4 reloads only when forced.
                    if (version != td.getVersion() || mForce) {
                        DataManager.WellelioData data = mDataManager.loadMarket(td
                                .getDataUrl());
                        mDataManager.setMarket(data);
                    }

                    // Only the first record with the stored name is considered.
                    break;
                }
            }

            return null;
        }
    }

    /**
     * showProgress is passed to the progress task base, so the same refresh can run with or
     * without a visible progress indicator.
     */
    public static void updateInBackground(Context context, boolean force,
                                          boolean showProgress) {
        new UpdateAsyncTask(context, force, showProgress).execute();
    }
}
