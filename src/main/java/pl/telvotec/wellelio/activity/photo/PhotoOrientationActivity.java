/*
 * Offers product orientations to choose from over a live camera preview, each shown as the product
 * image painted with the chosen color through its mask. loadProducts walks the view tree: each
 * tagged ImageView's tag names an orientation and is used to build its image and mask URLs, and
 * other children are searched as groups. A click selects one view and stores its tag in
 * mOrientation; Next builds params with that orientation and the color and opens the light step.
 * The loaded flag stops onResume from loading the previews again until Next clears it.
 */
package pl.telvotec.wellelio.activity.photo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.data.ProductVisualizationParams;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.utils.ViewsTranslator;
import pl.telvotec.wellelio.view.CameraSurfaceView;

import roboguice.inject.InjectView;

public class PhotoOrientationActivity extends BarActivity {

    /**
     * Reading it with a default of -1 means no color: masking then gets null, and params.color
     * stays unset.
     */
    private static final String EXTRA_COLOR_INDEX = "colorIndex";

    public static final String EXTRA_PRODUCT = "product";

    @InjectView(R.id.camera_view)
    CameraSurfaceView mCamera;
    @InjectView(R.id.views_parent)
    ViewGroup viewsParent;

    @Inject
    ResourceManager mResourceManager;
    @Inject
    Navigator mNavigator;

    private int mColorIndex;

    /**
     * Its default is never used by Next, because the button is enabled only by orientationClicked.
     */
    String mOrientation = "front";
    private Visualization.Product mProduct;

    @InjectView(R.id.next_btn)
    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_feature);
        ViewsTranslator.translateTextViews(this);
        nextButton.setEnabled(false);
        Bundle extras = getIntent().getExtras();
        mProduct = (Visualization.Product) extras.get(EXTRA_PRODUCT);
        mColorIndex = extras.getInt(EXTRA_COLOR_INDEX, -1);
        bitmapMasker = new BitmapMasker(this);
        loadProducts(viewsParent);
    }

    BitmapMasker bitmapMasker;

    private void loadProducts(ViewGroup viewParent) {
        for (int i = 0; i < viewParent.getChildCount(); i++) {
            final View view = viewParent.getChildAt(i);
            // Any child that is not a tagged ImageView is cast to ViewGroup and searched, so the
            // layout may hold only tagged ImageViews and view groups.
            if (view instanceof ImageView && view.getTag() != null) {
                String orientation = (String) view.getTag();
                String imageUrl = mProduct.getUrl(new ProductVisualizationParams(orientation, null, null, "image"));
                imageUrl = mResourceManager.getBestPath(imageUrl);
                String maskUrl = mProduct.getUrl(new ProductVisualizationParams(orientation, null, null, "mask"));
                maskUrl = mResourceManager.getBestPath(maskUrl);
                // Masking is asynchronous; the callback puts the painted drawable on the view
                // captured for this iteration.
                bitmapMasker.maskBitmap(imageUrl, maskUrl, mColorIndex >= 0 ? mProduct.getColors().get(mColorIndex) : null, new BitmapMasker.MaskingResult() {
                    @Override
                    public void onMasked(PaintedBitmapDrawable paintedBitmapDrawable) {
                        ((ImageView)view).setImageDrawable(paintedBitmapDrawable);
                    }
                });
            } else {
                loadProducts((ViewGroup) view);
            }

        }
        // Set once the masking calls are started, not when they finish.
        loaded = true;
    }

    public void orientationClicked(View v) {
        unclickAll(viewsParent);
        v.setSelected(true);
        mOrientation = (String)v.getTag();
        nextButton.setEnabled(true);
    }

    /**
     * Clears the selection on every ImageView at any depth; as in loadProducts, other children
     * must be view groups.
     */
    private void unclickAll(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ImageView) {
                view.setSelected(false);
            } else {
                unclickAll((ViewGroup) view);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mCamera.closeCamera();
    }

    private boolean loaded;

    @Override
    public void onResume() {
        super.onResume();
        // Only true after Next has cleared loaded; coming back to this screen then repaints the
        // previews.
        if (!loaded) {
            loadProducts(viewsParent);
        }
        mCamera.openCamera();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static void launch(Navigator navigator, Visualization.Product product, int colorIndex) {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_PRODUCT, product);
        extras.putInt(EXTRA_COLOR_INDEX, colorIndex);
        navigator.launchPhotoAction(Navigator.Action.ORIENTATION, extras);
    }

    public void onNextTapped(View v) {
        loaded = false;
        // Light direction and quality are left null, and the light step fills in the direction;
        // colorIndex is copied even when it is -1.
        ProductVisualizationParams productVisualizationParams = new ProductVisualizationParams(mOrientation, null, null, "image");
        productVisualizationParams.colorIndex = mColorIndex;
        if (mColorIndex >= 0) {
            productVisualizationParams.color = mProduct.getColors().get(mColorIndex);
        }
        PhotoLightActivity.launch(mNavigator, mProduct, productVisualizationParams);
    }
}
