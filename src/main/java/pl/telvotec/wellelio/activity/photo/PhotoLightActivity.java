/*
 * Lets the user pick a light direction over a live camera preview, then passes the product and
 * updated params on to the photo step. The three image views work as exclusive choices: the
 * clicked view's tag string becomes mParams.lightDirection and enables Next. The camera opens on
 * resume and closes on pause.
 */
package pl.telvotec.wellelio.activity.photo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.data.ProductVisualizationParams;
import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.utils.ViewsTranslator;
import pl.telvotec.wellelio.view.CameraSurfaceView;

import roboguice.inject.InjectView;

public class PhotoLightActivity extends BarActivity {

    public static final String EXTRA_PRODUCT = "product";
    public static final String EXTRA_PARAMS = "params";

    @InjectView(R.id.camera_view)
    CameraSurfaceView mCamera;

    @InjectView(R.id.image_view_top)
    ImageView imageViewTop;
    @InjectView(R.id.image_view_left)
    ImageView imageViewLeft;
    @InjectView(R.id.image_view_right)
    ImageView imageViewRight;

    /**
     * Holds left, top and right in that order; it is used only to clear the selection.
     */
    ImageView[] imageViews;

    @InjectView(R.id.next_btn)
    Button nextButton;

    @Inject
    Navigator mNavigator;

    private Visualization.Product mProduct;
    private ProductVisualizationParams mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_light);
        ViewsTranslator.translateTextViews(this);
        imageViews = new ImageView[]{
                imageViewLeft,
                imageViewTop,
                imageViewRight
        };
        // Stays disabled until lightClicked runs, so Next always has a direction to pass on.
        nextButton.setEnabled(false);

        Bundle extras = getIntent().getExtras();
        mProduct = (Visualization.Product) extras.get(EXTRA_PRODUCT);
        mParams = (ProductVisualizationParams) extras.getSerializable(EXTRA_PARAMS);

    }

    public void lightClicked(View v) {
        for(ImageView view : imageViews)
            view.setSelected(false);

        v.setSelected(true);
        // The clicked view's tag has to be a String, or this cast throws.
        mParams.lightDirection = (String)v.getTag();

        nextButton.setEnabled(true);
    }

    public void onNextTapped(View v) {
        // mParams carries the direction from the last click, along with whatever the orientation
        // step set.
        PhotoActivity.launch(mNavigator, mProduct, mParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        mCamera.closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCamera.openCamera();
    }

    /**
     * Packs the product and params under this class's keys and asks the navigator for the LIGHT
     * action.
     */
    public static void launch(Navigator navigator, Visualization.Product product, ProductVisualizationParams params) {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_PRODUCT, product);
        extras.putSerializable(EXTRA_PARAMS, params);
        navigator.launchPhotoAction(Navigator.Action.LIGHT, extras);
    }

}
