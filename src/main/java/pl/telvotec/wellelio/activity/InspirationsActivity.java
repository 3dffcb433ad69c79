/*
 * Three-tab screen that hosts GridGalleryFragment for one resource: all media, images only and
 * videos only. Every tab gets the same RESOURCE argument. The image and video tabs add a FILTER,
 * while the first tab leaves it out, so that fragment shows both kinds.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TabHost;

import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.data.Resource;

import roboguice.inject.InjectView;

public class InspirationsActivity extends BarFragmentActivity {

    private static String RESOURCE = "resource";

    @InjectView(android.R.id.tabhost)
    FragmentTabHost mTabHost;

    public static void launch(Activity activity, Resource resource) {
        Intent intent = new Intent(activity, InspirationsActivity.class);
        intent.putExtra(RESOURCE, resource);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inspirations);

        Resource resource = (Resource) getIntent().getSerializableExtra(RESOURCE);
        
        // setup has to come before addTab; realtabcontent is the container that shows the active
        // tab's fragment.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        Bundle creationArgs = new Bundle();
        creationArgs.putSerializable(GridGalleryFragment.RESOURCE, resource);
        mTabHost.addTab(tabSpec("all", R.string.tab_all, R.drawable.ic_all),
                GridGalleryFragment.class, creationArgs);

        // A copy of creationArgs, so putting FILTER into it leaves the "all" tab's bundle
        // unfiltered.
        Bundle imagesArgs = new Bundle(creationArgs);
        imagesArgs.putSerializable(GridGalleryFragment.FILTER, GridGalleryFragment.GalleryFilter.IMAGES);
        mTabHost.addTab(tabSpec("imgs", R.string.tab_imgs, R.drawable.ic_imgs),
                GridGalleryFragment.class, imagesArgs);

        Bundle videosArgs = new Bundle(creationArgs);
        videosArgs.putSerializable(GridGalleryFragment.FILTER, GridGalleryFragment.GalleryFilter.VIDEOS);
        mTabHost.addTab(tabSpec("video", R.string.tab_video, R.drawable.ic_video),
                GridGalleryFragment.class, videosArgs);

    }

    /**
     * Builds a tab whose indicator is a Button inflated from tabs_bg, with the title as its text
     * and the icon in the top compound-drawable slot, above the text. It is inflated with a null
     * root, so no parent layout params are applied from that layout.
     */
    private TabHost.TabSpec tabSpec(String tag, int title, int resId) {
        TabHost.TabSpec tab = mTabHost.newTabSpec(tag);
        Button button = (Button) LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
        button.setText(title);
        button.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);

        tab.setIndicator(button);
        return tab;
    }
}
