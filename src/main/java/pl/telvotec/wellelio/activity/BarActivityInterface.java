/*
 * Contract the shared bar handlers rely on: data access plus the home and back tap callbacks.
 */
package pl.telvotec.wellelio.activity;

import android.view.View;

import pl.telvotec.wellelio.data.DataManager;

public interface BarActivityInterface
{
    DataManager getDataManager();

    void onHomeTapped(View v);

    void onBackTapped(View v);
}
