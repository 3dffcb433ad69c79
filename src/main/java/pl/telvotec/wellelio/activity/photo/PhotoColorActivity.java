/*
 * Lets the user pick one of a product's colors by swiping a ViewPager of previews, each the
 * product preview recolored by BitmapMasker for one color. The pager holds two more items than
 * there are colors. In landscape, pages are a third of the width and item n shows color n−1, so
 * the current item index equals the color index of the centered page. In portrait, each page fills
 * the screen and the arrow buttons are kept in step. The label follows the selected color, and the
 * next button passes the current item on as the color index.
 */
package pl.telvotec.wellelio.activity.photo;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nineoldandroids.view.ViewHelper;
import com.wellelio.smartbox.R;

import java.util.ArrayList;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.utils.ViewsTranslator;

import roboguice.inject.InjectView;

public class PhotoColorActivity extends BarActivity implements ViewPager.OnPageChangeListener {
	public static final String EXTRA_PRODUCT = "product";

	@InjectView(R.id.pager_color)
	ViewPager pager;
	@InjectView(R.id.label)
	TextView label;
	@InjectView(R.id.prev_color_button)
	ImageButton prevColorButton;
	@InjectView(R.id.next_color_button)
	ImageButton nextColorButton;
	@InjectView(R.id.next_btn)
	Button nextButton;
	
	@Inject
	ResourceManager mResourceManager;

	@Inject
	Navigator mNavigator;

	Visualization.Product selectedProduct;
	
	BitmapMasker bitmapMasker;
	
	private ArrayList<Visualization.Color> colors;
	
	/**
	 * Set until the landscape page for color index 1 has been pre-shrunk once; cleared after that
	 * transform, or at startup below Honeycomb.
	 */
	private boolean warmUp = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_color);
		ViewsTranslator.translateTextViews(this);
		selectedProduct = (Visualization.Product) getIntent().getExtras().getSerializable(EXTRA_PRODUCT);
		// launch stores the product under EXTRA_PRODUCT; colors.get(0) below needs at least one
		// color.
		colors = selectedProduct.getColors();
		
		bitmapMasker = new BitmapMasker(this);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			warmUp = false;
		}
		// Runs the selection handler for item 0 so the portrait arrow state is set before any
		// swipe.
		onPageSelected(0);
		
		label.setText(colors.get(0).name + " "+ selectedProduct.getName());

		setPagerProperties();
		onConfigurationChanged(new Configuration());
		onConfigurationChanged(new Configuration());
	}
	
	@Override
	protected void onResume() {
		setPagerProperties();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Called from onCreate and on every onResume, so a fresh adapter rebuilds the pages and the
	 * orientation test sees the current layout; the transformer is attached only in landscape.
	 */
	private void setPagerProperties() {
		pager.setAdapter(new ColorAdapter());
		// Keeps up to five pages on each side of the current one built, so nearby previews are not
		// masked again on short swipes.
		pager.setOffscreenPageLimit(5);
		pager.setOnPageChangeListener(this);
		if(!isPortraitOrientation())
			pager.setPageTransformer(true, mPageTransformer);
	}

	public void onNextTapped(View view) {
		// The current item serves as the color index; in both orientations that is the color shown
		// centered.
		PhotoOrientationActivity.launch(mNavigator, selectedProduct, pager.getCurrentItem());
	}
	
	public void prevColor(View view) {
		pager.setCurrentItem(pager.getCurrentItem() - 1);
	}
	
	public void nextColor(View view) {
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}
	
	/**
	 * Builds the page for color index position, masking the resolved preview and mask paths with
	 * that color and setting the drawable once the masker calls back.
	 */
	public View createView(final int position) {
		Visualization.Product product = selectedProduct;

		final ImageView imageView = new ImageView(this);

		String bitmapPath = mResourceManager.getBestPath(product.getPreviewUrl());
		String maskPath = mResourceManager.getBestPath(product.getPreviewMaskUrl());

		bitmapMasker.maskBitmap(bitmapPath, maskPath, colors.get(position), new BitmapMasker.MaskingResult() {

			@Override
			public void onMasked(PaintedBitmapDrawable masked) {
				imageView.setImageDrawable(masked);
                // Invalidates the pager so the page, which may be scaled by the transformer,
                // redraws with the new bitmap.
                pager.postInvalidate();
			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Making the color index the current item centers that color in landscape, because
				// item n is the page just left of color n.
				pager.setCurrentItem(position, true);
			}
		});
		
		return imageView;
	}
	
	private boolean isPortraitOrientation(){
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
    /**
     * Shrinks and fades pages around the centered one.
     */
    ViewPager.PageTransformer mPageTransformer = new ViewPager.PageTransformer() {

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            final float minScale = 0.75f;
            final float minAlpha = 0.5f;
            
        	// Shifts the offset so the middle of three third-width pages counts as centered: at
        	// position 1/3, pos is 0, scale 1 and alpha 1; at pos 0.1, scale 0.9 and alpha 0.5 +
        	// 0.15/0.25 × 0.5 = 0.8; one page either side, at pos ∓1/3, falls to the 0.75 floor
        	// and alpha 0.5.
        	float pos = position - 0.33333334f;
            if (pos < -1) { // [-Infinity,-1)
                ViewHelper.setAlpha(view, minAlpha);
            } else if (pos <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(minScale, 1 - Math.abs(pos));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // A shrunk page leaves a gap, so it moves toward the center by its horizontal
                // margin less half its vertical margin.
                if (pos < 0) {
                    ViewHelper.setTranslationX(view, horzMargin - vertMargin / 2);
                } else {
                    ViewHelper.setTranslationX(view, -horzMargin + vertMargin / 2);
                }
                ViewHelper.setScaleX(view, scaleFactor);
                ViewHelper.setScaleY(view, scaleFactor);
                ViewHelper.setAlpha(view, minAlpha + (scaleFactor - minScale) / (1 - minScale) * (1 - minAlpha));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
            	ViewHelper.setAlpha(view, minAlpha);
            }
        }
    };
	
	private class ColorAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			// In landscape, items 0 and size+1 become empty spacers that let the first and last
			// colors reach the center; in portrait the two trailing items are the empty ones.
			if(!isPortraitOrientation())
				position -= 1;
			if(position < 0 || position >= colors.size()) {
				view = new View(PhotoColorActivity.this);
			} else {
				view = createView(position);
				// Pre-applies the transform for position 1 (pos 2/3, scale 0.75, alpha 0.5) to the
				// page right of center, once, so it starts shrunk before any scroll callback.
				if(position == 1 && warmUp && !isPortraitOrientation()) {
					mPageTransformer.transformPage(view, 1);
					warmUp = false;
				}
				container.addView(view);
			}
			
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return colors.size() + 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public float getPageWidth(int position) {
			// A third of the width shows three landscape pages at once, which matches the 1/3
			// shift in the transformer.
			return isPortraitOrientation() ? 1f : 0.33333334f;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Position is the color index, but the trailing empty items fall outside the list, so the
		// label keeps the last color.
		if(position >= 0 && position < colors.size()) {
			label.setText(colors.get(position).name +" "+ selectedProduct.getName());
		}
		if(isPortraitOrientation())
			changeArrowVisibility(position);
	}

	/**
	 * Traced for 5 colors: item 0 hides previous; items 1 to 3 show both; item 4 hides next; the
	 * empty items 5 and 6 also hide next and snap back to item 4.
	 */
	private void changeArrowVisibility(int position) {
		if(position == 0) {
			prevColorButton.setVisibility(ImageButton.GONE);
			nextColorButton.setVisibility(ImageButton.VISIBLE);
			prevColorButton.setEnabled(false);
			nextColorButton.setEnabled(true);
		} else if(position > 0 && (position + 2) < colors.size()) {
			prevColorButton.setVisibility(ImageButton.VISIBLE);
			nextColorButton.setVisibility(ImageButton.VISIBLE);			
			prevColorButton.setEnabled(true);
			nextColorButton.setEnabled(true);
		} else if((position + 2) == colors.size()) {
			prevColorButton.setVisibility(ImageButton.VISIBLE);
			nextColorButton.setVisibility(ImageButton.VISIBLE);
			prevColorButton.setEnabled(true);
			nextColorButton.setEnabled(true);
		} else if((position + 1) >= colors.size()) {
			prevColorButton.setVisibility(ImageButton.VISIBLE);
			nextColorButton.setVisibility(ImageButton.GONE);
			prevColorButton.setEnabled(true);
			nextColorButton.setEnabled(false);
			pager.setCurrentItem(colors.size() - 1);
		}	
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Stores the product where onCreate reads it and starts the color step through the navigator.
	 */
	public static void launch(Navigator navigator, Visualization.Product product) {
		Bundle extras = new Bundle();
		extras.putSerializable(EXTRA_PRODUCT, product);
		navigator.launchPhotoAction(Navigator.Action.COLOR, extras);
	}

}
