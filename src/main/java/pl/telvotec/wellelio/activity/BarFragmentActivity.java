/*
 * Fragment-capable bar activity that reuses BarActivity's static helpers for the logo and for home
 * and back taps, supplying its injected DataManager through getDataManager.
 */
package pl.telvotec.wellelio.activity;

import android.view.View;

import com.google.inject.Inject;

import pl.telvotec.wellelio.data.DataManager;

import roboguice.activity.RoboFragmentActivity;

public class BarFragmentActivity extends RoboFragmentActivity implements BarActivityInterface
{
    /**
     * Injected by RoboGuice; the shared logo handler reads it through getDataManager.
     */
    @Inject
    private DataManager mDataManager;

    @Override
    public DataManager getDataManager()
    {
        return mDataManager;
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        BarActivity.handleOnSetContentView(this);
    }

    public void onHomeTapped(View v)
    {
        BarActivity.handleOnHomeTapped(this);
    }

    public void onBackTapped(View v)
    {
        BarActivity.handleOnBackTapped(this);
    }
}
