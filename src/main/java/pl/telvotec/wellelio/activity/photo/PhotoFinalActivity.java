/*
 * Shows the user's photo with a low-resolution, color-masked and filtered product image laid over
 * it, then on the next tap rebuilds the product image at high quality, draws it onto a downsampled
 * copy of the photo and saves the result as a JPEG. onCreate reads the product, placement params,
 * photo path and filter bundle from the extras. BitmapMasker paints the product asynchronously,
 * and PhotoFilterActivity.processBitmap applies the filter values before the drawable reaches the
 * view. onNextTapped frees the preview bitmaps and shows a progress dialog, then mergeImages
 * composes the image, saves it through saveImage and hands the file path and params to
 * MainActivity.
 */
package pl.telvotec.wellelio.activity.photo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellelio.smartbox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import pl.telvotec.wellelio.MainActivity;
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

/**
 * Merge heater image with photo background and filters
 */
public class PhotoFinalActivity extends BarActivity {
    /**
     * Keys of the extras onCreate reads; launch stores its values under these same four keys.
     */
    final static public String EXTRA_PHOTO_FILENAME = "photo";
    final static public String EXTRA_PRODUCT = "product";
    final static public String EXTRA_PARAMS = "params";
    final static public String EXTRA_PHOTO_FILTER_VALUES = "values";

    /**
     * Shows the filtered product drawable at the position and scale taken from mParams; it is
     * disabled in onCreate.
     */
    @InjectView(R.id.heater)
    TouchView mHeater;
    @InjectView(R.id.photo)
    ImageView mPhoto;
    @InjectView(R.id.btn_next)
    Button mNextButton;

    @Inject
    Navigator mNavigator;
    @Inject
    ResourceManager mResourceManager;

    /**
     * Placement, color and quality settings; mergeImages changes quality to "high" before passing
     * this object on.
     */
    private ProductVisualizationParams mParams;
    private Visualization.Product mProduct;

    private String mFilename;

    /**
     * Preview render produced in onCreate's masking callback.
     */
    private Bitmap heaterBitmap;
    /**
     * High-quality render produced in mergeImages and recycled once the merged image is saved.
     */
    private Bitmap maskedHeaterBitmap;
    private Bitmap mPhotoBitmap;

    /**
     * Image URL for the current params, replaced by a local content-provider path when
     * ResourceManager returns one; the mask URL is not replaced.
     */
    private String mUrl;
    private String mMaskUrl;

    /**
     * Filter values applied by processBitmap to both the preview and the final product image.
     */
    private Bundle mFilterParams;

    /**
     * Created in onNextTapped and dismissed at the end of mergeImages' callback, just before
     * MainActivity starts.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.photo_final);
        ViewsTranslator.translateTextViews(this);

        System.gc();

        mParams = (ProductVisualizationParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
        mProduct = (Visualization.Product) getIntent().getExtras().get(EXTRA_PRODUCT);
        mFilename = getIntent().getExtras().getString(EXTRA_PHOTO_FILENAME);

        mUrl = mProduct.getUrl(mParams);
        // Built from the same orientation, light direction and quality with "mask" as the last
        // argument, so the mask matches the image.
        mMaskUrl = mProduct.getUrl(new ProductVisualizationParams(mParams.orientation, mParams.lightDirection, mParams.quality, "mask"));
        String local = mResourceManager.getPathForContentProvider(mUrl);
        if (local != null) {
            mUrl = local;
        }

        mHeater.setEnabled(false);

        mFilterParams = getIntent().getBundleExtra(EXTRA_PHOTO_FILTER_VALUES);

        // draw low res preview
        BitmapMasker masker = new BitmapMasker(PhotoFinalActivity.this);
        // Masking is asynchronous; position and scale are set when the painted bitmap arrives, and
        // the icon only once the filter response comes back.
        masker.maskBitmap(mUrl, mMaskUrl, mParams.color, new BitmapMasker.MaskingResult() {
                    @Override
                    public void onMasked(PaintedBitmapDrawable paintedBitmapDrawable) {

                        heaterBitmap = paintedBitmapDrawable.render();

                        mHeater.setPosX(mParams.x);
                        mHeater.setPosY(mParams.y);

                        mHeater.setScaleFactor(mParams.scale);

                        mHeater.postInvalidate();

                        PhotoFilterActivity.processBitmap(heaterBitmap, getResources(), mFilterParams, new GPUImage.ResponseListener<Drawable>() {
                            @Override
                            public void response(Drawable drawable) {
                                mHeater.setIcon(drawable);
                            }
                        });

                    }
                }
        );

        // Decodes the photo sized toward backgroundW x backgroundH; the int casts drop any
        // fractional part.
        mPhotoBitmap = ImageUtils.loadBitmap(mFilename, (int)mParams.backgroundW, (int)mParams.backgroundH);
        mPhoto.setImageBitmap(mPhotoBitmap);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the screen orientation recorded in the params on every resume.
        setRequestedOrientation(mParams.photoOrientation);
    }

    /**
     * URL-encodes the model so its spaces become '+', which leaves the single literal space as the
     * separator before the timestamp; getModelFromFilename relies on this split.
     */
    public static String createFilenameForPhoto(String model, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        try {
            return URLEncoder.encode(model, "utf-8")+" "+sdf.format(date)+".jpg";
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses createFilenameForPhoto: for a last segment "A+B <timestamp>.jpg" it decodes "A+B"
     * and returns "A B". With no space, lastIndexOf gives -1, substring throws, and the Throwable
     * catch returns "".
     */
    public static String getModelFromFilename(Uri uri) {
        String filename = uri.getLastPathSegment();
        String s = "";
        try {
            s = URLDecoder.decode(filename.substring(0, filename.lastIndexOf(" ")), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (Throwable e) {
            // ignore
        }
        return s;
    }

    /**
     * Scans one path after the connection is made and disconnects when the callback reports that
     * same path; setConnectionAndPath has to be called before connecting.
     */
    private static class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mConnection;
        private String mPath;

        public void setConnectionAndPath(MediaScannerConnection connection, String path) {
            mPath = path;
            mConnection = connection;
        }

        @Override
        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, "image/jpeg");
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Scan results for other paths leave the connection open.
            if (path.equals(mPath)) {
                mConnection.disconnect();
            }
        }
    }

    /**
     * Writes a JPEG at quality 95 into an album folder named by the "vis.albumname" translation,
     * under the source photo's file name, overwriting any file with that name. If the stream
     * cannot be written, the error is only logged and the path is still returned and scanned.
     */
    private String saveImage(Bitmap bitmap) {
        String albumName = getDataManager().getTranslation("vis.albumname");
        File img = new File(Environment.getExternalStorageDirectory(), albumName);
        img.mkdirs();
        img = new File(img, new File(mFilename).getName());
        try {
            FileOutputStream out = new FileOutputStream(img);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException e) {
            Ln.e(e);
        }

        // Null MIME types and a null callback: the scan is started and not awaited.
        MediaScannerConnection.scanFile(PhotoFinalActivity.this, new String[]{img.getAbsolutePath()}, null,null);
        return img.getAbsolutePath();
    }

    /**
     * Runs the final composition as a chain of callbacks: mask at high quality, render, clear the
     * cache, filter, draw onto the background, save, recycle, then open MainActivity.
     */
    public void mergeImages() {
        // This mutated mParams is also handed to MainActivity as PHOTO_PARAMS.
        mParams.quality = "high";

        heaterBitmap.recycle();

        // Unlike onCreate, both the image and the mask go through getBestPath.
        final String fURL = mResourceManager.getBestPath(mProduct.getUrl(mParams));
        final String fMaskURL = mResourceManager.getBestPath(mProduct.getUrl(new ProductVisualizationParams(mParams.orientation, mParams.lightDirection, mParams.quality, "mask")));

        // free space before 2bitmap-operation
        ImageLoader.getInstance().clearMemoryCache();

        // draw on background
        BitmapMasker masker = new BitmapMasker(PhotoFinalActivity.this);

        // If ImageUtils rejects a 2048x2048 bitmap with 32 as its last argument, the masker gets
        // SCALE and the unsafe flag; otherwise it gets ORIGINAL.
        boolean unsafe = !ImageUtils.checkBitmapFitsInMemory(PhotoFinalActivity.this, 2048, 2048, 32);
        masker.maskBitmap(fURL, fMaskURL, mParams.color, unsafe? ImageUtils.SCALE : ImageUtils.ORIGINAL, unsafe, new BitmapMasker.MaskingResult() {
                    @Override
                    public void onMasked(PaintedBitmapDrawable paintedBitmapDrawable) {

                        maskedHeaterBitmap = paintedBitmapDrawable.render();

                        // free space before next-bitmap-operation
                        ImageLoader.getInstance().clearMemoryCache();

                        PhotoFilterActivity.processBitmap(maskedHeaterBitmap, getResources(), mFilterParams, new GPUImage.ResponseListener<Drawable>() {
                            @Override
                            public void response(Drawable heater) {
                                // The background is decoded only here, after the preview bitmaps
                                // are recycled and the image cache is cleared.
                                Bitmap bitmap = getBackground();
                                Canvas canvas = new Canvas(bitmap);

                                // Maps the product's picture rectangle, given in the backgroundW x
                                // backgroundH frame, onto the pixel bounds of the decoded
                                // background, and uses the result as the drawable's bounds.
                                Rect r = CameraSurfaceView.getBitmapCoordinates(
                                        new RectF(0, 0, mParams.backgroundW, mParams.backgroundH),
                                        new RectF(mParams.pictureX, mParams.pictureY,
                                                mParams.pictureX + mParams.pictureW,
                                                mParams.pictureY + mParams.pictureH),
                                        new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));

                                heater.setBounds(r);
                                heater.draw(canvas);

                                // Saved before the bitmaps are recycled, because saveImage
                                // compresses this bitmap.
                                String finalFile = saveImage(bitmap);
                                maskedHeaterBitmap.recycle();
                                bitmap.recycle();

                                mNextButton.setEnabled(true);
                                Intent intent = new Intent(PhotoFinalActivity.this, MainActivity.class);
                                intent.putExtra(MainActivity.SHOW_PHOTO, finalFile);
                                intent.putExtra(MainActivity.PHOTO_PARAMS, mParams);
                                // CLEAR_TOP brings an existing MainActivity forward and finishes
                                // the activities above it; NO_ANIMATION suppresses the transition.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // The dialog is dismissed before finish so it does not outlive
                                // this activity's window.
                                progressDialog.dismiss();
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                }
        );
    }

    /**
     * Decodes the photo downsampled toward 1920x1080 and returns a mutable copy, or null if
     * makeBitmapMutable throws IOException.
     */
    private Bitmap getBackground(){
        int reqWidth = 1920;
        int reqHeight = 1080;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFilename, options);

        options.inJustDecodeBounds = false;

        options.inSampleSize = ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // downsample further until the bitmap fits into memory
        while ((!ImageUtils.checkBitmapFitsInMemory(PhotoFinalActivity.this, options.outWidth/options.inSampleSize, options.outHeight/options.inSampleSize, 8))) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.makeBitmapMutable(PhotoFinalActivity.this,BitmapFactory.decodeFile(mFilename, options), true);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Frees the preview bitmaps, blocks further taps, shows the dialog and starts mergeImages.
     */
    public void onNextTapped(View v) {
        heaterBitmap.recycle();
        mPhotoBitmap.recycle();
        System.gc();

        // Re-enabled inside mergeImages' final callback, so a second tap cannot start another
        // merge meanwhile.
        mNextButton.setEnabled(false);

        progressDialog = new ProgressDialog(PhotoFinalActivity.this);
        progressDialog.setMessage("Processing");
        progressDialog.show();
        mHeater.setVisibility(View.GONE);
        // mPhoto's bitmap was just recycled, so the views are hidden rather than redrawn.
        mPhoto.setVisibility(View.GONE);

        mergeImages();
    }

    /**
     * Packs the product, params, photo path and filter values, then asks the navigator for the
     * PREVIEW action.
     */
    public static void launch(Navigator navigator, Visualization.Product product, ProductVisualizationParams params, String filename, Bundle values) {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_PRODUCT, product);
        extras.putSerializable(EXTRA_PARAMS, params);
        extras.putString(EXTRA_PHOTO_FILENAME, filename);
        extras.putBundle(EXTRA_PHOTO_FILTER_VALUES, values);
        navigator.launchPhotoAction(Navigator.Action.PREVIEW, extras);
    }

}
