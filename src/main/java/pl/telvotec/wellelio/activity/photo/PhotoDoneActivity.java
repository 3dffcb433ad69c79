/*
 * Shows a finished photo full screen and offers follow-up actions: share the file, browse more
 * visualizations, go back to the title screen or open the wholesaler map. launch puts the file
 * path and the visualization parameters into the intent. The parameters set the size the bitmap is
 * loaded at and the orientation locked on each resume. An OK result from another activity sends
 * the photo by email to the addresses it returns.
 */
package pl.telvotec.wellelio.activity.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.activity.WholesalerMapForEmail;
import pl.telvotec.wellelio.activity.visualization.VisualizationBrowserActivity;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.ProductVisualizationParams;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.utils.ImageUtils;
import pl.telvotec.wellelio.utils.ViewsTranslator;

import roboguice.inject.InjectView;

public class PhotoDoneActivity extends BarActivity {
	public static final String EXTRA_PHOTO_FILENAME = "photo";
	public static final String EXTRA_PARAMS = "params";

	@InjectView(R.id.photo)
	ImageView mPhoto;

	@Inject
	ResourceManager mResourceManager;
	
	@Inject
    Navigator mNavigator;

	private ProductVisualizationParams mParams;
	
	private Bitmap mPhotoBitmap;
	private String mFilename;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the full-screen setup comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		System.gc();
		setContentView(R.layout.photo_done);
		ViewsTranslator.translateTextViews(this);
		mFilename = getIntent().getStringExtra(EXTRA_PHOTO_FILENAME);
		mParams = (ProductVisualizationParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
		// Decodes the photo bounded by the background width and height from the parameters,
		// truncated to whole pixels.
		mPhotoBitmap = ImageUtils.loadBitmap(mFilename, (int) mParams.backgroundW, (int)mParams.backgroundH);
		mPhoto.setImageBitmap(mPhotoBitmap);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume so the screen keeps the orientation stored in the parameters.
		setRequestedOrientation(mParams.photoOrientation);
	}

	@Override
	public void onBackTapped(View view) {
		PhotoTitleScreenActivity.launch(this);
	}
	
	public void onSelectMoreTapped(View v) {
		VisualizationBrowserActivity.launch(this);
	}
	
	public void onShareTapped(View view) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setType("image/jpeg");
		// Shares the photo as a file URI built from the stored path; the chooser gets no title.
		i.putExtra(Intent.EXTRA_STREAM, Uri.parse(new File(mFilename).toURI().toString()));

		WellelioApplication.getInstance().trackEvent(Const.GACategoryShare, Const.GAShareSD, "");
		try {
			startActivity(Intent.createChooser(i, null));
		} catch(ActivityNotFoundException e) {
			// Thrown when no installed app handles the send intent; the user sees a toast and the
			// activity stays open.
			Toast.makeText(this, "Cannot share this image in any way", Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			// Any request code is accepted; the result carries an "email" string array, which is
			// sent along with the single photo path.
			String[] emails = data.getStringArrayExtra("email");
			VisualizationBrowserActivity.sendEmail(this, emails, Arrays.asList(mFilename));
		}
	}
	
	public void onNextTapped(View v) {
		WholesalerMapForEmail.launch(this);
	}
	
	/**
	 * params must be a ProductVisualizationParams, since onCreate casts the extra to that type.
	 */
	public static void launch(Activity activity, String photoFilename, Serializable params) {
		Intent intent = new Intent(activity, PhotoDoneActivity.class);
		intent.putExtra(EXTRA_PHOTO_FILENAME, photoFilename);
		intent.putExtra(EXTRA_PARAMS, params);
		activity.startActivity(intent);
	}
}
