package pl.telvotec.wellelio.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Debug;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import pl.telvotec.wellelio.data.ResourceManager;

import roboguice.util.Ln;

/**
 * This class encapsulates image loading and processing.
 */
public class ImageUtils {
	/**
	 * SCALE lets the loader subsample by an integer factor. ORIGINAL decodes at full size.
	 */
	public static DisplayImageOptions SCALE = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	public static DisplayImageOptions ORIGINAL = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).build();
	
    public static Bitmap makeBitmapMutable(Context context, Bitmap source, boolean mayRecycle) throws IOException {
    	
        // Pixels are staged in a memory-mapped temp file, so the source can be recycled before the
        // mutable copy is allocated.
        File file = new File(ResourceManager.getCacheDir(context), "wellelio-bitmap-cache-" + System.currentTimeMillis());
        RandomAccessFile bufferFile = new RandomAccessFile(file, "rw");
        int w = source.getWidth();
        int h = source.getHeight();
        FileChannel fc = bufferFile.getChannel();
        // Four bytes per pixel matches ARGB_8888, e.g. 1920x1080 maps 8,294,400 bytes. The int
        // product overflows above about 536 million pixels.
        MappedByteBuffer memBuf = fc.map(FileChannel.MapMode.READ_WRITE, 0, w * h * 4);
        source.copyPixelsToBuffer(memBuf);

        if (mayRecycle) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // copyPixelsToBuffer advanced the position, so it is rewound before the pixels are read
        // back from the start.
        memBuf.position(0);
        result.copyPixelsFromBuffer(memBuf);
        fc.close();
        bufferFile.close();
        file.delete();

        return result;
    }

    public static Bitmap getMutableCopy(Bitmap src) {
        return src.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Decodes twice. The first pass reads only the bounds, so the sample size comes from the real
     * dimensions without allocating pixels.
     */
    public static Bitmap loadBitmap(String filePath, int requiredWidth, int requiredHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);

        // Decode bitmap with inSampleSize set
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Assuming that package supports Honeycomb version
     *
     * @param context
     * @param reqsize - required size in bytes
     * @param heapPad - additional safety margin in bytes
     * @return whether the required size fits in the available memory
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean checkBitmapFitsInMemory11(Context context, long reqsize, long heapPad) {

        final long maxHeapMemory = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass() * 1024 * 1024L;
        final long totalNativeMemory = Runtime.getRuntime().totalMemory();
        final long totalFreeNativeMemory = Runtime.getRuntime().freeMemory();
       
        Ln.v("Memory req:" + reqsize + ", max: " + maxHeapMemory + ", total: " + totalNativeMemory + ", free: " + totalFreeNativeMemory, ", allfree: " + (maxHeapMemory - totalNativeMemory + totalFreeNativeMemory));
        // Room left is the large heap class minus what the runtime holds, plus its free part. E.g.
        // 256 MB max, 40 MB total and 10 MB free leaves 226 MB.
        final boolean result = reqsize + heapPad <= maxHeapMemory - totalNativeMemory + totalFreeNativeMemory;
        Ln.v("Fits? " + result);
        return result;

    }

    public static boolean checkBitmapFitsInMemory(Context context, long bmpwidth, long bmpheight, int bytesPerPixel) {
        // The product is computed in long, so large dimensions do not overflow here.
        final long reqsize = bmpwidth * bmpheight * bytesPerPixel; // remember bytes, not bits
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Pads by 2 MB, the same as the other branch.
            return checkBitmapFitsInMemory11(context, reqsize, 1024 * 1024 * 2);
        } else {
            final long safetyOffset = 1024 * 1024 * 2;
            // Check if java heap is sufficient
            final long dalvikUsed = Debug.getNativeHeapAllocatedSize() + reqsize + safetyOffset;
            final long maxHeapMemory = Runtime.getRuntime().maxMemory();
            result = dalvikUsed < maxHeapMemory;
        }
        return result;
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Subsamples only when both sides exceed the request. The smaller integer ratio keeps both
        // sides at or above it, e.g. 4000x3000 for 1000x1000 gives 3. Requested sizes must be
        // positive here, or the division throws.
        if (height > reqHeight && width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = height / reqHeight;
            final int widthRatio = width / reqWidth;

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
}
