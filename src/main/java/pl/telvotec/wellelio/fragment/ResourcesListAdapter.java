/*
 * Lists a set of Resources with grouped row styles and opens a matching viewer when a row is
 * tapped. The constructor builds one map per resource for SimpleAdapter, chooses each row's layout
 * from its position, and registers the adapter as the list's click listener. A click goes to the
 * static handleOnResourceClick, which acts on the resource type: it starts an activity, sends a
 * YouTube intent, or, for PDF, runs ResourceDownloaderTask. That task finds a local copy or
 * downloads the file in the background, then offers a chooser to view it.
 */
package pl.telvotec.wellelio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;
import com.wellelio.smartbox.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.telvotec.commons.Utils;
import pl.telvotec.commons.util.ProgressAsyncTask;
import pl.telvotec.wellelio.WellelioApplication;
import pl.telvotec.wellelio.activity.ImageGalleryActivity;
import pl.telvotec.wellelio.activity.InspirationsActivity;
import pl.telvotec.wellelio.activity.ResourceBrowserActivity;
import pl.telvotec.wellelio.activity.VideoPlayerActivity;
import pl.telvotec.wellelio.activity.WebViewActivity;
import pl.telvotec.wellelio.data.Const;
import pl.telvotec.wellelio.data.Product;
import pl.telvotec.wellelio.data.Resource;
import pl.telvotec.wellelio.data.ResourceManager;

import roboguice.util.Ln;

public class ResourcesListAdapter extends MultistyleSimpleAdapter implements AdapterView.OnItemClickListener {

    public static final String AUTHORITY = "com.wellelio.smartbox.files";
    List<Resource> mResources;
    ResourceManager mResourceManager;
    Activity mActivity;

    /**
     * The keys match the from array given to the superclass. "count" is added only for resources
     * with children, so for the others SimpleAdapter binds an empty string to the count view.
     */
    private static ArrayList<Map<String, String>> resourcesData(List<Resource> resources) {
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (Resource resource : resources) {
            HashMap<String, String> record = new HashMap<String, String>();
            record.put("name", resource.getName());
            record.put("id", resource.getId());
            if (resource.hasChildren())
                record.put("count", Integer.toString(resource.getCount()));
            Ln.v("Record " + resource.getName());
            data.add(record);
        }
        return data;
    }

    /**
     * Example: one resource gives list_single. Two give header, footer. Three give header, middle,
     * footer. Zero give an empty array.
     */
    private static int[] rowStyles(List<Resource> resources) {
        int[] res = new int[resources.size()];
        // Fills only the inner rows, so the loop does nothing for fewer than three resources.
        for (int i = 1; i < res.length - 1; i++) {
            res[i] = R.layout.list_middle;
        }

        if (res.length == 1) {
            res[0] = R.layout.list_single;
        } else if (res.length > 1) {
            res[0] = R.layout.list_header;
            res[res.length - 1] = R.layout.list_footer;
        }

        return res;
    }

    public ResourcesListAdapter(Activity activity, List<Resource> resources, ListView listView, ResourceManager resourceManager) {
        super(activity, resourcesData(resources),
                new String[]{"name", "count"},
                new int[]{R.id.category_name, R.id.category_count},
                rowStyles(resources));
        mActivity = activity;
        mResources = resources;
        // This replaces any click listener already set on the list.
        listView.setOnItemClickListener(this);
        mResourceManager = resourceManager;
    }

    public ResourcesListAdapter(Activity activety, Product product, ListView listView, ResourceManager resourceManager) {
        this(activety, product.getResources(), listView, resourceManager);
    }

    public ResourcesListAdapter(Activity activity, Resource resource, ListView listView, ResourceManager mResourceManager) {
        this(activity, resource.getSubresources(), listView, mResourceManager);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is used instead of the position. Position counts header views, while
        // SimpleAdapter returns the row's own index as its id. Example: with ProductFragment's
        // single header, tapping the first resource gives position 1 and id 0, and id 0 indexes
        // mResources correctly.
        Resource resource = mResources.get((int) id);
        Ln.v("Clicked resource: " + position + ", " + id + ", " + resource.getId() + ", " + resource.getTypeString() + ", " + resource.getType());

        handleOnResourceClick(mActivity, resource, null, mResourceManager);
    }

    public static void handleOnResourceClick(Activity mActivity, Resource resource, Resource parent, ResourceManager resourceManager) {
        // Types not listed here do nothing. IMAGE opens only when a parent is given, and
        // onItemClick always passes null, so image rows in this list do nothing on click.
        switch (resource.getType()) {
            case GALLERY:
                ImageGalleryActivity.launch(mActivity, resource, null);
                break;
            case IMAGE:
                if (parent != null)
                    ImageGalleryActivity.launch(mActivity, resource, parent);
                break;
            case YOUTUBE:
                // Any exception, including the case where no app handles the vnd.youtube URI, is
                // logged and shown to the user as a video error toast.
                try {
                    String videoId = resource.getParsedYoutubeId();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                    intent.putExtra("VIDEO_ID", videoId);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    Ln.e(e, "Unable to start activity");
                    Utils.toastOnUiThread(mActivity, R.string.error_video);
                }
                break;
            case VIDEO:
                VideoPlayerActivity.launch(mActivity, resource);
                break;
            case WEB:
            case HTML:
                WebViewActivity.launch(mActivity, resource);
                break;
            case GROUP:
                ResourceBrowserActivity.launch(mActivity, resource);
                break;
            case PDF:
                // Records a download analytics event before the file is fetched.
                WellelioApplication.getInstance().trackEvent(Const.GACategoryDownload, Const.GADownloadPDF, "");
                loadAndLaunch(mActivity, resource, "application/pdf", resourceManager);
                break;
            case GRID:
                InspirationsActivity.launch(mActivity, resource);
                break;
        }
    }

    public static void loadAndLaunch(Activity activity, Resource resource, String contentType, ResourceManager resourceManager) {
        new ResourceDownloaderTask(activity, resource, contentType, resourceManager).execute();
    }

    public static class ResourceDownloaderTask extends ProgressAsyncTask<String> {

        Resource mResource;
        Activity mActivity;
        String mContentType;
        ResourceManager mResourceManager;

        protected ResourceDownloaderTask(Activity activity, Resource resource, String mContentType, ResourceManager resourceManager) {
            super(activity, -1, R.string.loading, true, true, true);
            mResource = resource;
            mActivity = activity;
            this.mContentType = mContentType;
            mResourceManager = resourceManager;
        }

        @Override
        public String call() throws Exception {
            // A non-null result means a local copy exists. That file is then made readable by
            // everyone and writable only by its owner, so the external viewer can open it through
            // a file URI.
            String local = mResourceManager.getPathForContentProvider(mResource.getUrl());
            String s;
            if (local != null) {
                File file = mResourceManager.getLocalFileLocation(mResource.getUrl());
                file.setReadable(true, false);
                file.setWritable(false, false);
                file.setWritable(true, true);

                s = Uri.fromFile(file).toString();
            } else {

                // send request
                HttpRequest r = HttpRequest.get(mResource.getUrl());
                // Any response other than OK raises an IOException instead of saving an error body
                // as a PDF.
                if (!r.ok()) {
                    throw new IOException("Unable to fetch data");
                }

                // create temp file
                File outputDir = getContext().getCacheDir();
                // The name, kept to one path segment and led by "pdf-" so that it has the three
                // characters File.createTempFile requires, is the prefix. Each download creates a
                // new file.
                File outputFile = File.createTempFile(
                        "pdf-" + mResource.getName().replace(File.separatorChar, '_'), ".pdf", outputDir);

                // save body to it
                r.receive(outputFile);
                // The cache directory is private to the app, so the file is made readable by
                // everyone for the viewer app that opens it.
                outputFile.setReadable(true, false);
                s = Uri.fromFile(outputFile).toString();
            }
            return s;
        }

        @Override
        protected void onSuccess(String t) throws Exception {
            checkCancelled();

            // The chooser uses the content type passed to loadAndLaunch, which
            // handleOnResourceClick sets to application/pdf.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(t), mContentType);
            getContext().startActivity(Intent.createChooser(i, getContext().getString(R.string.launch_pdf)));
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Logs the failure and shows a load-error toast through Utils.toastOnUiThread.
            Ln.e(e, "Unable to load data");
            Utils.toastOnUiThread(mActivity, R.string.error_load_resource);
        }
    }
}
