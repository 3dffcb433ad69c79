/*
 * Shows the opening photo screen, with a checkbox that starts from the navigator's show-hints
 * setting. The next button stores the checkbox state back on the navigator and then opens the
 * category screen.
 */
package pl.telvotec.wellelio.activity.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.utils.ViewsTranslator;

import roboguice.inject.InjectView;

public class PhotoTitleScreenActivity extends BarActivity
{
    @InjectView(R.id.show_hints)
    CheckBox showHints;
    @Inject
    Navigator mNavigator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_title_screen);
        ViewsTranslator.translateTextViews(this);
        // Mirrors the stored setting, so the checkbox shows the last choice made.
        showHints.setChecked(mNavigator.getShowHints());
    }

    public static void launch(Activity activity)
    {
        Intent intent = new Intent(activity, PhotoTitleScreenActivity.class);
        activity.startActivity(intent);
    }

    public void onNextTapped(View v)
    {
        // Saved before moving on so the following screens can read the current choice.
        mNavigator.setShowHints(showHints.isChecked());
        PhotoCategoryActivity.launch(mNavigator);
    }
}
