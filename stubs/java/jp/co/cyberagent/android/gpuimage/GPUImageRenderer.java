/*
 * Stand-in for GPUImage's GPUImageRenderer, which draws with native GLES that this host lacks.
 * It keeps the image it is given and applies no filter; PixelBuffer's stand-in reads it back.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUImageRenderer implements GLSurfaceView.Renderer {

    /** The full-screen quad, which GPUImageFilterGroup reads. */
    static final float CUBE[] = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    Bitmap mBitmap;

    public GPUImageRenderer(GPUImageFilter filter) {
    }

    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        mBitmap = bitmap;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
    }

    public void deleteImage() {
        mBitmap = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
