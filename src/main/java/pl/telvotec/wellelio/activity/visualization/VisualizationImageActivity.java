/*
 * Shows the album's jpg/jpeg files full screen in a swipeable pager, starting at the index the
 * grid passed in. Each page inflates a gesture image view that the image loader fills from the
 * file. Pages leaving the pager drop their bitmap. The share, next and previous buttons all act on
 * the pager's current item.
 */
package pl.telvotec.wellelio.activity.visualization;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellelio.smartbox.R;

import java.io.File;

import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.activity.BarFragmentActivity;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.utils.FileExtFilter;
import pl.telvotec.wellelio.utils.ImageUtils;
import pl.telvotec.wellelio.view.MyViewPager;
import pl.telvotec.wellelio.view.WellelioGestureImageView;

public class VisualizationImageActivity extends BarFragmentActivity
{
	/**
	 * Copy of the pager index, re-read from the pager before each button step.
	 */
	private int mCurrent;
	private File[] mFiles;
	private PagerAdapter mPagerAdapter;
	private MyViewPager mPager;
	Uri mImageUri;
	private int mScreenWidth;
	private int mScreenHeight;

	private class GallerySlidePagerAdapter extends PagerAdapter
	{
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.visualization_image_gallery_slide, container, false);
			WellelioGestureImageView iv = (WellelioGestureImageView) view.findViewById(R.id.image);
			ImageLoader.getInstance().displayImage("file://" + mFiles[position],iv,ImageUtils.SCALE);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			WellelioGestureImageView iv = (WellelioGestureImageView) ((View) object).findViewById(R.id.image);
			// The bitmap is cleared before removal so pages outside the kept window drop their
			// decoded image.
			iv.setImageBitmap(null);
			container.removeView(((View) object));
		}

		@Override
		public int getCount()
		{
			return mFiles.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.visualization_gallery);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();

		// The album folder name comes from the "album" extra set by launch.
		File dir = new File(Environment.getExternalStorageDirectory(), getIntent().getStringExtra("album"));
		mFiles = dir.listFiles(new FileExtFilter("jpg", "jpeg"));

		mPager = (MyViewPager) findViewById(R.id.pager);
		// Only one neighbour on each side is kept, so at most three images are held at once.
		mPager.setOffscreenPageLimit(1);
		mPagerAdapter = new GallerySlidePagerAdapter();
		mPager.setAdapter(mPagerAdapter);

		int position = getIntent().getIntExtra("pos", 0);
		// An index past the end falls back to the first image: "pos" 7 with 5 files opens index 0.
		mCurrent = position < mFiles.length ? position : 0;
		mPager.setCurrentItem(position < mFiles.length ? position : 0);

	}

	public void onShareTapped(View w)
	{

		/*----- open some intent to share a file */
		mImageUri = Uri.fromFile(mFiles[mPager.getCurrentItem()]);
		// Sends the current image through a chooser as image/jpeg, tracks the share event, and
		// shows a toast if nothing can handle it.
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, mImageUri);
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

	public void onNextTapped(View v)
	{
		// mCurrent is taken from the pager, so a swipe counts too.
		mCurrent = mPager.getCurrentItem();
		// With 5 files, index 4 is the last, so next does nothing there.
		if (mCurrent < mFiles.length - 1)
		{
			mPager.setCurrentItem(++mCurrent);
		}
	}

	public void onPrevTapped(View v)
	{
		mCurrent = mPager.getCurrentItem();
		// At index 0 previous does nothing.
		if (mCurrent > 0)
		{
			mPager.setCurrentItem(--mCurrent);
		}
	}

	/**
	 * Puts the index and album folder under the "pos" and "album" keys that onCreate reads.
	 */
	public static void launch(Activity activity, int position,String album) {
		Intent intent = new Intent(activity, VisualizationImageActivity.class);
		intent.putExtra("pos", position);
		intent.putExtra("album", album);
		activity.startActivity(intent);
	}

}
