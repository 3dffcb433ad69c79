/*
 * Applies a GPU image filter to a bitmap off screen and passes the filtered copy to a listener,
 * which is called before the method returns. A renderer holds the source image and filter, a pixel
 * buffer the size of the source draws it, and the pixels are read back as a new bitmap.
 */
package pl.telvotec.wellelio.utils;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.BetterPixelBuffer;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class GPUImageUtils {

    public static void getFilteredBitmap(GPUImageFilter filter, Bitmap bitmap, boolean recyclePrevious, GPUImage.ResponseListener<Bitmap> result) {
        GPUImageRenderer renderer = new GPUImageRenderer(filter);
        renderer.setImageBitmap(bitmap, recyclePrevious);
        renderer.setRotation(Rotation.NORMAL, false, true);
        BetterPixelBuffer buffer = new BetterPixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        buffer.setRenderer(renderer);
        Bitmap resultBitmap = buffer.getBitmapRaw();
        // The renderer's image and the buffer are released before the listener runs, so only the
        // returned bitmap outlives the call.
        renderer.deleteImage();
        buffer.destroy();
        result.response(resultBitmap);
    }
}
