/*
 * Shows a grid of one parent resource's image and video subresources. Only those tagged with the
 * user type id saved in the default shared preferences are shown, optionally narrowed to one media
 * kind by the FILTER argument. onViewCreated builds mResources once, and the anonymous BaseAdapter
 * and the click listener both index into that array by grid position, so its order is the display
 * order. Thumbnails load through the universal image loader with this fragment as listener, which
 * reacts only to failures, with a toast.
 */
package pl.telvotec.wellelio.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.List;

import pl.telvotec.commons.Utils;
import pl.telvotec.wellelio.data.Resource;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.fragment.ResourcesListAdapter;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class GridGalleryFragment extends RoboFragment implements ImageLoadingListener {
    /**
     * Preference key of the selected user type id that each subresource's usertypes are compared
     * against.
     */
    private static final String SELECTED_USER_ID = "wellelio-selected-id";
    /**
     * Argument key for the parent Resource whose subresources fill the grid.
     */
    public static String RESOURCE = "resource";
    /**
     * Argument key for an optional GalleryFilter; without it, both images and videos are shown.
     */
    public static String FILTER = "filter";

    public enum GalleryFilter {
        IMAGES, VIDEOS
    };

    @InjectView(R.id.gridview)
    private GridView mGridView;

    private Resource mResource;

    @Inject ResourceManager mResourceManager;

    private Resource[] mResources;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gridview, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mResource = (Resource) getArguments().getSerializable(RESOURCE);
        GalleryFilter filter = (GalleryFilter) getArguments().getSerializable(FILTER);

        // If no id is saved, id is null, and equals(null) is false, so no subresource matches and
        // the grid is empty.
        String id = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SELECTED_USER_ID, null);

        List<Resource> resources = new ArrayList<Resource>();

        for (Resource res : mResource.getSubresources()) {
            if (res.getUsertypes() != null) {
                for (Resource.ResourceUsertype resourceUsertype : res.getUsertypes()) {
                    if (resourceUsertype.getText().equals(id)) {
                        // The IMAGE type is checked first, so isVideo is consulted only for other
                        // types. Resources that are neither are skipped even when the user type
                        // matches.
                        if (res.getType() == Resource.ResourceType.IMAGE && (filter == null || filter == GalleryFilter.IMAGES)) {
                            resources.add(res);
                        } else if (res.isVideo() && (filter == null || filter == GalleryFilter.VIDEOS)) {
                            resources.add(res);
                        }
                    }
                }
            }
        }

        // Snapshot read by the adapter and the click listener; it is rebuilt only when the view is
        // created again.
        mResources = resources.toArray(new Resource[] {});

        Ln.v("Resources: " + mResources.length);

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
            Resource resource = mResources[position];

            // Opening is delegated with both the tapped resource and its parent.
            ResourcesListAdapter.handleOnResourceClick(getActivity(), resource, mResource, mResourceManager);
        }

    };

    ListAdapter mAdapter = new BaseAdapter() {

        // The grid may pass in a recycled convertView, and it is rebound every time. For that
        // reason bindView sets the title visibility and the image in both branches, so nothing
        // from a previous cell is left behind.
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_image, parent, false);
            }

            bindView(position, convertView);

            return convertView;
        }

        private void bindView(int position, View convertView) {
            TextView videoTitle = (TextView) convertView.findViewById(R.id.videotitle);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

            Resource resource = mResources[position];

            if (resource.isVideo()) {
                videoTitle.setVisibility(View.VISIBLE);
                videoTitle.setText(resource.getName());
            } else {
                videoTitle.setVisibility(View.GONE);
            }

            // A null thumbnail URL clears the drawable; otherwise the path from getBestPath is
            // loaded, with this fragment told about failures.
            if (resource.getThumbUrl() != null) {
                ImageLoader.getInstance().displayImage(
                        mResourceManager.getBestPath(resource.getThumbUrl()), imageView,
                        GridGalleryFragment.this);
            } else {
                imageView.setImageDrawable(null);
            }
        }

        // Positions double as ids, since the array has no other stable key.
        @Override public long getItemId(int position) {
            return position;
        }

        @Override public Object getItem(int position) {
            return mResources[position];
        }

        @Override public int getCount() {
            return mResources.length;
        }
    };

    /**
     * Shows a toast on the UI thread for each thumbnail that fails to load; the other callbacks do
     * nothing.
     */
    @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Utils.toastOnUiThread(getActivity(), R.string.error_image_fault);
    }

    @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override public void onLoadingStarted(String imageUri, View view) {
    }

    @Override public void onLoadingCancelled(String imageUri, View view) {
    }

}
