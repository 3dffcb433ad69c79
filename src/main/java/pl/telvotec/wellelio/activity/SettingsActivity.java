/*
 * Shows the settings screen from the settings XML and keeps its offline-data section in step with
 * the injected ResourceManager. The market and user entries show names read from DataManager, and
 * the update-now button starts a background update through MarketSelectorActivity.
 * reloadOfflineDataSection redraws the offline-data checkbox, retry button and progress bar. It
 * runs on create, on resume, on the download start and finish callbacks, and after each enable or
 * disable. The download listener is attached in onResume and cleared in onPause, so progress
 * reaches the bar only while the screen is in the foreground.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.commons.widget.ButtonPreference;
import pl.telvotec.wellelio.MainActivity;
import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.widget.ProgressBarPreference;

public class SettingsActivity extends BarPreferenceActivity {

    @Inject
    ResourceManager mResourceManager;

    Button mBackButton;
    Button mHomeButton;

    PreferenceCategory mOfflineDataCategory;
    CheckBoxPreference mOfflineDataCheckbox;
    ButtonPreference mRetryButton;

    ProgressBarPreference mDownloadProgressBar;

    /**
     * While registered, this receives download events from ResourceManager. Start and finish
     * re-evaluate which offline-data rows are shown, and progress values go straight to the
     * progress bar.
     */
    ResourceManager.ResourceDownloaderListener mDownloaderListener = new ResourceManager.ResourceDownloaderListener()
    {
        @Override
        public void onStart()
        {
            reloadOfflineDataSection();
        }

        @Override
        public void onProgress( float progress )
        {
            mDownloadProgressBar.setProgress(progress);
        }

        @Override
        public void onFinished()
        {
            reloadOfflineDataSection();
        }
    };

    /**
     * Retry only asks ResourceManager to start over and redraws nothing itself. The visible rows
     * change only through the listener callbacks or a later reload.
     */
    View.OnClickListener mOnRetryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mResourceManager.startOver();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        addPreferencesFromResource(R.xml.settings);

        mBackButton = (Button) findViewById(R.id.main_back_btn);
        mHomeButton = (Button) findViewById(R.id.main_home_btn);
        mBackButton.setVisibility(View.GONE);
        mHomeButton.setText(R.string.done);

        // Each key must match one declared in R.xml.settings, because findPreference returns null
        // for an unknown key and the cast results are used at once.
        PreferenceScreen marketSelectListItem = (PreferenceScreen) findPreference("settings_select_market");
        marketSelectListItem.setSummary(DataManager.getSelectedMarketName(this));

        PreferenceScreen userSelectListItem = (PreferenceScreen) findPreference("settings_select_user");
        userSelectListItem.setSummary(DataManager.getSelectedUserName(this));

        ButtonPreference searchButton = (ButtonPreference) findPreference("settings_update_now");
        searchButton.setOnClickListener(mOnUpdateNowClickListener);

        mOfflineDataCheckbox = (CheckBoxPreference) findPreference("settings_offline_data");
        mOfflineDataCheckbox.setOnPreferenceChangeListener(mOnOfflineDataChangeListener);

        // The category, retry button and progress bar are kept as fields because
        // showOfflineDataSettings adds and removes the two rows from this category at run time.
        mOfflineDataCategory = (PreferenceCategory) findPreference("settings_offline_data_category");

        mDownloadProgressBar = (ProgressBarPreference) findPreference("settings_offline_data_progress");

        mRetryButton = (ButtonPreference) findPreference("settings_offline_data_retry");
        mRetryButton.setOnClickListener(mOnRetryClickListener);


        // Sets the initial rows and checkbox state. onResume repeats this after attaching the
        // listener.
        reloadOfflineDataSection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener updates this activity's preferences, so it is detached before the screen
        // stops being in the foreground.
        mResourceManager.setDownloadListener( null );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached before the reload, so a download that starts right after the
        // reload is still reported.
        mResourceManager.setDownloadListener( mDownloaderListener );
        reloadOfflineDataSection();
    }

    /**
     * Each flag controls one row on its own: true adds that row to the offline-data category and
     * false removes it.
     */
    private void showOfflineDataSettings( boolean show_progress, boolean show_retry_button )
    {
        if ( show_retry_button ) {
                mOfflineDataCategory.addPreference(mRetryButton);
        } else {
            mOfflineDataCategory.removePreference(mRetryButton);
        }

        if ( show_progress ) {
            mOfflineDataCategory.addPreference( mDownloadProgressBar );
        } else {
            mOfflineDataCategory.removePreference(mDownloadProgressBar);
        }
    }

    private void reloadOfflineDataSection()
    {
        // A running download takes precedence over a retry. Enabled and downloading shows only the
        // progress bar, enabled and needing a retry shows only the retry button, and anything
        // else, including disabled, hides both.
        if ( mResourceManager.isEnabled() && mResourceManager.isDownloading() ) {
            showOfflineDataSettings( true, false );
        }
        else if ( mResourceManager.isEnabled() && mResourceManager.needRetry() )
        {
            showOfflineDataSettings( false, true );
        }
        else
        {
            showOfflineDataSettings( false, false );
        }

        // The checkbox always mirrors ResourceManager's enabled flag. That is how it becomes
        // checked after a confirmed dialog, since the change listener refuses the click itself
        // when enabling.
        mOfflineDataCheckbox.setChecked( mResourceManager.isEnabled() );
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }

    private View.OnClickListener mOnUpdateNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MarketSelectorActivity.updateInBackground(SettingsActivity.this, true, true);
        }
    };

    private Preference.OnPreferenceChangeListener mOnOfflineDataChangeListener = new Preference.OnPreferenceChangeListener(){
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // Returning false leaves the checkbox as it was. Only disabling returns true, which
            // lets the click apply directly.
            boolean result = false;

            // Enabling needs confirmation first. The positive button records the analytics event,
            // enables downloads and redraws the section, while cancel leaves everything unchanged.
            if ((Boolean) newValue) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage(R.string.settings_offline_data_dialog_msg)
                        .setTitle(R.string.settings_offline_data_dialog_title);

                builder.setPositiveButton(R.string.settings_offline_data_dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        WellelioApplication.getInstance().trackEvent(Const.GACategoryDownload, Const.GADownloadRO, "");
                        mResourceManager.setEnabled( true );
                        reloadOfflineDataSection();
                    }
                });
                builder.setNegativeButton(R.string.main_cancel_btn, null);

                builder.show();
            }
            else
            {
                mResourceManager.setEnabled(false);
                reloadOfflineDataSection();
                result = true;
            }

            return result;
        }
    };

    @Override
    public void onBackTapped(View v) {
        // do nothing
    }

    @Override
    public void onHomeTapped(View v) {
        MainActivity.handleOnHomeTapped(SettingsActivity.this);
    }

    /**
     * Runs the same handling as the home button, then lets the default back behaviour finish this
     * activity.
     */
    @Override
    public void onBackPressed() {
        MainActivity.handleOnHomeTapped(SettingsActivity.this);
        super.onBackPressed();
    }
}
