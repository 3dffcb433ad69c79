/*
 * Heating product search form built from preference widgets: temperatures, power, heating margins,
 * a three-level category/model/type chooser, and height and length ranges. The chooser levels come
 * from the subtype path of the launching model. Choosing a level refills the next one and, when
 * the subtype has defaults, rebuilds the size ranges. Numeric lists are generated from start, end
 * and step and are seeded from saved preferences when those lie within range. The search button
 * gathers all values into DataManager.SearchData and opens the results screen.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.telvotec.commons.widget.ButtonPreference;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.Subtype;
import pl.telvotec.wellelio.widget.NumberPickerPreference;

public class CalculatorActivity extends BarPreferenceActivity
{
    /**
     * Intent extra key carrying the id of the subtype to preselect; without it the path is looked
     * up for "root".
     */
    public static final String MODEL = "model";
    /**
     * Entry value of the leading "any" choice in each chooser list; buildSearchData treats it as
     * no selection.
     */
    private static final String ANY = "any";

    /**
     * Power bounds in watts, used to validate the saved picker value.
     */
    private static final int MIN_POWER = 50;
    private static final int MAX_POWER = 9950;

    /**
     * Inclusive ranges for the temperature lists in °C and for the margin lists in %, one entry
     * per unit step; for example, flow temperature yields 126 entries from 25 to 150.
     */
    private static final int MIN_FLOW_TEMP = 25;
    private static final int MAX_FLOW_TEMP = 150;

    private static final int MIN_RETURN_TEMP = 25;
    private static final int MAX_RETURN_TEMP = 150;

    private static final int MIN_ROOM_TEMP = -35;
    private static final int MAX_ROOM_TEMP = 35;

    private static final int MIN_UNDERHEATING = 0;
    private static final int MAX_UNDERHEATING = 5;

    private static final int MIN_OVERHEATING = 0;
    private static final int MAX_OVERHEATING= 25;

    protected Subtype mCategory = null;
    protected Subtype mModel = null;
    protected Subtype mType = null;

    /**
     * On Honeycomb and later, ListPreference runs its summary through String.format, so a bare
     * percent sign is doubled to stay literal; other units pass through unchanged.
     */
    protected String format(String unit)
    {
        if(("%".equals(unit)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
        {
            return "%%";
        }
        return unit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        // Preferences must be inflated before any prepare call, since each call looks its widget
        // up by key.
        addPreferencesFromResource(R.xml.calculator);

        // The temperature listeners accept every value, so a change only updates the summary and
        // is saved.
        prepareNumberPreference("calc_temp_flow", 75, MIN_FLOW_TEMP, MAX_FLOW_TEMP, 1, "°C", new Preference.OnPreferenceChangeListener()
        {

            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                return true;
            }
        });
        prepareNumberPreference("calc_temp_return", 65, MIN_RETURN_TEMP, MAX_RETURN_TEMP, 1, "°C", new Preference.OnPreferenceChangeListener()
        {

            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                return true;
            }
        });
        
        prepareNumberPreference("calc_temp_room", 20, MIN_ROOM_TEMP, MAX_ROOM_TEMP, 1, "°C", new Preference.OnPreferenceChangeListener()
        {

            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                return true;
            }
        });
        // Power uses a number picker rather than a list and defaults to 1000 W when no saved value
        // lies in 50..9950.
        preparePickerPreference("calc_power", 1000, MIN_POWER, MAX_POWER, 50, "W", null);
        

        prepareNumberPreference("calc_underheating", 5, MIN_UNDERHEATING, MAX_UNDERHEATING, 1, "%", null);
        prepareNumberPreference("calc_overheating", 20, MIN_OVERHEATING, MAX_OVERHEATING, 1, "%", null);

        // The search button is a custom preference whose click handler builds the search and opens
        // the results screen.
        ButtonPreference searchButton = (ButtonPreference) findPreference("calc_search_btn");
        searchButton.setOnClickListener(mOnSearchClickListener);

        String type = "root";

        if (getIntent().hasExtra(MODEL))
        {
            type = getIntent().getStringExtra(MODEL);
        }

        // Level i of the chooser lists the children of path[i] and preselects path[i+1], or "any"
        // past the end of the path. For a path of three subtypes, category and model are
        // preselected and the type list shows the third subtype's children with "any" chosen.
        List<Subtype> path = getDataManager().subtypePath(type);

        prepareSubtypePreference("calc_category", path.get(0), path.size() > 1 ? path.get(1).getId() : null);

        // Levels with no parent in the path are emptied and disabled.
        if (path.size() > 1)
        {
            prepareSubtypePreference("calc_model", path.get(1), path.size() > 2 ? path.get(2).getId() : null);
        }
        else
        {
            disablePreference("calc_model");
        }

        if (path.size() > 2)
        {
            prepareSubtypePreference("calc_type", path.get(2), path.size() > 3 ? path.get(3).getId() : null);
        }
        else
        {
            disablePreference("calc_type");
        }

        // Picking a category refills the model list, empties the type list and applies the
        // category's size defaults; picking "any" disables both lower levels.
        prepareSubtypeHandler("calc_category", new Preference.OnPreferenceChangeListener()
        {

            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if (newValue.equals(ANY))
                {
                    disablePreference("calc_model");
                    disablePreference("calc_type");
                }
                else
                {
                    Subtype subtype = getDataManager().getSubtype((String) newValue);
                    prepareSubtypePreference("calc_model", subtype, null);
                    disablePreference("calc_type");
                    selectSubtype(subtype);
                }

                return true;
            }
        });

        // A model choice refills only the type list; the category stays as chosen.
        prepareSubtypeHandler("calc_model", new Preference.OnPreferenceChangeListener()
        {

            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if (newValue.equals(ANY))
                {
                    disablePreference("calc_type");
                }
                else
                {
                    Subtype subtype = getDataManager().getSubtype((String) newValue);
                    prepareSubtypePreference("calc_type", subtype, null);
                    selectSubtype(subtype);
                }

                return true;
            }
        });

        prepareSubtypeHandler("calc_type", new Preference.OnPreferenceChangeListener()
        {

            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if (!newValue.equals(ANY))
                {
                    Subtype subtype = getDataManager().getSubtype((String) newValue);
                    selectSubtype(subtype);
                }

                return true;
            }
        });

        // Size ranges come from the deepest subtype on the path that has defaults. For example,
        // for a path of root, category and model where only the category has defaults, the
        // category's bounds are used.
        for (int i = path.size() - 1; i >= 0; i--)
        {
            Subtype subtype = path.get(i);

            if (subtype.hasDefaults())
            {
                selectSubtype(subtype);
                break;
            }
        }
    }

    /**
     * Created as a field, so it exists before onCreate attaches it to the search button.
     */
    private View.OnClickListener mOnSearchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            DataManager.SearchData data = buildSearchData();
            CalculatorResultsActivity.launch(CalculatorActivity.this, data);
        }
    };

    /**
     * Wraps the given listener so the list's summary first shows the label of the chosen value. A
     * null listener accepts the change.
     */
    protected void prepareSubtypeHandler(String key, final Preference.OnPreferenceChangeListener onPreferenceChangeListener)
    {
        ListPreference lp = findListPreference(key);

        if (lp != null)
        {
            lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    ListPreference listPreference = (ListPreference) preference;
                    // The position of the new value among the entry values picks the matching
                    // human-readable entry.
                    int idx = Arrays.asList(listPreference.getEntryValues()).indexOf(newValue);
                    CharSequence stringValue = listPreference.getEntries()[idx];
                    preference.setSummary(stringValue);
                    // The delegate's result decides whether the new value is stored.
                    return onPreferenceChangeListener != null ? onPreferenceChangeListener.onPreferenceChange(preference, newValue) : true;
                }
            });
        }
    }

    /**
     * Fills the list with "any" plus the subtype's children, selects value (or "any" when null),
     * and re-enables the item after an earlier disablePreference.
     */
    protected void prepareSubtypePreference(String key, Subtype subtype, String value)
    {
        ListPreference lp = findListPreference(key);

        if (lp != null)
        {
            populateSubtypePreference(lp, subtype);
            lp.setValue(value == null ? ANY : value);
            lp.setSummary(lp.getEntry());
            lp.setEnabled(true);
        }
    }

    /**
     * Truncates toward zero before storing; for example, 72.9 with unit mm becomes value "72" and
     * summary "72 mm".
     */
    protected void setValue(String key, double v, String unit)
    {
        ListPreference lp = findListPreference(key);
        String value = "" + (int) v;

        if (lp != null)
        {
            lp.setValue(value);
            lp.setSummary(value + " " + format(unit));
        }
    }

    /**
     * Rebuilds the four size lists in 50 mm steps between the subtype's bounds. The minimum lists
     * default to the lower bound and the maximum lists to the upper bound, but a saved value
     * inside the bounds wins. Subtypes without defaults leave the lists as they were.
     */
    protected void selectSubtype(Subtype subtype)
    {
        if (subtype.hasDefaults())
        {
            prepareNumberPreference("calc_height_min", (int) subtype.getMinHeight(), (int) subtype.getMinHeight(), (int) subtype.getMaxHeight(), 50, "mm", new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Raising the minimum above the current maximum drags the maximum up to match;
                    // for example, setting min to 800 while max is 600 makes max 800.
                    updateIfLess(newValue, "calc_height_max", "mm");
                    return true;
                }
            });
            prepareNumberPreference("calc_height_max", (int) subtype.getMaxHeight(), (int) subtype.getMinHeight(), (int) subtype.getMaxHeight(), 50, "mm", new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Lowering the maximum below the current minimum pulls the minimum down to
                    // match.
                    updateIfGreater(newValue, "calc_height_min", "mm");
                    return true;
                }
            });
            prepareNumberPreference("calc_length_min", (int) subtype.getMinLength(), (int) subtype.getMinLength(), (int) subtype.getMaxLength(), 50, "mm", new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    updateIfLess(newValue, "calc_length_max", "mm");
                    return true;
                }
            });
            prepareNumberPreference("calc_length_max", (int) subtype.getMaxLength(), (int) subtype.getMinLength(), (int) subtype.getMaxLength(), 50, "mm", new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    updateIfGreater(newValue, "calc_length_min", "mm");
                    return true;
                }
            });
        }
    }

    /**
     * The leading "any" entry has value ANY; the remaining entries show each child subtype by
     * name, with its id as the value.
     */
    protected void populateSubtypePreference(ListPreference listPreference, Subtype subtype)
    {
        ArrayList<String> entries = new ArrayList<String>();
        ArrayList<String> entryValues = new ArrayList<String>();

        entries.add(getString(R.string.calc_model_any));
        entryValues.add(ANY);

        for (Subtype next : subtype.getSubtypes())
        {
            entries.add(next.getName());
            entryValues.add(next.getId());
        }

        listPreference.setEntries(entries.toArray(new String[0]));
        listPreference.setEntryValues(entryValues.toArray(new String[0]));
    }

    /**
     * Clears the value and summary and greys the item out; the key must name a ListPreference,
     * since the value is reset through that type.
     */
    protected void disablePreference(String key)
    {
        Preference p = findPreference(key);

        ((ListPreference) p).setValue(null);
        p.setSummary("");
        p.setEnabled(false);
    }

    /**
     * Compares as doubles. ListPreference.setValue does not fire the target's change listener, so
     * the adjustment does not cascade back.
     */
    protected void updateIfLess(Object value, String toKey, String unit)
    {
        ListPreference to = findListPreference(toKey);

        double fromValue = Double.parseDouble(value.toString());
        double toValue = Double.parseDouble(to.getValue());

        if (toValue < fromValue)
        {
            // Stored as an integer string so it matches the entry values and parses as int later
            to.setValue("" + (int) fromValue);
            to.setSummary((int) fromValue + " " + format(unit));
        }
    }

    protected void updateIfGreater(Object value, String toKey, String unit)
    {
        ListPreference to = findListPreference(toKey);

        // Parsed as ints, so both the new value and the stored target must be whole-number
        // strings, which populateListPreference produces.
        int fromValue = Integer.parseInt(value.toString());
        int toValue = Integer.parseInt(to.getValue());

        if (toValue > fromValue)
        {
            to.setValue("" + fromValue);
            to.setSummary(fromValue + " " + format(unit));
        }
    }

    /**
     * Seeds a number picker with the saved value for key, or with def when nothing is saved or the
     * value lies outside start..end; for example, a saved "12000" for power falls back to "1000".
     */
    protected void preparePickerPreference(String key, int def, int start, int end, int step, String unit, final Preference.OnPreferenceChangeListener onPreferenceChangeListener)
    {
        NumberPickerPreference lp = findPickerPreference(key);

        if (lp != null)
        {
            String value = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);

            if (value == null || Integer.parseInt(value) < start || Integer.parseInt(value) > end)
            {
                value = "" + def;
            }

            lp.setValue(value);
            lp.setSummary(value + " " + format(unit));
            lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Keeps the summary in sync before delegating; a null delegate accepts the
                    // change.
                    preference.setSummary(newValue + " " + format(unit));
                    return onPreferenceChangeListener != null ? onPreferenceChangeListener.onPreferenceChange(preference, newValue) : true;
                }
            });
        }
    }

    /**
     * Uses the same seeding rule as the picker, but the list's entries are generated first so a
     * seeded value on the step grid has a matching entry.
     */
    protected void prepareNumberPreference(String key, int def, int start, int end, int step, String unit, final Preference.OnPreferenceChangeListener onPreferenceChangeListener)
    {
        ListPreference lp = findListPreference(key);

        if (lp != null)
        {
            populateListPreference(lp, start, end, step, unit);
            String value = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);

            if (value == null || Integer.parseInt(value) < start || Integer.parseInt(value) > end)
            {
                value = "" + def;
            }

            lp.setValue(value);
            lp.setSummary(value + " " + format(unit));
            lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    preference.setSummary(newValue + " " + format(unit));
                    return onPreferenceChangeListener != null ? onPreferenceChangeListener.onPreferenceChange(preference, newValue) : true;
                }
            });
        }
    }

    /**
     * Collects every field as a number except the type. The type comes from the most specific
     * level that is neither null nor "any": type, then model, then category, and finally "root".
     * For example, a chosen category with model "any" and type disabled gives the category id.
     */
    private DataManager.SearchData buildSearchData()
    {
        DataManager.SearchData data = new DataManager.SearchData();

        data.minHeight = getDoubleValue("calc_height_min");
        data.maxHeight = getDoubleValue("calc_height_max");
        data.minLength = getDoubleValue("calc_length_min");
        data.maxLength = getDoubleValue("calc_length_max");
        data.flowTemp = getDoubleValue("calc_temp_flow");
        data.returnTemp = getDoubleValue("calc_temp_return");
        data.roomTemp = getDoubleValue("calc_temp_room");
        // Power comes from the picker, the only field that is not a list.
        data.power = getValueFromPicker("calc_power");
        data.overheating = getDoubleValue("calc_overheating");
        data.underheating = getDoubleValue("calc_underheating");

        data.type = getStringValue("calc_type");

        if (data.type == null || data.type.equals(ANY))
        {
            data.type = getStringValue("calc_model");
        }

        if (data.type == null || data.type.equals(ANY))
        {
            data.type = getStringValue("calc_category");
        }

        if (data.type == null || data.type.equals(ANY))
        {
            data.type = "root";
        }

        return data;
    }

    /**
     * A missing key yields null, which the prepare methods check for.
     */
    protected ListPreference findListPreference(String key)
    {
        return (ListPreference) findPreference(key);
    }

    protected NumberPickerPreference findPickerPreference(String key)
    {
        return (NumberPickerPreference) findPreference(key);
    }

    /**
     * Builds inclusive entries labelled with the unit and bare integer values; for example, 0..5
     * with step 1 in % gives "0 %" to "5 %" with values "0" to "5".
     */
    protected void populateListPreference(ListPreference listPreference, int start, int end, int step, String unit)
    {
        ArrayList<String> entries = new ArrayList<String>();
        ArrayList<String> entryValues = new ArrayList<String>();

        for (int i = start; i <= end; i += step)
        {
            entries.add(i + " " + unit);
            entryValues.add("" + i);
        }

        listPreference.setEntries(entries.toArray(new String[0]));
        listPreference.setEntryValues(entryValues.toArray(new String[0]));
    }

    private double getValueFromPicker(String key)
    {
        NumberPickerPreference pref = findPickerPreference(key);
        return Double.parseDouble(pref.getValue());
    }

    /**
     * Lists store their values as strings, so each one is parsed to double for SearchData.
     */
    private double getDoubleValue(String key)
    {
        ListPreference pref = findListPreference(key);
        return Double.parseDouble(pref.getValue());
    }

    private String getStringValue(String key)
    {
        ListPreference pref = findListPreference(key);
        return pref.getValue();
    }

    /**
     * A null model leaves the extra out, so the form starts from "root".
     */
    public static void launch(Activity activity, String model)
    {
        Intent intent = new Intent(activity, CalculatorActivity.class);

        if (model != null)
        {
            intent.putExtra(CalculatorActivity.MODEL, model);
        }

        activity.startActivity(intent);
    }
}
