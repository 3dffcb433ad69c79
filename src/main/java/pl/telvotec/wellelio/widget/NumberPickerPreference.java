/*
 * Edits a numeric preference kept as a string, using a dialog with two pickers: one for the
 * thousands digit and one for the remainder in steps of 50. onCreateDialogView builds and
 * configures the pickers, and onBindDialogView splits the stored value across them. onDialogClosed
 * puts the value back together.
 */
package pl.telvotec.wellelio.widget;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.wellelio.smartbox.R;

import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    /**
     * Index 0 is the thousands digit 0–9; index 1 is a step index 0–19.
     */
    NumberPicker[] mNumberPicker;
    String mValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_numberpicker);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.dialog_numberpicker);
    }

    public void setValue(String value) {
        mValue = value;
        persistString(value);
    }

    public String getValue() {
        return this.mValue;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the fallback is mValue, which is still null on the first call unless
        // setValue ran earlier.
        setValue(restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue);
    }

    @Override
    protected View onCreateDialogView() {
        View root = super.onCreateDialogView();
        mNumberPicker = new NumberPicker[2];
        mNumberPicker[0] = root.findViewById(R.id.number_picker0);
        mNumberPicker[1] = root.findViewById(R.id.number_picker1);

        mNumberPicker[0].setMinValue(0);
        mNumberPicker[0].setMaxValue(9);

        mNumberPicker[1].setMinValue(0);
        mNumberPicker[1].setMaxValue(19);
        // Picker value i is shown as i*50 padded to three digits: "000", "050" … "950".
        String[] vals = new String[20];
        for (int i = 0; i < 20; i++) {
            vals[i] = String.format(Locale.US, "%03d", i * 50);
        }
        mNumberPicker[1].setDisplayedValues(vals);

        return root;
    }

    @Override
    protected void onBindDialogView(View view) {
        // Example: 2370 gives 2 on the first picker and 370/50 = 7 ("350") on the second. A
        // remainder below 50 is dropped and thousands above 9 wrap through % 10. A null or
        // non-numeric mValue throws NumberFormatException here.
        int value = Integer.parseInt(mValue);
        mNumberPicker[0].setValue(value / 1000 % 10);
        mNumberPicker[1].setValue((value % 1000) / 50);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // On OK this rebuilds the value from both pickers, giving a range of 0 to 9950.
        String value = "" + (mNumberPicker[0].getValue() * 1000 + mNumberPicker[1].getValue() * 50);
        // The value is persisted only when OK was pressed and the change listener accepts it.
        if (positiveResult && callChangeListener(value)) {
            setValue(value);
        }
    }

}
