/*
 * Lists every group of the current visualization as a checkbox, all ticked at first, and keeps
 * mCategories equal to the names that are ticked. Next passes that list to the model selector. If
 * no visualization is loaded, it shows a toast and finishes.
 */
package pl.telvotec.wellelio.activity.photo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import java.util.ArrayList;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.utils.ViewsTranslator;

import roboguice.inject.InjectView;

public class PhotoCategoryActivity extends BarActivity {
    public static final String MODEL = "model";
    ArrayList<String> mCategories;
    @InjectView(R.id.linear_layout2)
    LinearLayout mLayout;
    @Inject
    Navigator mNavigator;
    CheckBox mCheckBox;

	@InjectView(R.id.next_btn)
	Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_category);
		
		// Set before translateTextViews runs over the activity's views.
		nextButton.setText("#{btn.select}");
        ViewsTranslator.translateTextViews(this);

        mCategories = new ArrayList<String>();
        if(getDataManager() != null && getDataManager().getVisualization() != null){
            for(Visualization.Group g : getDataManager().getVisualization().getGroups()){
                CheckBox cb = new CheckBox(getApplicationContext());
                cb.setText(g.getName());
                // setChecked runs before the listener is attached, so the name is added only once,
                // by the line below.
                cb.setChecked(true);
                mCategories.add(g.getName());
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            mCategories.add((String) compoundButton.getText());
                        } else {
                            // Removes one matching entry, so duplicate group names still leave one
                            // entry for each box that stays ticked.
                            mCategories.remove(compoundButton.getText());
                        }
                    }
                });
                mLayout.addView(cb);
            }
        }
        else{
            Toast.makeText(getApplicationContext(), "cannot fetch data", Toast.LENGTH_LONG).show();
            // finish is called after the toast, so the activity closes without showing an empty
            // list.
            finish();
        }
    }

    public void onNextTapped(View v) {
        // With every box cleared the tap does nothing.
        if(!mCategories.isEmpty()){
            PhotoSelectorActivity.launch(mNavigator, mCategories);
        }
    }

    public static void launch(Navigator navigator) {
        // Goes through Navigator, so the hint for the groups step can appear first.
        navigator.launchPhotoAction(Navigator.Action.GROUPS, new Bundle());
    }
}
