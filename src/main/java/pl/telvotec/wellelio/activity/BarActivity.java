/*
 * Base bar activity, plus static handlers that the list, fragment and preference variants reuse so
 * the logo and the home and back taps behave the same in each. Setting the content view fills the
 * main_logo image from the injected DataManager. Home and back taps navigate, and onStart and
 * onStop open and close a Flurry analytics session for this activity.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.MainActivity;
import pl.telvotec.wellelio.data.DataManager;

import roboguice.activity.RoboFragmentActivity;

public class BarActivity extends RoboFragmentActivity implements BarActivityInterface
{
    /**
     * Filled by RoboGuice injection and handed out through getDataManager, which is how the static
     * logo handler reaches it.
     */
    @Inject
    private DataManager mDataManager;

    @Override
    public DataManager getDataManager()
    {
        return mDataManager;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        handleOnStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        handleOnStop(this);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        handleOnSetContentView(this);
    }

    public void onHomeTapped(View v)
    {
        handleOnHomeTapped(this);
    }

    public void onBackTapped(View v)
    {
        handleOnBackTapped(this);
    }

    public static void handleOnStart(Activity activity)
    {
        FlurryAgent.onStartSession(activity, activity.getString(R.string.flurry_api_key));
    }

    public static void handleOnStop(Activity activity)
    {
        FlurryAgent.onEndSession(activity);
    }

    public static void handleOnHomeTapped(Activity activity)
    {
        Intent intent = new Intent(activity, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP closes the activities above it rather
        // than stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void handleOnBackTapped(Activity activity)
    {
        activity.finish();
    }

    public static void handleOnSetContentView(Activity activity)
    {
        ImageView logo = (ImageView) activity.findViewById(R.id.main_logo);
        // Layouts without a main_logo view are skipped; otherwise the activity must implement
        // BarActivityInterface or the cast below fails.
        if(logo != null)
        {
            logo.setImageResource(((BarActivityInterface)activity).getDataManager().getLogoDrawable());
        }
    }
}
