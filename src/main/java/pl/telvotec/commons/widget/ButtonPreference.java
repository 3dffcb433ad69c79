/*
 * Preference whose row is a plain Button: onCreateView makes the button, and onBindView sets the
 * button's text to the title and attaches the stored click listener.
 */
package pl.telvotec.commons.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Preference row shown as a button with the preference's title.
 */
public class ButtonPreference extends Preference {

    private View.OnClickListener mOnClickListener;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        // notifyChanged makes the list rebind the row, so a listener set after the row is shown
        // still reaches the button.
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return new Button(getContext());
    }

    @Override
    protected void onBindView(View view) {
        ((Button) view).setText(getTitle());
        view.setOnClickListener(mOnClickListener);
    }
}
