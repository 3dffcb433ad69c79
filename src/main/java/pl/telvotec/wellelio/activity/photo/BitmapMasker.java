package pl.telvotec.wellelio.activity.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.utils.ImageUtils;

public class BitmapMasker {

	private Context context;

	public BitmapMasker(Context context) {
		this.context = context;
	}

	/**
	 * Masks the source bitmap with a mask tinted with the given color (see
	 * Visualization.Color class). The result handler is called when the
	 * bitmap is loaded and masked.
	 * 
	 * @param sourceBitmapUrl
	 *            url to source image
	 * @param maskUrl
	 *            url to desired mask image
	 * @param color
	 *            desired color of mask, or null to leave the bitmap unmasked
	 * @param callback
	 *            function handler, called when bitmap is loaded and masked
	 */
	public void maskBitmap(String sourceBitmapUrl, String maskUrl, Visualization.Color color, final MaskingResult callback) {
		maskBitmap(sourceBitmapUrl, maskUrl, color, null, false, callback);
	}
	
	/**
	 * Masks the source bitmap with a mask tinted with the given color (see
	 * Visualization.Color class). The result handler is called when the
	 * bitmap is loaded and masked.
	 * 
	 * @param sourceBitmapUrl
	 *            url to source image
	 * @param maskUrl
	 *            url to desired mask image
	 * @param color
	 *            desired color of mask, or null to leave the bitmap unmasked
	 * @param options
	 *            display options passed to ImageLoader
	 * @param adjustToMemoryLimits
	 *            if set to true then image size is reduced until it fits in memory
	 * @param callback
	 *            function handler, called when bitmap is loaded and masked
	 */
	public void maskBitmap(final String sourceBitmapUrl, final String maskUrl, final Visualization.Color color,
			final DisplayImageOptions options, final boolean adjustToMemoryLimits, final MaskingResult callback) {
		
		// The source image loads first and the mask loads only inside its completion listener, so
		// both bitmaps exist when the paint is built. Only onLoadingComplete is overridden, so if
		// either load fails or is cancelled, the callback is never called.
		ImageLoader.getInstance().displayImage(sourceBitmapUrl, new MaskerViewAware(context, adjustToMemoryLimits), options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap loadedHeaterBitmap) {
						
						if (color == null) { // no color, return the original bitmap unmasked
							callback.onMasked(new PaintedBitmapDrawable(context.getResources(), loadedHeaterBitmap, null));
						} else {
							// The mask is loaded with the same target size and options as the
							// source, so both decode to matching dimensions when their originals
							// match.
							ImageLoader.getInstance().displayImage(maskUrl, new MaskerViewAware(context, adjustToMemoryLimits), options, new SimpleImageLoadingListener() {
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedMask) {
											// Only the RGB channels of color.value are used; its
											// alpha is ignored.
											Paint paint = getMaskerPaint(loadedMask, color.value);	
											callback.onMasked(new PaintedBitmapDrawable(context.getResources(), loadedHeaterBitmap, paint));
										}
									});
						}
					}
				});
	}

	/**
	 * Each output channel is (c - 1) * mask + 255. Where the mask is white this gives c * 255, and
	 * where it is black it gives 255. Example: c = 0.5 gives 127.5 on white mask pixels and 255 on
	 * black ones. Under MULTIPLY, white leaves the destination unchanged, so only the white mask
	 * areas are tinted. Output alpha is always 255.
	 */
	private static Paint getMaskerPaint(Bitmap maskBitmap, float colorR, float colorG, float colorB) {
		float[] maskToColorMultMaskMatrix = {
				colorR -1, 0, 0, 0, 255,
				0, colorG -1, 0, 0, 255,
				0, 0, colorB -1, 0, 255,
				0, 0, 0, 0, 255,
		};
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(maskToColorMultMaskMatrix));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		// The shader draws the mask at its own pixel size from the origin, repeating edge pixels
		// beyond it. The mask only lines up with the source when both have the same size.
		paint.setShader(new BitmapShader(maskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)); // sets the shader to be used by the paint

		return paint;
	}

	private static Paint getMaskerPaint(Bitmap maskBitmap, int color) {
		// Channels are scaled to 0..1, e.g. 0xFF8040 gives 1.0, about 0.502 and about 0.251.
		return getMaskerPaint(maskBitmap, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
	}

	/**
	 * Simplified version of ViewAware. It doesn't have associated UI View. Used
	 * to implement general method of UIL library.
	 */
	public static class MaskerViewAware extends NonViewAware {

		public MaskerViewAware(Context context, boolean adjustToMemoryLimits) {
			// FIT_INSIDE keeps the decoded image within a side x side square.
			super(getImageSize(context, adjustToMemoryLimits), ViewScaleType.FIT_INSIDE);
		}

		static ImageSize getImageSize(Context context, boolean adjustToMemoryLimits) {
			int side = 2048; // default bitmap size equals 2048x2048

			if (adjustToMemoryLimits) { // shrink bitmap size until it fits the actual memory limit
				// The compound assignment truncates to int, so side runs 2048, 1536, 1152, 864,
				// 648 and so on.
				while (!ImageUtils.checkBitmapFitsInMemory(context, side, side, 32)) {
					side *= 3.0 / 4;
				}
			}

			return new ImageSize(side, side);
		}
	}

	public interface MaskingResult {

		/**
		 * @param drawable
		 *            result of BitmapMasker method
		 */
		public void onMasked(PaintedBitmapDrawable drawable);
	}
}
