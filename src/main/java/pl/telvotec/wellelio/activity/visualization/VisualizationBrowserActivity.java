/*
 * Shows a grid of the jpg/jpeg files in an album folder on external storage; the folder name comes
 * from the "vis.albumname" translation. Outside selection mode, tapping a thumbnail opens it in
 * the full-screen viewer. The select button toggles a mode that shows a checkbox on each tile and
 * collects absolute paths in mSelectedFiles, which survives recreation through the saved state. In
 * that mode, share sends the chosen files through a chooser, and next opens the wholesaler screen;
 * an OK result from it supplies addresses for sendEmail.
 */
package pl.telvotec.wellelio.activity.visualization;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wellelio.smartbox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import pl.telvotec.commons.Utils;
import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.activity.WholesalerMapForEmail;
import pl.telvotec.wellelio.activity.photo.PhotoFinalActivity;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.utils.FileExtFilter;
import pl.telvotec.wellelio.utils.ImageUtils;
import pl.telvotec.wellelio.utils.ViewsTranslator;

import roboguice.inject.InjectView;

public class VisualizationBrowserActivity extends BarActivity implements ImageLoadingListener
{

	/**
	 * Null when the album folder is missing or unreadable; the adapter then reports zero items.
	 */
	File[] mFiles;
	/**
	 * Absolute paths of the checked files; created in onCreate only when the album has images, or
	 * rebuilt from saved state.
	 */
	HashSet<String> mSelectedFiles;
	String mAlbum;
	int mScreenWidth;
	int mScreenHeight;
	Uri mImageUri;
	/**
	 * Controls whether tiles show checkboxes and whether a tap toggles the checkbox or opens the
	 * viewer.
	 */
	boolean isSelecting = false;
	@InjectView(R.id.select_button)
	Button mSelectButton;
	@InjectView(R.id.gridview)
	GridView mGridView;
    @Inject
    DataManager mDataManager;

	BaseAdapter mAdapter = new BaseAdapter()
	{

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return mFiles[position];
		}

		@Override
		public int getCount()
		{
			return mFiles!=null?mFiles.length:0;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent)
		{
			final LayoutInflater inf = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled tiles are rebound rather than inflated again.
			if (convertView == null)
				convertView = inf.inflate(R.layout.visualization_gridview_item, parent, false);

			bindView(pos, convertView);

			return convertView;
		}

		private void bindView(final int pos, final View convertView)
		{
			final ImageView iv = (ImageView) convertView.findViewById(R.id.image);
			final CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox);

			final String filename = mFiles[pos].getAbsolutePath();
			cb.setVisibility(isSelecting ? View.VISIBLE : View.GONE);
			// The old listener is removed first, so setting the state of a recycled tile does not
			// add or remove the path of the file it showed before.
			cb.setOnCheckedChangeListener(null);
			if (mSelectedFiles.contains(filename))
				cb.setChecked(true);
			else
				cb.setChecked(false);

			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isSelecting)
					{
						// Toggling fires the checkbox listener, which updates mSelectedFiles.
						cb.toggle();
					}
					else
					{
						// The viewer gets the grid index and album name and lists the folder again
						// itself.
						VisualizationImageActivity.launch(VisualizationBrowserActivity.this, pos, mAlbum);
					}
				}
			});

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
						mSelectedFiles.add(filename);
					else
						mSelectedFiles.remove(filename);
				}
			});

			ImageLoader.getInstance().displayImage("file://"+filename, iv,ImageUtils.SCALE);

		}

	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Skipped when onCreate returned early, leaving the set null.
		if (mSelectedFiles != null)
		{
			outState.putStringArray("selectedFiles", mSelectedFiles.toArray(new String[mSelectedFiles.size()]));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		String[] selected = savedInstanceState.getStringArray("selectedFiles");
		if (selected != null)
		{
			// Runs after onCreate, so the restored paths replace the empty set created there.
			mSelectedFiles = new HashSet<String>(Arrays.asList(selected));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Attaching the adapter on each resume makes the grid rebind its tiles from the current
		// files and selection.
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Detached while paused and attached again in onResume.
		mGridView.setAdapter(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visualization_browser);
        ViewsTranslator.translateTextViews(this);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

		mAlbum = mDataManager.getTranslation("vis.albumname");
		File dir = new File(Environment.getExternalStorageDirectory(), mAlbum);
		mFiles = dir.listFiles(new FileExtFilter("jpg", "jpeg"));
		// With no images, the select button gets no listener and mSelectedFiles stays null.
		if (mFiles == null || mFiles.length == 0)
		{
			return;
		}
		mSelectedFiles = new HashSet<String>();
		mGridView.setAdapter(mAdapter);

		mSelectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Entering selection mode clears earlier picks, and notifyDataSetChanged shows or
				// hides the checkboxes on every tile.
				isSelecting = !isSelecting;
				if (isSelecting)
				{
					mSelectedFiles.clear();
					mSelectButton.setBackgroundResource(R.drawable.blue_btn_simple);
				}
				else
					mSelectButton.setBackgroundResource(R.drawable.top_button_bg);
				mAdapter.notifyDataSetChanged();

			}
		});

	}

	/**
	 * Builds a mailto intent: the body is the "vis.emailcontent" text followed by one model name
	 * per file, one per line. Each address is added with a leading comma that substring(1)
	 * removes, so {"a","b"} becomes "a,b". At least one address is expected.
	 */
	public static void sendEmail(BarActivity activity, String[] emails, Collection<String> filenames)
	{
		String body = activity.getDataManager().getTranslation("vis.emailcontent");
		StringBuffer buff = new StringBuffer(body);
		for (String filename : filenames)
		{
			Uri imageUri = Uri.fromFile(new File(filename));
			// The model name is taken from the file's Uri.
			String model = PhotoFinalActivity.getModelFromFilename(imageUri);
			buff.append(model).append("\n");
		}
		String subject = activity.getDataManager().getTranslation("vis.emailtitle");

		StringBuffer tos = new StringBuffer();
		for (String email : emails)
		{
			tos.append(',').append(email);
		}
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", tos.substring(1), null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, buff.toString());

		activity.startActivity(Intent.createChooser(emailIntent, null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any OK result is treated as carrying a string array of addresses under "email", which
		// are mailed the selected files' models.
		if (resultCode == RESULT_OK)
		{
			String[] emails = data.getStringArrayExtra("email");
			sendEmail(this, emails, mSelectedFiles);
		}
	}

	public static void launch(Activity activity)
	{
		Intent intent = new Intent(activity, VisualizationBrowserActivity.class);
		activity.startActivity(intent);
	}

	public void onNextTapped(View v)
	{
		// Needs at least one selected file before moving on.
		if (mSelectedFiles != null && mSelectedFiles.size() > 0)
		{
			WholesalerMapForEmail.launch(this);
		}
	}

	public void onShareTapped(View v)
	{
		// Sharing only works in selection mode. One file is sent with ACTION_SEND, is tracked as
		// an event, and has a toast if nothing can handle it. Several files go in a Uri list with
		// ACTION_SEND_MULTIPLE. No selection does nothing.
		if (!isSelecting)
		{
			return;
		}
		if (mSelectedFiles.size() == 1)
		{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mSelectedFiles.iterator().next())));
			WellelioApplication.getInstance().trackEvent(Const.GACategoryShare, Const.GAShareSD, "");
			try
			{
				startActivity(Intent.createChooser(shareIntent, null));
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, "Cannot share this image in any way", Toast.LENGTH_SHORT).show();
			}
		}
		else if (mSelectedFiles.size() > 1)
		{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/jpeg");
			ArrayList<Uri> list = new ArrayList<Uri>(mSelectedFiles.size());
			for (String path : mSelectedFiles)
			{
				list.add(Uri.fromFile(new File(path)));
			}
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
			startActivity(Intent.createChooser(shareIntent, null));
		}
	}
	@Override
	public void onLoadingStarted(String imageUri, View view)
	{

	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason)
	{
		// Only a failed load gets a response, a toast of the image-fault string.
		Utils.toastOnUiThread(this, R.string.error_image_fault);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	{
		
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view)
	{
	}
}
