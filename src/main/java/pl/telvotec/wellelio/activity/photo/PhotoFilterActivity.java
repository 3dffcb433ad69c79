/*
 * Shows the user's photo with a colour-masked product image laid over it and lets a seek bar
 * adjust that overlay's brightness and then its white balance. onStart masks the product bitmap
 * asynchronously and places it from mParams. It then builds either a GPU filter chain (gamma, plus
 * white balance on the second step) or, on older platforms, a colour-matrix fallback. Seek-bar
 * progress becomes mValue centred on zero, and each listener maps it to a gamma or temperature
 * value and re-renders. onNextTapped stores the value in the filter bundle and launches the next
 * step, while processBitmap rebuilds the same adjustments from such a bundle for any bitmap.
 */
package pl.telvotec.wellelio.activity.photo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.activity.photo.Navigator.Action;
import pl.telvotec.wellelio.data.ProductVisualizationParams;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.utils.GPUImageUtils;
import pl.telvotec.wellelio.utils.ImageUtils;
import pl.telvotec.wellelio.utils.ViewsTranslator;
import pl.telvotec.wellelio.view.TouchView;

import roboguice.inject.InjectView;

public class PhotoFilterActivity extends BarActivity {

	public static final String EXTRA_PRODUCT = "product";
	public static final String EXTRA_PARAMS = "params";
	public static final String EXTRA_PHOTO_FILENAME = "photo";
	public static final String EXTRA_PHOTO_FILTER = "filter";
	public static final String EXTRA_PHOTO_FILTER_VALUES = "values";
	/**
	 * Keys inside the filter-values bundle; each holds the seek bar's progress minus 50 as a
	 * float.
	 */
	public static final String PARAM_BRIGHTNESS = "brightness";
	public static final String PARAM_WHITEBALANCE = "whitebalance";

	// for resource paths
	@Inject
	ResourceManager mResourceManager;

	// for navigation
	@Inject
	Navigator mNavigator;

	// GUI
	@InjectView(R.id.photo)
	ImageView mPhoto;
	@InjectView(R.id.heater)
	TouchView mHeater;
	@InjectView(R.id.seek_bar)
	SeekBar mSeekBar;
	@InjectView(R.id.filter_name)
	TextView mFilterName;

	// params data
	private Visualization.Product mProduct;
	private ProductVisualizationParams mParams;
	private String mFilename;
	private String mUrl;
	private String mMaskUrl;

	// GUI data
	private int mValue;
	/**
	 * Allows only one GPU filtering pass at a time; a seek-bar change arriving while a pass runs
	 * starts no new pass.
	 */
	private AtomicBoolean mIsProcessing = new AtomicBoolean(false);
	private Action mFilter;
	private Bundle mFilterParams;
	/**
	 * Masked, unfiltered product render; on the GL path it is the input to every filtering pass.
	 */
	private Bitmap mHeaterBitmap;
	/**
	 * Latest GPU output shown on mHeater; recycled when a newer result replaces it and in onStop.
	 */
	private Bitmap mProcessedHeaterBitmap;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.photo_filter);

        ViewsTranslator.translateTextViews(this);

        // The overlay is not interactive on this screen; its position and scale come only from
        // mParams.
        mHeater.setEnabled(false);

        mParams = (ProductVisualizationParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
        mProduct = (Visualization.Product) getIntent().getExtras().get(EXTRA_PRODUCT);
        mFilename = getIntent().getExtras().getString(EXTRA_PHOTO_FILENAME);
        mUrl = mResourceManager.getBestPath(mProduct.getUrl(mParams));
        // The mask is looked up with the same orientation, light direction and quality as the
        // product image, with "mask" as the last argument.
        mMaskUrl = mResourceManager.getBestPath(mProduct.getUrl(new ProductVisualizationParams(mParams.orientation, mParams.lightDirection, mParams.quality, "mask")));

        // The extra holds the lower-cased Action name written by launch.
        mFilter = mNavigator.getActionForName(getIntent().getStringExtra(EXTRA_PHOTO_FILTER));
        // Must be non-null: onNextTapped writes the chosen value into this bundle and passes it
        // on.
        mFilterParams = getIntent().getBundleExtra(EXTRA_PHOTO_FILTER_VALUES);

        String title;
        // The title is a translation key; any filter other than the two named gets an empty key.
        switch (mFilter) {
        	case BRIGHTNESS:
        		title = "vis.brightness.title";
        		break;
        	case WHITEBALANCE:
        		title = "vis.whitebalance.title";
        		break;
        	default:
        		title = "";
        }

        mFilterName.setText(getDataManager().getTranslation(title));

	}

    @Override
    protected void onStop() {
    	super.onStop();
    	// The view is switched to a transparent resource before recycling so it never draws a
    	// recycled bitmap; the cast expects a BitmapDrawable.
    	BitmapDrawable photo = (BitmapDrawable) mPhoto.getDrawable();
    	if (photo != null) {
    		mPhoto.setImageResource(android.R.color.transparent);
    		photo.getBitmap().recycle();
    	}

    	// The icon is cleared before the processed bitmap it may reference is recycled.
    	mHeater.setIcon(null);

    	if (mProcessedHeaterBitmap != null) {
    		mProcessedHeaterBitmap.recycle();
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();
        // onStart is called explicitly so masking and photo loading rerun on every resume,
        // replacing bitmaps that onStop recycled; on a fresh start this means it runs twice.
        onStart();
		setRequestedOrientation(mParams.photoOrientation);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mHeater.setIcon(null);
        // Masking runs asynchronously; the callback replaces the heater bitmap and chooses which
        // seek-bar listener is active.
        new BitmapMasker(this).maskBitmap(mUrl, mMaskUrl, mParams.color, new BitmapMasker.MaskingResult() {
            @Override
            public void onMasked(PaintedBitmapDrawable drawable) {
            	// The previous render is freed first, since repeated onStart calls would otherwise
            	// leave old bitmaps behind.
            	if (mHeaterBitmap != null && !mHeaterBitmap.isRecycled()) {
            		mHeaterBitmap.recycle();
            	}

            	mHeaterBitmap = drawable.render();

            	mHeater.setPosX(mParams.x);
                mHeater.setPosY(mParams.y);
                mHeater.setScaleFactor(mParams.scale);
                mHeater.postInvalidate();

                // On the GL path gamma is always in the chain. On the white-balance step, gamma is
                // fixed at the saved brightness, e.g. 20 gives linearToGamma(20) = 0.484, and the
                // bar drives the temperature instead.
                if (useGLFilters()) {

                	List<GPUImageFilter> filtersList = new ArrayList<GPUImageFilter>();

                	// A gamma of 1.0 equals linearToGamma(0), i.e. the bar's centre.
                	mGammaFilter = new GPUImageGammaFilter(1.0f);
                	filtersList.add(mGammaFilter);
                	mSeekBar.setOnSeekBarChangeListener(mGammaListener);

                    if (mFilter == Action.WHITEBALANCE) {
                    	mWhitebalanceFilter = new GPUImageWhiteBalanceFilter();
                        mGammaFilter.setGamma(linearToGamma(mFilterParams.getFloat(PARAM_BRIGHTNESS)));
                    	filtersList.add(mWhitebalanceFilter);
                        mSeekBar.setOnSeekBarChangeListener(mWhitebalanceListener);
                    }

                    mFilters = new GPUImageFilterGroup(filtersList);

                    processGLBitmap();
                } else {
                	// Fallback: the unfiltered render is shown and mBrightnessListener tints it
                	// with a colour matrix.
                	mHeater.setIcon(new BitmapDrawable(getResources(), mHeaterBitmap));
                	mSeekBar.setOnSeekBarChangeListener(mBrightnessListener);
                }
            }
        });

        // The background photo is decoded at the size stored in mParams.
        Bitmap photo = ImageUtils.loadBitmap(mFilename, (int) mParams.backgroundW, (int) mParams.backgroundH);
        mPhoto.setImageBitmap(photo);

    }

    /**
     * GPU filtering needs API level 11 (Honeycomb) or later; below that only brightness is
     * offered.
     */
    public static boolean useGLFilters() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * mValue holds its initial 0 until the bar reports a change. The masked bitmap is recycled
     * before leaving because onStart re-masks on return.
     */
    public void onNextTapped(View v) {
    	switch (mFilter) {
	    	case BRIGHTNESS:
                mFilterParams.putFloat(PARAM_BRIGHTNESS, mValue);
                if (useGLFilters()) {
                	mHeaterBitmap.recycle();
                	// On the GL path, brightness leads to a second filter screen for white
                	// balance, carrying the bundle with the brightness value.
                	launch(mNavigator, mProduct, mParams, mFilename, Action.WHITEBALANCE, mFilterParams);
                } else {
                	mHeaterBitmap.recycle();
                	PhotoFinalActivity.launch(mNavigator, mProduct, mParams, mFilename, mFilterParams);
                }
	    		break;
	    	case WHITEBALANCE:
                mFilterParams.putFloat(PARAM_WHITEBALANCE, mValue);
	    		mHeaterBitmap.recycle();
	            PhotoFinalActivity.launch(mNavigator, mProduct, mParams, mFilename, mFilterParams);
	    		break;
	    	default:
	    		mHeaterBitmap.recycle();
	            PhotoFinalActivity.launch(mNavigator, mProduct, mParams, mFilename, mFilterParams);
    	}
    }


    // GPUImage
    private GPUImageFilter mFilters;
    private GPUImageWhiteBalanceFilter mWhitebalanceFilter;
    private GPUImageGammaFilter mGammaFilter;

    /**
     * A pass runs only when none is in progress and a live heater bitmap exists. The filters are
     * read when the pass runs, so it uses their latest settings.
     */
    private void processGLBitmap() {
    	if (!mIsProcessing.getAndSet(true) && mHeaterBitmap != null && !mHeaterBitmap.isRecycled()) {
    		GPUImageUtils.getFilteredBitmap(mFilters, mHeaterBitmap, false, new GPUImage.ResponseListener<Bitmap>() {
    			@Override
    			public void response(Bitmap result) {
    				if (mProcessedHeaterBitmap != null) {
    					mProcessedHeaterBitmap.recycle();
    				}
    				mProcessedHeaterBitmap = result;
    				mHeater.setIcon(new BitmapDrawable(getResources(), mProcessedHeaterBitmap));
    				mIsProcessing.set(false);
    			}
    	    });
    	}
    }

    /**
     * Rebuilds the saved adjustments for a bitmap and delivers a Drawable through listener. Gamma
     * always comes from the brightness value (0 if absent), and white balance is added only when
     * its key exists, with tint 0. The GL branch answers asynchronously, the fallback
     * synchronously.
     */
    public static void processBitmap(Bitmap bitmap, final Resources res, Bundle params, final GPUImage.ResponseListener<Drawable> listener) {
        if (useGLFilters()) {
        	List<GPUImageFilter> filtersList = new ArrayList<GPUImageFilter>();

        	float brightness = params.getFloat(PARAM_BRIGHTNESS);
        	filtersList.add(new GPUImageGammaFilter(PhotoFilterActivity.linearToGamma(brightness)));

        	if (params.containsKey(PARAM_WHITEBALANCE)) {
        		float whitebalance = params.getFloat(PARAM_WHITEBALANCE);
        		filtersList.add(new GPUImageWhiteBalanceFilter(PhotoFilterActivity.linearToWhitebalance(whitebalance),0.0f));
        	}

        	GPUImageFilterGroup filters = new GPUImageFilterGroup(filtersList);

        	GPUImageUtils.getFilteredBitmap(filters, bitmap, false, new GPUImage.ResponseListener<Bitmap>() {
	    		@Override
	    		public void response(Bitmap result) {
	    			listener.response(new BitmapDrawable(res, result));
	    		}
	        });

        } else {
        	 BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        	 float brightness = params.getFloat(PARAM_BRIGHTNESS);
             // Each colour row adds the brightness offset to red, green and blue, on ColorMatrix's
             // 0–255 scale; alpha is unchanged.
             drawable.setColorFilter(new ColorMatrixColorFilter(new float[]{ 1, 0, 0, 0, brightness,
                                                                             0, 1, 0, 0, brightness,
                                                                             0, 0, 1, 0, brightness,
                                                                             0, 0, 0, 1, 0 }));
             listener.response(drawable);
        }
    }

    // brightness
    SeekBar.OnSeekBarChangeListener mBrightnessListener = new SeekBarChangeListener() {

		@Override
		public void updateImage() {
			// Same offset matrix as processBitmap's fallback, applied live to the displayed icon
			// with mValue as the offset.
			mHeater.getIcon().setColorFilter(new ColorMatrixColorFilter(new float[] { 1, 0, 0, 0, mValue,
                   																	  0, 1, 0, 0, mValue,
                   																	  0, 0, 1, 0, mValue,
                   																	  0, 0, 0, 1, 0 }));
			mHeater.postInvalidate();
		}
    };

    // Gamma
    SeekBar.OnSeekBarChangeListener mGammaListener = new SeekBarChangeListener() {

        @Override
        public void updateImage() {
            // The new gamma is stored on the shared filter, so the next GL pass picks it up.
            mGammaFilter.setGamma(linearToGamma(mValue));
            processGLBitmap();
        }
    };

    /**
     * Negates and scales the value by 1/50, then applies a quadratic. Examples: 0 gives 1.0, -50
     * gives v = 1 and 2.99 (darker), and 50 gives v = -1 and 0.01, so raising the bar lowers
     * gamma.
     */
    public static float linearToGamma(float v) {
        v = -(v/50f);
        return v * v * 0.5f + 1.49f * v + 1.0f;
    }

    SeekBar.OnSeekBarChangeListener mWhitebalanceListener = new SeekBarChangeListener() {

        @Override
        public void updateImage() {
            mWhitebalanceFilter.setTemperature(linearToWhitebalance(mValue));
            processGLBitmap();
        }
    };

    /**
     * Piecewise linear around 5000 after the same negate-and-scale step. Examples: 0 gives 5000,
     * -50 gives v = 1 and 9000, -20 gives 6600, 20 gives 4600, and 50 gives 4000.
     */
    public static float linearToWhitebalance(float v) {
        v = -(v/50f);
        if (v >= 0) {
            return 5000 + 4000 * v;
        }
        return 5000 + 1000 * v;
    }

    /**
     * Shared base: only progress changes matter, and subclasses supply how the overlay is
     * re-rendered.
     */
    private abstract class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
            // centre the seek bar range around zero
            mValue = progress - 50;
            // Every reported progress change re-renders at once; GL passes are throttled by
            // mIsProcessing.
            updateImage();
        }

        public abstract void updateImage();
    }

	// navigation
	public static void launch(Navigator navigator, Visualization.Product product, ProductVisualizationParams params, String photoFilename, Action filter, Bundle filterParams) {
		// The product and params are serialized into the extras; onCreate reads them back under
		// the same keys.
		Bundle extras = new Bundle();
		extras.putSerializable(EXTRA_PRODUCT, product);
		extras.putSerializable(EXTRA_PARAMS, params);
		extras.putString(EXTRA_PHOTO_FILENAME, photoFilename);
		// Lower-cased so onCreate can map it back through getActionForName.
		extras.putString(EXTRA_PHOTO_FILTER,  filter.name().toLowerCase());
		extras.putBundle(EXTRA_PHOTO_FILTER_VALUES, filterParams);
		navigator.launchPhotoAction(filter, extras);
	}

}
