/*
 * Shows the resource passed as a serializable extra as a list whose rows come from
 * ResourcesListAdapter, backed by the injected resource manager. A delimiter layout is inflated as
 * the list header above those rows.
 */
package pl.telvotec.wellelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.wellelio.smartbox.R;

import pl.telvotec.wellelio.data.Resource;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.fragment.ResourcesListAdapter;

public class ResourceBrowserActivity extends BarListActivity {

    public static final String RESOURCE = "res";

    @Inject
    ResourceManager mResourceManager;

    private Resource mResource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        mResource = (Resource) getIntent().getSerializableExtra(RESOURCE);
        getListView().setBackgroundResource(R.drawable.list_bg_repeat);
        // The header is added before setListAdapter; older platform versions of ListView reject
        // headers added after an adapter is set.
        getListView().addHeaderView(
                getLayoutInflater().inflate(R.layout.delimiter, getListView(),
                        false));

        setListAdapter(new ResourcesListAdapter(this, mResource,
                getListView(), mResourceManager));
    }

    public static void launch(Activity activity, Resource resource) {
        Intent i = new Intent(activity, ResourceBrowserActivity.class);
        // The resource must be serializable to travel as an intent extra.
        i.putExtra(RESOURCE, resource);
        activity.startActivity(i);
    }
}
