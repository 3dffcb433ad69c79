/*
 * BitmapDrawable that can draw one extra Paint over its bitmap, on screen through draw and into a
 * standalone bitmap through render; with a null paint it behaves as a plain BitmapDrawable.
 */
package pl.telvotec.wellelio.activity.photo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import pl.telvotec.wellelio.utils.ImageUtils;

public class PaintedBitmapDrawable extends BitmapDrawable {

	private Paint paint;

	public PaintedBitmapDrawable(Resources res, Bitmap bitmap, Paint paint) {
		super(res, bitmap);
		this.paint = paint;
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);
		if (paint != null) {
			// The paint covers the whole bounds, so a shader paint is stretched to the bounds.
			c.drawRect(getBounds(), paint);
		}
	}

	/**
	 * @return rendered bitmap
	 */
	public Bitmap render() {
		Bitmap bitmap = ImageUtils.getMutableCopy(getBitmap()); // render into independent copy
		Log.i("RENDER", "Bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
		if (paint != null) {
			Canvas masker = new Canvas(bitmap);
			masker.drawPaint(paint);
		}
		return bitmap;
	}
}
