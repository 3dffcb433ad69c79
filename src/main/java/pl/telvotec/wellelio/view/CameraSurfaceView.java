/*
 * Hosts a SurfaceView for the camera preview, opening the camera when the surface is created and
 * releasing it when the surface is destroyed. When the surface changes it picks the preview size
 * nearest the display and the picture size nearest 1920x1080. It also picks the first supported
 * focus mode from a preference list; without a continuous mode it registers a motion listener that
 * starts autofocus once the device is held still. It also maps a rectangle drawn on the display
 * into picture coordinates, and picture coordinates into the camera's largest picture size.
 */
package pl.telvotec.wellelio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import roboguice.util.Ln;

/**
 * This class is responsible for handling camera.
 * It chooses the best size for photo and displayed picture. Tries to focus the camera on the object.
 * Also, provides function for converting coordinates between what user sees on his display
 * and the taken photo.
 */
public class CameraSurfaceView extends ViewGroup implements SurfaceHolder.Callback {

	/**
	 * Focus modes in order of preference; surfaceChanged sets the first one the camera supports
	 * and leaves the camera's mode as it is if none matches.
	 */
	private static String[] FOCUS_MODES = new String[] { 
		Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
        Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
        Parameters.FOCUS_MODE_AUTO,
        Parameters.FOCUS_MODE_INFINITY,
	};
	
	/**
	 * Target for the picture size; getBestCameraSize returns the closest supported size, not
	 * necessarily this one.
	 */
	private final int DESIRED_PICTURE_WIDTH = 1920;
	private final int DESIRED_PICTURE_HEIGHT = 1080;
	private Camera.Size mPreviewSize;
	private Camera.Size mPictureSize;

	/**
	 * Rectangles anchored at the origin; setRectangles fills the preview, picture and native ones
	 * in the camera's landscape sizes, and changeRectOrientation swaps them in portrait.
	 */
	private RectF pictureRect;
	private RectF previewRect;
	private RectF nativeResRect;
	private RectF displayRect;
	
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Context mContext;
	private SurfaceView mSurface;
	private Display display;
	private SensorManager mSensorManager;

	/**
	 * Kept so the listener can be unregistered when it is replaced or when the camera closes.
	 */
	AutoFocusTrigger mListener;
	/**
	 * Set by stopSensor; once true, onSensorChanged starts no further autofocus.
	 */
	private boolean mPhotoTaken;
	/**
	 * Set when a preview size is chosen and cleared once the surface is laid out, so onLayout
	 * sizes the surface again even when this view's bounds are unchanged.
	 */
	private boolean mPreviewSizeChanged;

    @SuppressWarnings("deprecation")
	public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Red shows wherever the preview surface does not cover this view.
        setBackgroundColor(Color.RED);
        setClipToPadding(true); // restricts the drawing area
        setClipChildren(true); // restricts the children drawing area
        
        mContext = context;
        mSurface = new SurfaceView(context);
        mHolder = mSurface.getHolder();
        mHolder.addCallback(this);
        // Older platforms need this type for a camera preview surface; newer ones set it
        // themselves and deprecate the call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
        addView(mSurface);
	}

    public Camera getCamera() {
    	return mCamera;
    }
    
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// Requires mCamera to be open; surfaceCreated or onLayout calls openCamera first.
    	Parameters parameters = mCamera.getParameters();
		// Sizes come from the display, not from the width and height passed in, which is why
		// onLayout can call this with zeros.
		setPreviewParameters(parameters, display.getWidth(), display.getHeight());
		setPictureParameters(parameters);
		// setRectangles reads mPreviewSize and mPictureSize, so it must follow the two calls
		// above.
		setRectangles(parameters);
		/**
		 * Set the focus mode from FOCUS_MODES if one of them is supported
		 */
        List<String> focusModes = parameters.getSupportedFocusModes();
        for (String focusMode : FOCUS_MODES) {
        	if (focusModes.contains(focusMode)) {
        		parameters.setFocusMode(focusMode);
        		break;
        	}
        }
        
        /**
         * Sets automatically focuss after camera moves, if one of the focusing modes
         * isn't already chosen.
         */
        if (!Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(parameters.getFocusMode()) &&
        	!Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode())) {
	        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
	        // A listener from an earlier pass is replaced, so it is unregistered first.
	        if (mListener != null)
	        	mSensorManager.unregisterListener(mListener);
	        mListener = new AutoFocusTrigger();
	        // Both sensors feed one listener, which keeps a separate last reading and threshold
	        // for each sensor type.
	        mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	            mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
	        }
        }
        // The new layout sees mPreviewSizeChanged and resizes the surface to the display.
        requestLayout();
		// Parameters are applied before the preview starts so the new sizes and focus mode take
		// effect.
		mCamera.setParameters(parameters);
        mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	/**
	 * Only sets mPhotoTaken; the listener stays registered but starts no more autofocus.
	 */
	public void stopSensor() {
		mPhotoTaken = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An exact spec yields the parent's size; an unspecified or at-most spec yields at most
		// the suggested minimum.
		int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);                                       
		int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);                                      
		setMeasuredDimension(w, h); 
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs after a bounds change or a new preview size, and only once the display is known.
		if ((changed || mPreviewSizeChanged) && display != null) {

			if (mPreviewSize != null) {
				// The surface is sized to the whole display rather than to this view's bounds;
				// clipChildren crops whatever lies outside them.
				mSurface.layout(0, 0, display.getWidth(), display.getHeight()); // width, height
				mPreviewSizeChanged = false;
			} else {
				// No preview size means surfaceChanged has not run yet, so the camera is opened
				// and configured here, and the layout call below re-enters onLayout with
				// mPreviewSize set so the first branch sizes the surface.
				openCamera();
				mSurface.layout(l, t, r, b);
				surfaceChanged(mHolder, 0, 0, 0);
				layout(l, t, r, b); // recursion
			}
		}
	}

	/**
	 * Sum of squared relative width and height differences plus the squared aspect-ratio
	 * difference, zero for an exact match; against 1920x1080, 1280x720 scores 0.111+0.111+0 =
	 * 0.222 and beats 1600x1200 at 0.028+0.012+0.198 = 0.238.
	 */
	private static double cameraPictureSizeDistance(double w1, double h1, double w2, double h2) {
		return Math.pow((w1 - w2) / w1, 2) + Math.pow((h1 - h2) / h1, 2)
				+ Math.pow(w1 / h1 - w2 / h2, 2);
	}

	/**
	 * Fits the picture rectangle into the native one, centered with aspect kept, maps heaterRect
	 * in place and truncates to integers; with picture 1920x1080 and native 3840x2160 the scale is
	 * 2, so (10,20,30,40) becomes (20,40,60,80).
	 */
	public static Rect getBitmapCoordinates (RectF pictureRect, RectF heaterRect, RectF nativeResRect) {
		Matrix matrix = new Matrix();
		matrix.setRectToRect(pictureRect, nativeResRect, Matrix.ScaleToFit.CENTER);
		matrix.mapRect(heaterRect);
		return new Rect((int)heaterRect.left, (int)heaterRect.top, (int)heaterRect.right, (int)heaterRect.bottom);
	}
	
	public void openCamera() {
		// An already open camera is reused; the preview display is attached again on every call,
		// and a failure is only logged.
		if (mCamera == null)
			mCamera = Camera.open();		
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			Ln.e(e);
		}
	}

	public void closeCamera() {
		if (mCamera != null) {
			// Preview is stopped before release, and the field is cleared so a later openCamera
			// opens the camera again; the motion listener is unregistered only when a camera was
			// open.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		if (mSensorManager != null)
			mSensorManager.unregisterListener(mListener);
		}	
	}
	
	/**
	 * Converts a display rectangle into picture pixels by fitting the display rect, centered with
	 * aspect kept, into the picture rect; in portrait with display 1080x1920 and picture 1920x1080
	 * swapped to 1080x1920 the scale is 1 and the rectangle is unchanged.
	 */
	public RectF getPictureCoordinates(RectF heaterRect) {
		Matrix matrix = new Matrix();	
		displayRect = new RectF(0,0,display.getWidth(), display.getHeight());
		// The rectangles are set afresh from the camera, then in portrait their width and height
		// are swapped once.
		setRectangles(mCamera.getParameters());
		changeRectOrientation();
		// Copied so the caller's rectangle stays as it is, unlike the in-place mapping in
		// getBitmapCoordinates.
		RectF rect = new RectF(heaterRect);
		matrix.setRectToRect(displayRect, pictureRect, Matrix.ScaleToFit.CENTER);
	    matrix.mapRect(rect);
		return rect;
	}
	
	public RectF getPictureRect() {
		return pictureRect;
	}	
	
	/**
	 * Seting camera preview size best suited for camera display and display size (as much equal as possible).
	 * @param parameters
	 * @param width - desired width
	 * @param height - desired height
	 */
	private void setPreviewParameters(Camera.Parameters parameters, int width, int height) {
		// Rotations 0 and 180 match the camera's landscape sizes against the display with width
		// and height swapped; a 1080x1920 display at rotation 0 asks for 1920x1080.
		@SuppressWarnings("deprecation")
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch(rotation) {
		        case Surface.ROTATION_0:
					mCamera.setDisplayOrientation(90);
					mPreviewSize = getBestCameraSize(height, width, parameters.getSupportedPreviewSizes());
		            break;
		        case Surface.ROTATION_90:
		        	mCamera.setDisplayOrientation(0);
		        	mPreviewSize = getBestCameraSize(width, height, parameters.getSupportedPreviewSizes());
		            break;
		        case Surface.ROTATION_180:
		        	mCamera.setDisplayOrientation(270);
		        	mPreviewSize = getBestCameraSize(height, width, parameters.getSupportedPreviewSizes());
		            break;
		        case Surface.ROTATION_270:
		        	mCamera.setDisplayOrientation(180);
		        	mPreviewSize = getBestCameraSize(width, height, parameters.getSupportedPreviewSizes());
		            break;      
        }
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		mPreviewSizeChanged = true;
	}

	/**
	 *	Seting camera picture size best suited for quality and speed.
	 * @param parameters
	 */
	private void setPictureParameters(Camera.Parameters parameters) {
		// Picture size does not depend on orientation.
		mPictureSize = getBestCameraSize(DESIRED_PICTURE_WIDTH, DESIRED_PICTURE_HEIGHT, parameters.getSupportedPictureSizes());
        parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
        parameters.setPictureFormat(PixelFormat.JPEG);
	}
	
	private void setRectangles(Parameters parameters) {
		// Sizes here are in the camera's landscape orientation.
		previewRect = new RectF(0, 0, mPreviewSize.width, mPreviewSize.height);
		pictureRect = new RectF(0, 0, mPictureSize.width, mPictureSize.height);
		setNativeRect(parameters.getSupportedPictureSizes());
	}

	/**
	 * Returns a copy of the given matrix.
	 * @param matrix
	 * @return
	 */
	private static Matrix getValidMatrix(Matrix matrix) {
		float[] values = new float[9];
		Matrix validMatrix = new Matrix();

		matrix.getValues(values);
		validMatrix.setValues(values);
		return validMatrix;
	}
	
	/**
	 * Picks the largest supported picture size by pixel count, keeping the earlier one on a tie;
	 * the list must not be empty.
	 */
	private void setNativeRect(List<Size> supportedPictureSizes) {
		Size chosenSize = supportedPictureSizes.get(0);
		for(Size size : supportedPictureSizes){
			if (chosenSize.width * chosenSize.height < size.width * size.height)
				chosenSize = size;
		}
		nativeResRect = new RectF(0, 0, chosenSize.width, chosenSize.height);
	}
	
	private boolean isPortrait() {
		@SuppressWarnings("deprecation")
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// Rotations 0 and 180 count as portrait, the same cases in which setPreviewParameters
		// swaps width and height.
		return rotation == Surface.ROTATION_0 || 
				Surface.ROTATION_180 == rotation;
	}

	/**
	 * Largest absolute difference over the components both arrays share, 0 when either is empty;
	 * {0, 1} against {0.3, 0.5} gives 0.5.
	 */
	private static float distMax(float[] a, float[] b) {
		float r = 0;
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			r = Math.max(r, Math.abs(a[i] - b[i]));
		}
		return r;
	}

	/**
	 * Returns the size from the list closest to the desired one.
	 * @param desiredWidth
	 * @param desiredHeight
	 * @param sizes
	 * @return
	 */
	private Size getBestCameraSize(int desiredWidth, int desiredHeight, List<Size> sizes) {
		// Keeps the size with the smallest distance; because of <=, a later size with an equal
		// distance replaces an earlier one, and an empty list gives null.
		Size bestSize = null;
		for (Size size : sizes) {
            double dNew = cameraPictureSizeDistance(desiredWidth, 
            										desiredHeight, 
            										size.width, 
            										size.height);
            double dOld = bestSize == null ? 
            				Double.MAX_VALUE : 
            				cameraPictureSizeDistance(desiredWidth,
            										  desiredHeight,
            										  bestSize.width,
            										  bestSize.height);
        	
            if (dNew <= dOld) {
        		bestSize = size;
        	}
        	Ln.v("Desired: " + desiredWidth + 'x' + desiredHeight + ", best: " +
        			bestSize.width + 'x' + bestSize.height + ", other: " + 
        			size.width + 'x' + size.height);
        	Ln.v("Old: " + dOld + ", new: " + dNew);
        }
		return bestSize;
	}
	
	/**
	 * Each portrait call swaps the preview, picture and native rects once more, so it must run
	 * right after setRectangles; displayRect is rebuilt from the display unswapped.
	 */
	private void changeRectOrientation() {
		if (isPortrait()) {
			displayRect = new RectF(0, 0, display.getWidth(), display.getHeight());
			previewRect = new RectF(0, 0, previewRect.height(), previewRect.width());
			pictureRect = new RectF(0, 0, pictureRect.height(), pictureRect.width());
			nativeResRect = new RectF(0, 0, nativeResRect.height(), nativeResRect.width());
		}
	}
	
	@SuppressLint("NewApi")
	private class AutoFocusTrigger implements SensorEventListener {
		private SparseArray<Float> sensorThreshold;
		private SparseArray<float[]> mLastValues;
		private boolean mFocusing;
		private boolean mFocused;

		public AutoFocusTrigger() {
			sensorThreshold = new SparseArray<Float>();
 
			// Per-sensor stillness thresholds, in the units of that sensor's values; only these
			// two types have one.
			sensorThreshold.put(Sensor.TYPE_ACCELEROMETER, 0.4f);
			sensorThreshold.put(Sensor.TYPE_ROTATION_VECTOR, 0.02f);
			
			mLastValues = new SparseArray<float[]>();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			return;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The first event of a sensor type only records its values; comparisons start with the
			// second.
			float[] l = mLastValues.get(event.sensor.getType());
			if (l != null) {
				float threshold = sensorThreshold.get(event.sensor.getType());
				
				float dist = distMax(l, event.values);

				if (!mFocused && !mFocusing && dist < threshold && mCamera != null && !mPhotoTaken) {
					mFocusing = true;
					try {
						// The callback marks the camera focused whether or not focusing succeeded,
						// so a new attempt waits for motion.
						mCamera.autoFocus(new AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								mFocused = true;
								mFocusing = false;
							}
						});
					} catch (Exception e) {
						Ln.e(e);
						// Cleared on failure so the next still reading can try again.
						mFocusing = false;
					}
				} else if (dist > 2 * threshold) {
					mFocused = false;
				}
			}
			// Copied because the system may reuse the event's array for later events.
			mLastValues.put(event.sensor.getType(), Arrays.copyOf(event.values, event.values.length));
		}
	}
}
