/*
 * Camera screen that overlays the product image, tinted through its mask, on the live preview so
 * the user can place it, then takes the photo. onCreate reads the product and params from the
 * intent and derives the image and mask URLs. reloadIcon, run from onCreate and from every
 * onResume, masks the image with BitmapMasker and puts it in TouchView. onNextTapped copies the
 * overlay's placement, in view and picture coordinates, into mParams and starts takePicture.
 * onPictureTaken saves the JPEG to the cache and opens the brightness step.
 */
package pl.telvotec.wellelio.activity.photo;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.data.ProductVisualizationParams;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.utils.ImageUtils;
import pl.telvotec.wellelio.utils.ViewsTranslator;
import pl.telvotec.wellelio.view.CameraSurfaceView;
import pl.telvotec.wellelio.view.TouchView;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class PhotoActivity extends BarActivity implements Camera.PictureCallback {
	public static final String EXTRA_PRODUCT = "product";
	public static final String EXTRA_PARAMS = "params";

	@Inject
	Navigator mNavigator;

	@Inject
	ResourceManager mResourceManager;

	@InjectView(R.id.camera_view)
	CameraSurfaceView mCamera;

	@InjectView(R.id.touch_view)
	TouchView mTouchView;

	private ProductVisualizationParams mParams;
	private boolean mPictureInProgress;
	private String mUrl;
	private Visualization.Product mProduct;
	private String mMaskUrl;

	BitmapMasker bitmapMasker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo);
		ViewsTranslator.translateTextViews(this);

		mParams = (ProductVisualizationParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
		// The product extra must be present; without it getUrl below throws NullPointerException.
		mProduct = (Visualization.Product) getIntent().getExtras().get(EXTRA_PRODUCT);

		mUrl = mProduct.getUrl(mParams);
		// The mask URL is built from the same orientation, light direction and quality as the
		// image, with "mask" as the last parameter.
		mMaskUrl = mProduct.getUrl(new ProductVisualizationParams(mParams.orientation, mParams.lightDirection,
				mParams.quality, "mask"));
		
		bitmapMasker = new BitmapMasker(this);
		
		reloadIcon();
	}

	public void onNextTapped(View v) {
		// mPictureInProgress keeps a second tap from calling takePicture again until
		// onPictureTaken clears it.
		if(!mPictureInProgress)
		{
			// Size is the icon's intrinsic size times TouchView's scale, e.g. a 200x100 icon at
			// scale 1.5 gives w=300, h=150.
			mParams.w = mTouchView.getScaleFactor() * mTouchView.getIcon().getIntrinsicWidth();
			mParams.h = mTouchView.getScaleFactor() * mTouchView.getIcon().getIntrinsicHeight();
			mParams.scale = mTouchView.getScaleFactor();
			mParams.x = mTouchView.getPosX();
			mParams.y = mTouchView.getPosY();

            // CameraSurfaceView converts the view-space rectangle into picture coordinates; width
            // and height are taken from its edges.
            RectF pictureRect = mCamera.getPictureCoordinates(new RectF(mParams.x, mParams.y, mParams.x + mParams.w, mParams.y + mParams.h));
            mParams.pictureX = pictureRect.left;
            mParams.pictureY = pictureRect.top;
            mParams.pictureW = pictureRect.right - pictureRect.left;
            mParams.pictureH = pictureRect.bottom - pictureRect.top;

            mParams.backgroundW = mCamera.getPictureRect().width();
            mParams.backgroundH = mCamera.getPictureRect().height();

			mCamera.getCamera().takePicture(null, null, this);
			mPictureInProgress = true;
		}
	}

    public boolean isPortrait()
    {
        // Only ROTATION_0 counts as portrait; a device turned to ROTATION_180 is treated as
        // landscape.
        return ((WindowManager)getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay()
            .getRotation() == Surface.ROTATION_0;
    }

	private String savePicture(byte[] picture)
	{
		// The overlay bitmap's pixels are released before the full-size photo is decoded.
		if(isPortrait())
		{
			((BitmapDrawable)mTouchView.getIcon()).getBitmap().recycle();
			
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
			options.inJustDecodeBounds = false;
            
            // The sample size starts from ImageUtils' value for a 1920x1080 target and doubles
            // until the scaled size passes the memory check.
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, 1920, 1080);
            while(!ImageUtils.checkBitmapFitsInMemory(this, options.outWidth / options.inSampleSize, options.outHeight / options.inSampleSize, 8))
            	options.inSampleSize *= 2;
    		
            Bitmap original = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
			// The 90-degree rotation produces a new filtered bitmap, so the unrotated one can be
			// recycled right away.
			Bitmap photo = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
			original.recycle();
			ByteArrayOutputStream streamOutput = new ByteArrayOutputStream();
			// The rotated image is re-encoded at JPEG quality 95 and replaces the camera bytes, so
			// the saved file is upright.
			photo.compress(Bitmap.CompressFormat.JPEG, 95, streamOutput);
			picture = streamOutput.toByteArray();
			photo.recycle();
		}
		
		// mkdirs creates the cache subfolder on first use and leaves an existing one as it is.
		File path = new File(ResourceManager.getCacheDir(this), "vis-temporary-files");
		path.mkdirs();

		File file = new File(path, PhotoFinalActivity.createFilenameForPhoto(mProduct.getName(), new Date()));
		FileOutputStream streamOutput =  null;
		try {
			streamOutput = new FileOutputStream(file);
			streamOutput.write(picture);
		} catch (Exception e) {
			// A failed write is only logged, and the path below is still returned.
			Ln.e(e);
		} finally {
			if (streamOutput != null) {
				try {
					streamOutput.close();
				} catch (IOException e) {
					Ln.e(e);
				}
			}
		}
		return file.getAbsolutePath();
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		String filename = savePicture(data);
        // The later photo screens request the orientation the picture was taken in.
        mParams.photoOrientation = isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// The next step gets the saved file path, the updated params and an empty Bundle.
		PhotoFilterActivity.launch(mNavigator, mProduct, mParams, filename, Navigator.Action.BRIGHTNESS, new Bundle());
		mPictureInProgress = false;
	}

	public static void launch(Navigator navigator, Visualization.Product product, ProductVisualizationParams params) {
		final Bundle extras = new Bundle();
		extras.putSerializable(EXTRA_PRODUCT, product);
		extras.putSerializable(EXTRA_PARAMS, params);
		// Going through Navigator means the camera hint can show before this screen opens.
		navigator.launchPhotoAction(Navigator.Action.CAMERA, extras);
	}

	public void reloadIcon(){
		String url = mResourceManager.getBestPath(mUrl);
		String maskUrl = mResourceManager.getBestPath(mMaskUrl);

		// A null mParams.color makes BitmapMasker return the image unmasked.
		bitmapMasker.maskBitmap(url, maskUrl, mParams.color, new BitmapMasker.MaskingResult() {

			@Override
			public void onMasked(PaintedBitmapDrawable drawable) {
				// replace icon in TouchView with the masked one
				mTouchView.setIcon(drawable);
				// Each reload re-centres the icon, so a placement made before the activity was
				// paused is not kept.
				mTouchView.centerIcon();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
        // The icon is dropped while paused and rebuilt by reloadIcon in onResume, just before the
        // camera is reopened.
        mTouchView.setIcon(null);
        mCamera.closeCamera();
    }

	@Override
	public void onResume() {
		super.onResume();
		reloadIcon();
        mCamera.openCamera();
	}
}
