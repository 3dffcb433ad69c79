/*
 * Shows one gallery image in a fragment. The Resource stored in the arguments under "resource"
 * supplies a URL, ResourceManager turns it into a path, and the shared Universal Image Loader
 * instance loads that path into the injected ImageView, with this fragment as the loading
 * listener. When a load completes, the fragment records the bitmap and URI if the bitmap is
 * non-null, then forwards the completion to mCallback if one is set.
 */
package pl.telvotec.wellelio.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.data.Resource;
import pl.telvotec.wellelio.data.ResourceManager;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ImageGallerySlideFragment extends RoboFragment implements ImageLoadingListener {

    /**
     * Optional listener that is told of each completed load after this fragment has recorded the
     * result. While it is null, forwarding is skipped.
     */
    ImageLoadingListener mCallback;
    @Inject
    ResourceManager mResourceManager;
    @InjectView(R.id.image)
    ImageView mImageView;
    private Bitmap mLoadedBitmap;
    private String mLoadedUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.image_gallery_slide, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mLoadedBitmap != null && mLoadedUrl != null) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call must come first: RoboFragment fills the @InjectView field mImageView
        // there, so the field is still null before it.
        super.onViewCreated(view, savedInstanceState);

        // Precondition: the arguments bundle must hold a serialized Resource under "resource". A
        // missing bundle or key makes the next lines throw.
        Resource imageResource = (Resource) getArguments().getSerializable("resource");

        mResourceManager.getPathForContentProvider(imageResource.getUrl());

        // Passing this fragment as the listener routes the callbacks below to this load, so
        // onLoadingComplete receives the bitmap.
        ImageLoader.getInstance().displayImage(mResourceManager.getBestPath(imageResource.getUrl()), mImageView, this);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A null bitmap keeps the previously recorded image and URI, but mCallback is still
        // notified.
        if (loadedImage != null) {
            mLoadedUrl = imageUri;
            mLoadedBitmap = loadedImage;
        }
        if (mCallback != null)
            mCallback.onLoadingComplete(imageUri, view, loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
