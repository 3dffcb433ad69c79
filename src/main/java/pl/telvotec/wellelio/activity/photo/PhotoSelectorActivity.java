/*
 * Shows a horizontal pager of product previews for the category list passed in the launch extras,
 * with a label holding the current product's name and a select button that opens the next photo
 * step for that product. In portrait each page fills the screen and prev/next arrow buttons step
 * through the products. In landscape each page is a third of the width, one empty slot pads each
 * end of the adapter, and a page transformer shrinks and fades the side pages. onCreate loads the
 * products and wires the adapter and listener, then calls onPageSelected once so the label and
 * arrows match the first page.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.wellelio.smartbox.R;

import java.util.ArrayList;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.data.Visualization;
import pl.telvotec.wellelio.utils.ViewsTranslator;

import roboguice.inject.InjectView;

public class PhotoSelectorActivity extends BarActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Extras key for the category list: launch writes it and onCreate reads it back.
     */
    public static final String LIST = "list";
    @Inject
    ResourceManager mResourceManager;
    @InjectView(R.id.prev_product_button)    
    ImageButton prevProductButton;
    @InjectView(R.id.next_product_button)
    ImageButton nextProductButton;
    @InjectView(R.id.pager)
    ViewPager pager;
    @InjectView(R.id.next_btn)
    Button nextButton;
    @InjectView(R.id.label)
    TextView label;
    @Inject
    Navigator mNavigator;
    private ArrayList<String> mCategories;
    ArrayList<Visualization.Product> products;
    /**
     * True while the landscape pager still needs its one-time manual transform of the product at
     * index 1; cleared below API 11 and after that transform runs.
     */
    boolean warmUp = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_selector);
        // Set before the translation pass over the layout's text views runs.
        nextButton.setText("#{btn.select}");
        ViewsTranslator.translateTextViews(this);
        // getExtras() must not be null here; launch is the path that supplies the list.
        mCategories = getIntent().getExtras().getStringArrayList(LIST);
        // The product list fixes the page count, which is products.size() + 2, so an empty list
        // gives two blank pages.
        products = getDataManager().getVisualization().getProducts(mCategories);
        // The support ViewPager ignores page transformers before Honeycomb, so the manual warm-up
        // transform is switched off there as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            warmUp = false;
        }
        setPagerProperties();
        // ViewPager does not report its initial page, so the first product's label and arrows are
        // set by hand.
        onPageSelected(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Pager positions can run past the product list because of the two padding pages, so the
        // label is only updated for positions that index a product.
        if (position >= 0 && position < products.size())
        {
            label.setText(products.get(position).getName());
        }

        // The arrow buttons are only managed in portrait.
        if (isPortraitOrientation())
        {
            changeArrowVisibility(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    private void setPagerProperties()
    {
        pager.setAdapter(new PhotoAdapter());
        // Keeps up to five pages alive on each side of the current one.
        pager.setOffscreenPageLimit(5);
        pager.setOnPageChangeListener(this);
        if (!isPortraitOrientation())
        {
            // The transformer is only installed in landscape, where three narrow pages share the
            // screen and the side ones are shrunk.
            pager.setPageTransformer(true, mPageTransformer);
        }
    }

    public void onNextTapped(View view)
    {
        // Products without colors go straight to the orientation step with -1 as the color
        // argument; all others go to the color picker first.
        if (products.get(pager.getCurrentItem()).getColors().isEmpty())
        {
            PhotoOrientationActivity.launch(mNavigator, products.get(pager.getCurrentItem()), -1);
        }
        else
        {
            PhotoColorActivity.launch(mNavigator, products.get(pager.getCurrentItem()));
        }
    }

    public void nextProduct(View view)
    {
        // ViewPager clamps the requested index to its page range, so pressing at either end does
        // not throw.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void prevProduct(View view)
    {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    /**
     * Puts the category list under LIST and asks the navigator for the model-select screen, which
     * is this activity.
     */
    public static void launch(Navigator navigator, ArrayList<String> arr)
    {
        Bundle extras = new Bundle();
        extras.putStringArrayList(LIST, arr);
        navigator.launchPhotoAction(Navigator.Action.MODELSELECT, extras);
    }

    /**
     * Builds one image page per product, plus a blank page at each end of the count; in landscape
     * those blanks let the first and last products sit in the middle third.
     */
    private class PhotoAdapter extends PagerAdapter
    {
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // In landscape pager position 0 is the left padding, so positions shift down by one:
            // with 4 products, pager position 1 shows product 0 and position 5 falls outside the
            // list.
            if (!isPortraitOrientation())
            {
                position--;                
            }
            View view;
            if (position >= 0 && position < products.size())
            {
                view = createView(position);
                // Applies the transformer once by hand to the product at index 1, at transform
                // position 1, then clears warmUp so later pages rely on the pager's own calls.
                if (position == 1 && warmUp && !isPortraitOrientation())
                {
                    mPageTransformer.transformPage(view, 1);
                    warmUp = false;
                }
                container.addView(view);
            }
            else
            {
                // Positions outside the product list get an empty view that is returned without
                // being added to the container, so it takes a slot but shows nothing.
                view = new View(PhotoSelectorActivity.this);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        /**
         * With 4 products the pager has 6 positions in either orientation.
         */
        @Override
        public int getCount()
        {
            //one item left, one right to be able to shrink the view on both sides
            return products.size() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return products.get(position).getName();
        }

        @Override
        public float getPageWidth(int position)
        {
            // A width of one third puts three pages on screen in landscape.
            return isPortraitOrientation() ? 1 : (1 / 3f);
        }
    }

    /**
     * Loads the product's preview from the path the resource manager picks, showing the progress
     * drawable while it loads and a transparent image if loading is cancelled or fails. Tapping
     * the image smooth-scrolls the pager to this product index.
     */
    public View createView(final int position)
    {
        final Visualization.Product p = products.get(position);
        ImageView img = new ImageView(this);
        ImageLoader.getInstance().displayImage(mResourceManager.getBestPath(p.getPreviewUrl()), img,
                new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
                ((ImageView) view).setImageResource(R.drawable.prog);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
                ((ImageView) view).setImageResource(android.R.color.transparent);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                ((ImageView) view).setImageResource(android.R.color.transparent);
            }
            
        });

        img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pager.setCurrentItem(position, true);
            }
        });
        return img;
    }

    /**
     * Takes each page's position relative to the pager's left edge. Subtracting one third makes
     * the middle of the three visible pages read 0, so it is drawn at full size and opacity.
     */
    ViewPager.PageTransformer mPageTransformer = new ViewPager.PageTransformer()
    {
        @Override
        public void transformPage(View page, float position)
        {
            float MIN_SCALE = 0.75f;
            float MIN_ALPHA = 0.5f;

            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            position -= 0.33333334f;

            if (position < -1)
            { // [-Infinity,-1)
                /**
                 * this page is way off-screen to the left.
                 */
                ViewHelper.setAlpha(page, MIN_ALPHA);

            }
            else if (position <= 1)
            { // [-1,1]
                /**
                 * modify the default slide transition to shrink the page as
                 * well
                 */
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: position 0.1 gives scaleFactor 0.9 and alpha 0.5 + 0.15 / 0.25 * 0.5 =
                // 0.8; position 0.5 or beyond is held at scale 0.75 and alpha 0.5.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The shrunk page is pushed back toward the centre, by the horizontal margin less
                // half the vertical one, from whichever side it lies on.
                if (position < 0)
                {
                    ViewHelper.setTranslationX(page, horzMargin - vertMargin / 2);
                }
                else
                {
                    ViewHelper.setTranslationX(page, -horzMargin + vertMargin / 2);
                }

                /**
                 * Scale the page down (between MIN_SCALE and 1)
                 */
                ViewHelper.setScaleX(page, scaleFactor);
                ViewHelper.setScaleY(page, scaleFactor);

                /**
                 * Fade the page relative to its size.
                 */
                ViewHelper.setAlpha(page, MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            }
            else
            { // (1,+Infinity]
                /**
                 * this page is way off-screen to the right.
                 */
                ViewHelper.setAlpha(page, MIN_ALPHA);
            }
        }
    };

    /**
     * Portrait is the screen's configured orientation, whatever the device's natural one. The
     * result is read afresh on each call.
     */
    private boolean isPortraitOrientation()
    {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Shows and enables the arrows for a product index. With 4 products, index 0 hides prev,
     * indexes 1 and 2 show both, and index 3 or higher hides next. Indexes 4 and 5 are the blank
     * padding pages, so the pager is pulled back to index 3. An empty list takes the first branch
     * and hides both arrows.
     */
    private void changeArrowVisibility(int currentPosition)
    {
        if (currentPosition == 0)
        {
            prevProductButton.setVisibility(View.GONE);
            // Next only appears when there is a product to move to.
            nextProductButton.setVisibility(products.size() > 1 ? View.VISIBLE : View.GONE);

            prevProductButton.setEnabled(false);
            nextProductButton.setEnabled(products.size() > 1);
        }
        else if (currentPosition > 0 && currentPosition + 2 < products.size())
        {
            prevProductButton.setVisibility(View.VISIBLE);
            nextProductButton.setVisibility(View.VISIBLE);
            
            prevProductButton.setEnabled(true);
            nextProductButton.setEnabled(true);
        }
        else if (currentPosition + 2 == products.size())
        {
            prevProductButton.setVisibility(View.VISIBLE);
            nextProductButton.setVisibility(View.VISIBLE);
            
            prevProductButton.setEnabled(true);
            nextProductButton.setEnabled(true);

        }
        else if (currentPosition + 1 >= products.size())
        {
            prevProductButton.setVisibility(View.VISIBLE);
            nextProductButton.setVisibility(View.GONE);
            
            prevProductButton.setEnabled(true);
            nextProductButton.setEnabled(false);
            // Moves off any trailing padding page onto the last product; this fires onPageSelected
            // again with that index.
            pager.setCurrentItem(products.size() - 1);       
        }
    }
}
