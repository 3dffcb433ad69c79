/*
 * Shows one wholesaler passed in the intent. The top holds a header with its name, address and a
 * satellite map image, then a delimiter, then one list row per contact detail, and the bottom
 * holds a footer with a directions button. Each detail becomes a map of name, text and url, and
 * MultistyleSimpleAdapter draws the rows with different layouts for the first, middle and last
 * positions. Tapping a row that has a URL opens it with a view intent and logs an analytics event
 * chosen by its scheme. The directions button opens a navigation intent built from the address and
 * coordinate.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellelio.smartbox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.telvotec.commons.Utils;
import pl.telvotec.commons.map.MapUtils;
import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.Wholesaler;
import pl.telvotec.wellelio.fragment.MultistyleSimpleAdapter;

import roboguice.util.Ln;

public class WholesalerDetailsActivity extends BarListActivity {
  private static final String WHOLESALER = "wholesaler";

  private Wholesaler mWholesaler;

  private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
      // Items are the HashMaps built in onCreate. getItemAtPosition accounts for the header rows,
      // so pos can be used as given.
      HashMap<String, String> data = (HashMap<String, String>) adapter.getItemAtPosition(pos);
      String url = data.get("url");

      // Rows whose detail has no URL do nothing when tapped.
      if (url != null) {
        Intent intent;
        Uri uri = Uri.parse(url);
        intent = new Intent(Intent.ACTION_VIEW, uri);
        Ln.v("scheme: " + uri.getScheme());
        if (uri.getScheme().equals("e-mail")) {
          WellelioApplication.getInstance().trackEvent(Const.GACategoryShare, Const.GAShareEmail, "");
        } else if (uri.getScheme().equals("www")) {
          WellelioApplication.getInstance().trackEvent(Const.GACategoryShare, Const.GAShareWWW, "");
        } else if (uri.getScheme().equals("tel")) {
          WellelioApplication.getInstance().trackEvent(Const.GACategoryShare, Const.GAShareTel, "");
          // Phone numbers open the dialer with the number filled in rather than calling at once.
          intent.setAction(Intent.ACTION_DIAL);
        } else if( uri.getScheme().equals("fax")) {
            WellelioApplication.getInstance().trackEvent(Const.GACategoryShare, Const.GAShareFax, "");
        }

        // If the intent cannot start, for example because no app handles the scheme, the error is
        // logged and the screen stays open.
        try {
          startActivity(intent);
        } catch (Exception e) {
          Ln.e(e, "Unable to start activity");
        }
      }
    }
  };

  private View.OnClickListener mDirectionsBtnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      Intent intent = Utils.navigationIntent(mWholesaler.getAddress(), mWholesaler.getCoordinate());
        // The event is logged before the start attempt, so it is counted even when no maps app can
        // handle the intent.
        WellelioApplication.getInstance().trackEvent(Const.GACategoryShare, Const.GAShareRoute, "");
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Ln.e(e, "No maps application installed");
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.list);

    mWholesaler = (Wholesaler) getIntent().getSerializableExtra(WHOLESALER);

    ListView lv = getListView();

    LayoutInflater inflater = getLayoutInflater();

    lv.setDivider(null);
    lv.setBackgroundResource(R.drawable.list_bg_repeat);

    View header = inflater.inflate(R.layout.wholesaler_header, lv, false);
    // Both headers and the footer are added as non-selectable and before setListAdapter, which
    // older ListView versions require.
    lv.addHeaderView(header, null, false);
    lv.addHeaderView(inflater.inflate(R.layout.delimiter, lv, false), null, false);
    View footer = inflater.inflate(R.layout.wholesaler_footer, lv, false);
    lv.addFooterView(footer, null, false);

    ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

    for (Wholesaler.WholesalerDetail wd : mWholesaler.getDetails()) {
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("name", wd.getName());
      map.put("text", wd.getText());
      map.put("url", wd.getUrl());
      data.add(map);
    }

    String[] from = {"name", "text"};
    int[] to = {R.id.category_name, R.id.category_count};
      final int[] styles;
      // Each row gets one layout: a single row gets list_single, and otherwise the first is
      // list_header, the last is list_footer and those between are list_middle. Four rows give
      // header, middle, middle, footer. With two rows the loop does not run, and with none the
      // array is empty.
      styles = new int[data.size()];
      for( int i = 1; i < styles.length - 1; i++ )
      {
          styles[i] = R.layout.list_middle;
      }
      if( styles.length == 1)
      {
          styles[0] = R.layout.list_single;
      }
      else if( styles.length > 1)
      {
          styles[0] = R.layout.list_header;
          styles[ styles.length - 1] = R.layout.list_footer;
      }

    MultistyleSimpleAdapter adapter = new MultistyleSimpleAdapter(this, data, from, to, styles);

    setListAdapter(adapter);


    lv.setOnItemClickListener(mOnItemClickListener);

    footer.findViewById(R.id.directions_btn).setOnClickListener(mDirectionsBtnClickListener);
    ((TextView) header.findViewById(R.id.wholesaler_name)).setText(mWholesaler.getName());
    ((TextView) header.findViewById(R.id.wholesaler_address)).setText(mWholesaler.getAddress());
    ImageView image = (ImageView) header.findViewById(R.id.wholesaler_bg);

    int width = Utils.getDisplayWidthPx(this);
    // The map image is as wide as the display in pixels and 45% of that high, for example 1080 by
    // 486.
    String url = MapUtils.staticMapImageUrl(mWholesaler.getLongitude(), mWholesaler.getLatitude(),
        width, (int) (width * 0.45), 17, MapUtils.StaticMapType.SATELLITE, false);
    ImageLoader.getInstance().displayImage(url, image);

  }

  public static void launch(Activity activity, Wholesaler wholesaler) {
    Intent intent = new Intent(activity, WholesalerDetailsActivity.class);
    intent.putExtra(WHOLESALER, wholesaler);
    activity.startActivity(intent);
  }
}
