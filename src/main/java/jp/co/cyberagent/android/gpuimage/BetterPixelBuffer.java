/*
 * Extends PixelBuffer with a way to copy the rendered OpenGL frame into an ARGB_8888 Bitmap.
 * getBitmapRaw draws with the set renderer on the thread that owns the GL context, then reads the
 * pixels back in strips of rows. It returns null when no renderer is set or when the caller is on
 * another thread.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import roboguice.util.Ln;

public class BetterPixelBuffer extends PixelBuffer {
    public BetterPixelBuffer(int width, int height) {
        super(width, height);
    }

    public Bitmap getBitmapRaw() {
        Bitmap bitmap = null;
        if (this.mRenderer == null) {
            Ln.e("PixelBuffer", "getBitmap: Renderer was not set.");
        } else if (Thread.currentThread().getName().equals(this.mThreadOwner)) {
            this.mRenderer.onDrawFrame(this.mGL);
            this.mRenderer.onDrawFrame(this.mGL);
            bitmap = Bitmap.createBitmap(this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);
            // A 128-row strip caps the buffer at 128 × width ints; a height of 300 gives strips of
            // 128, 128 and 44 rows.
            int step = 128;
            int[] data = new int[step * this.mWidth];
            IntBuffer buffer = IntBuffer.wrap(data);

            // Reads the frame in strips of rows and swaps the red and blue channels of each pixel.
            for (int start = 0; start < this.mHeight; start += step) {
                int count = Math.min(step, this.mHeight - start);
                this.mGL.glReadPixels(0, start, this.mWidth, count, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

                for (int i = 0; i < this.mWidth * count; ++i) {
                    int pixel = data[i];
                    // Alpha and green stay put while the lowest and third bytes trade places, so
                    // 0x80112233 becomes 0x80332211.
                    data[i] = 0xFF00FF00 & pixel | (pixel & 0xFF0000) >> 16 | (pixel & 0xFF) << 16;
                }

                bitmap.setPixels(data, 0, this.mWidth, 0, start, this.mWidth, count);
                // Rewinding lets the next read fill the array from index 0 again.
                buffer.rewind();
            }
        } else {
            Ln.e("PixelBuffer", "getBitmap: This thread does not own the OpenGL context.");
        }

        return bitmap;
    }
}
