/*
 * Lists the users from the data manager as one checkbox each and lets at most one be checked, like
 * radio buttons. A user name saved in the default shared preferences pre-checks the matching row.
 * Checking a row stores that user in mSelectedRecord and enables the select button. Pressing the
 * button sends an analytics event, stores the user's name and id, and sets the initial URL through
 * DataManager. It then either restarts MainActivity in a fresh task or returns to
 * SettingsActivity, depending on the INITIAL extra that launch sets.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.List;

import pl.telvotec.wellelio.MainActivity;
import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.User;

public class UserSelectorActivity extends BarPreferenceActivity {

    private static final String INITIAL = "initial";
    private static final String SELECTED_USER_NAME = "wellelio-selected-user";

    private Button mBackButton;
    private Button mHomeButton;
    private User mSelectedRecord;
    private List<User> mUsers = new ArrayList<User>();

    boolean mInitialSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        addPreferencesFromResource(R.xml.users);

        // True only when the launcher asked for the first-time flow; a missing extra defaults to
        // false.
        mInitialSelection = getIntent().getBooleanExtra(INITIAL, false);

        mBackButton = (Button) findViewById(R.id.main_back_btn);
        mHomeButton = (Button) findViewById(R.id.main_home_btn);
        mBackButton.setVisibility(View.GONE);
        mHomeButton.setText(R.string.select);
        // Stays disabled until a row is checked, so onHomeTapped always has a user to act on once
        // it can be pressed.
        mHomeButton.setEnabled(false);

        onDataLoaded(getDataManager().getUsers());
    }

    private void onDataLoaded(List<User> users) {
        // Kept so a preference index can be mapped back to a User. The checkboxes are added in the
        // same order as this list.
        mUsers = users;

        // is something selected?
        String name = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_USER_NAME, null);

        for (User record : users) {
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
            checkBoxPreference.setTitle(record.getName());
            checkBoxPreference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            // Rows are matched by name. Every row with the saved name starts checked, and with no
            // saved name nothing is checked.
            if (record.getName().equals(name)) {
                checkBoxPreference.setChecked(true);
            }

            getPreferenceScreen().addPreference(checkBoxPreference);
        }
    }

    private final Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean result = true;
            // Checking a row unchecks every other row and records the tapped row's index. For
            // example, with three users, tapping the second unchecks rows 0 and 2 and selects
            // mUsers.get(1). Trying to uncheck a row returns false, so a checked row stays
            // checked.
            if (!newValue.equals(Boolean.FALSE)) {
                int selectedIdx = -1;
                for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                    Preference p = getPreferenceScreen().getPreference(i);
                    if (p.equals(preference)) {
                        selectedIdx = i;
                    } else {
                        ((CheckBoxPreference) p).setChecked(false);
                    }
                }
                // The bounds check skips any screen index that has no matching entry in mUsers.
                if (selectedIdx >= 0 && selectedIdx < mUsers.size()) {
                    onUserChange(mUsers.get(selectedIdx));
                }
            } else {
                result = false;
            }
            return result;
        }
    };

    private void onUserChange(User record) {
        mSelectedRecord = record;
        mHomeButton.setEnabled(true);
    }

    private void processUserSelection(User record) {
        onUserSetSuccess(record);
    }

    /**
     * Name and id go out in two separate commits, and both reset MainActivity.WAS_ALREADY_LAUNCHED to false.
     */
    private void onUserSetSuccess(User record) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(SELECTED_USER_NAME, record.getName()).putBoolean(MainActivity.WAS_ALREADY_LAUNCHED,false).commit();
        editor.putString(Const.SELECTED_USER_ID, record.getId()).putBoolean(MainActivity.WAS_ALREADY_LAUNCHED,false).commit();


        DataManager.setInitialUrlForUser(this, record);

        // Re-syncs the checkboxes to the stored user, again matching by title, so the screen shows
        // what was just saved.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p.getTitle().equals(record.getName())) {
                ((CheckBoxPreference) p).setChecked(true);
            } else {
                ((CheckBoxPreference) p).setChecked(false);
            }
        }

        if(mInitialSelection) {
            Intent intent = new Intent(this, MainActivity.class);
            // Starting MainActivity in a new task with the old task cleared leaves it as the only
            // screen, so back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SettingsActivity.class);
            // CLEAR_TOP brings back an existing SettingsActivity in this task and closes the
            // screens above it, this selector included.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    public static void launch(Activity activity, boolean initialSelection ) {
        Intent intent = new Intent(activity, UserSelectorActivity.class);
        intent.putExtra(INITIAL, initialSelection);
        activity.startActivity(intent);
    }

    @Override
    public void onHomeTapped(View v) {
        // Nothing happens until a row is checked in this session. A user that was pre-checked from
        // preferences does not set mSelectedRecord.
        if (mSelectedRecord != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored market name, or null if none was saved, becomes the event's third field
            // next to the user id.
            String marketName = prefs.getString(Const.SELECTED_MARKET_NAME, null);

            WellelioApplication.getInstance().trackEvent(Const.GACategoryUser, mSelectedRecord.getId(), marketName);
            processUserSelection(mSelectedRecord);
        }
    }

    @Override
    public void onBackTapped(View v) {
        // do nothing
    }
}
