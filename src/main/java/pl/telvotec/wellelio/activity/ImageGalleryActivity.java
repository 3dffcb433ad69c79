/*
 * Full-screen swipe pager over the image subresources of a parent resource, opening on the image
 * the caller chose. onCreate keeps only the IMAGE-type subresources in mResources and finds the
 * start page by matching URLs. The FragmentStatePagerAdapter then builds one
 * ImageGallerySlideFragment per page from that array.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.List;

import pl.telvotec.commons.Utils;
import pl.telvotec.wellelio.data.Resource;
import pl.telvotec.wellelio.fragment.ImageGallerySlideFragment;

import roboguice.util.Ln;

public class ImageGalleryActivity extends BarFragmentActivity implements ImageLoadingListener {
    private static String RESOURCE = "resource";
    private static String PARENT = "parent";

    private Resource[] mResources;

    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;

    public static void launch(Activity activity, Resource resource, Resource parent) {
        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        intent.putExtra(RESOURCE, resource);
        // Without a parent, the resource itself acts as the parent, so its own subresources form
        // the gallery.
        intent.putExtra(PARENT, parent != null ? parent : resource);
        activity.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery);

        Resource parent = (Resource) getIntent().getSerializableExtra(PARENT);
        Resource child = (Resource) getIntent().getSerializableExtra(RESOURCE);

        List<Resource> resources = new ArrayList<Resource>();

        // startItem is an index into the filtered list: i counts only images. A match on the third
        // image gives 2 no matter how many non-image entries come before it. With no match the
        // pager opens on page 0, and with several matches the last one wins.
        int startItem = 0;
        int i = 0;
        for (Resource res : parent.getSubresources()) {
            if (res.getType() == Resource.ResourceType.IMAGE) {
                resources.add(res);
                Ln.v("res "+res+", child "+child+", url1 "+res.getUrl()+", childurl "+child.getUrl());
                if (res.getUrl().equals(child.getUrl())) {
                    startItem = i;
                }
                i++;
            }
        }

        mResources = resources.toArray(new Resource[] {});

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new GallerySlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Called after setAdapter, so the page count is known when the start page is applied.
        mPager.setCurrentItem(startItem);
    }

    private class GallerySlidePagerAdapter extends FragmentStatePagerAdapter {

        public GallerySlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page gets a new fragment whose only input is the resource in its argument bundle.
         * FragmentStatePagerAdapter can destroy and recreate it from that bundle.
         */
        @Override public Fragment getItem(int position) {

            Resource imageResource = mResources[position];

            Bundle bundle = new Bundle();
            bundle.putSerializable("resource", imageResource);

            Fragment fragment = new ImageGallerySlideFragment();
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override public int getCount() {
            return mResources.length;
        }
    }

    /**
     * Only failed loads react, with a toast; the other callbacks do nothing.
     */
    @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Utils.toastOnUiThread(this, R.string.error_image_fault);
    }

    @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override public void onLoadingStarted(String imageUri, View view) {
    }

    @Override public void onLoadingCancelled(String imageUri, View view) {
    }

}
