/*
 * Keeps offline copies of the media that product data refers to and rewrites references to use
 * them. URLs are gathered from product resource trees, product HTML bodies and the inspiration
 * resource's children, and each is stored in a cache directory under an MD5-based name. Enabling
 * the feature starts a background ResourceDownloaderTask, which records "downloading" and "retry"
 * flags in shared preferences so that resume() can restart an unfinished run after a restart. Byte
 * counts flow from WatchedBufferedOutputStream through the task's writeBytes() and
 * reportProgress() into mDownloadListener, which updates a notification and forwards each event to
 * the optional remote listener. mDownloader holds the single current task, and cancel() and
 * startOver() chain through postExecute() so that a new task starts only after the old one has
 * finished.
 */
package pl.telvotec.wellelio.data;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.wellelio.smartbox.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.telvotec.wellelio.activity.SettingsActivity;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

@Singleton
public class ResourceManager {

    /**
     * Preference keys: the user's on/off switch, a flag set while a run is in progress, and a flag
     * set when the last finished run had failed downloads.
     */
    private static final String SETTINGS_OFFLINE_ENABLED = "settings_offline_data";
    private static final String SETTINGS_OFFLINE_DOWNLOADING = "settings_offline_data_downloading";
    private static final String SETTINGS_OFFLINE_RETRY = "settings_offline_data_retry";

    @Inject
    DataManager mDataManager;

    @Inject
    SharedPreferences mPrefs;

    Context mContext;
    ResourceDownloaderTask mDownloader;
    ResourceDownloaderListener mRemoteListener;

    @Inject
    public ResourceManager(Context ctx) {
        // The application context is kept because this singleton outlives any activity; it is used
        // for the cache directory, notifications and new tasks.
        mContext = ctx.getApplicationContext();
    }

    public boolean isEnabled() {
        return mPrefs.getBoolean(SETTINGS_OFFLINE_ENABLED, false);
    }

    /**
     * Does not clear mDownloader at once. It registers a callback that clears the field from the
     * task's onFinally(), so until then mDownloader still points at the finishing task.
     */
    private void cancel() {
        if (mDownloader != null) {
            ResourceDownloaderTask task = mDownloader;
            // The callback is registered before cancel(true), so it is already in place whenever
            // the task's finally step runs.
            task.postExecute(new Function() {
                @Override
                public void call() {
                    mDownloader = null;
                }
            });
            task.cancel(true);
        }
    }

    public static interface Function {
        public void call();
    }

    /**
     * Creates a fresh task wired to mDownloadListener and starts it. This replaces mDownloader
     * even if an older reference is still held.
     */
    Function mRestart = new Function() {
        @Override
        public void call() {
            mDownloader = new ResourceDownloaderTask(mContext);
            mDownloader.setListener(mDownloadListener);
            mDownloader.execute();
        }
    };

    /**
     * Should be safe to call
     */
    public void startOver() {
        cancel();
        // If the cancelled task has not finished yet, postExecute() swaps its "clear field"
        // callback for mRestart, so the new task starts from the old one's onFinally(). If there
        // is no task, or it has already finished (postExecute returns false), the restart runs
        // immediately.
        if (mDownloader == null || !mDownloader.postExecute(mRestart)) {
            mRestart.call();
        }
    }

    /**
     * Returns a content-provider URI naming the cached file only when that file already exists on
     * disk. A null URL or an uncached URL gives null.
     */
    public String getPathForContentProvider(String originalUrl) {
        String result = null;
        if (originalUrl != null) {
            File local = getLocalFileLocation(originalUrl);
            if (local.exists()) {
                result = "content://com.wellelio.smartbox.offline/" + local.getName();
            }
        }
        return result;
    }

    public String getBestPath(String originalUrl) {
        String result = getPathForContentProvider(originalUrl);
        if (result == null) {
            // Falls back to the remote URL when no local copy exists, so callers always get
            // something they can load.
            result = originalUrl;
        }
        return result;
    }

    public String convertHtmlUsingLocalUrls(String original) {
        String result = original;
        HashSet<String> urls = new HashSet<String>();
        extractUrlsFromHtml(original, urls);
        for (String url : urls) {
            File local = getLocalFileLocation(url);
            if (local.exists()) {
                result = result.replace(url, "file://" + local.getAbsolutePath());
            }
        }
        return result;
    }

    public void setDownloadListener(ResourceDownloaderListener listener) {
        mRemoteListener = listener;
    }

    /**
     * Listener that the manager attaches to every task it creates. The notification objects are
     * built lazily and reused across runs, and mLastProgress throttles notification updates.
     */
    ResourceDownloaderListener mDownloadListener = new ResourceDownloaderListener() {

        NotificationManager mNotifyManager;
        NotificationCompat.Builder mBuilder;
        float mLastProgress = -1;

        // Builds the notification once; tapping it opens the settings screen, with CLEAR_TOP
        // reusing an existing instance.
        public void init() {
            if (mBuilder == null) {
                mNotifyManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(mContext);
                mBuilder.setContentTitle(mContext.getString(R.string.offlinedata_resource_download));
                mBuilder.setContentText(mContext.getString(R.string.offlinedata_resource_download_msg));
                mBuilder.setSmallIcon(R.drawable.ic_app);
                Intent i = new Intent(mContext, SettingsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, i, 0);
                mBuilder.setContentIntent(pIntent);
            }
        }

        @Override
        public void onStart() {
            init();
            // Resets the throttle baseline so the first progress value above 0.005 is shown.
            mLastProgress = 0;
            if (mRemoteListener != null) {
                mRemoteListener.onStart();
            }
        }

        @Override
        public void onProgress(float progress) {

            // Throttles notification updates to changes above 0.005 of the 0..1 range. From a last
            // value of 0.100, 0.104 is skipped and 0.106 posts. The remote listener still receives
            // every value.
            if (Math.abs(progress - mLastProgress) > 0.005f) {

                init();
                // Sets the progress indicator to a max value, the
                // current completion percentage, and "determinate"
                // state
                mBuilder.setProgress(1000, (int) (progress * 1000.0), false);

                // Issues the notification
                mNotifyManager.notify(0, mBuilder.build());
                mLastProgress = progress;
            }
            if (mRemoteListener != null) {
                mRemoteListener.onProgress(progress);
            }
        }

        @Override
        public void onFinished() {
            init();

            // Removes all of this app's notifications, not only the progress notification with id
            // 0.
            mNotifyManager.cancelAll();

            if (mRemoteListener != null) {
                mRemoteListener.onFinished();
            }
        }
    };

    public boolean isDownloading() {
        return mPrefs.getBoolean(SETTINGS_OFFLINE_DOWNLOADING, false);
    }

    public boolean needRetry() {
        return mPrefs.getBoolean(SETTINGS_OFFLINE_RETRY, false);
    }

    /**
     * To be called after inject. Will resume downloading if it is the case.
     */
    public void resume() {
        // Restarts only when the feature is on, a previous run left the downloading flag set (for
        // example, the process died mid-run), and no task is held in this instance.
        if (isEnabled()) {
            if (isDownloading() && mDownloader == null) {
                startOver();
            }
        }
    }

    public void setEnabled(boolean enabled) {
        // commit() writes the flag synchronously before the download starts or stops.
        mPrefs.edit().putBoolean(SETTINGS_OFFLINE_ENABLED, enabled).commit();
        if (enabled) {
            startOver();
        } else {
            cancel();
        }
    }

    /**
     * Fill result set with resources URLs.
     */
    private void extractUrlsFromResources(List<Resource> resources, Set<String> result) {

        // Recurses into children first, so a whole resource tree is flattened into the set. The
        // set removes duplicate URLs.
        for (Resource res : resources) {
            if (res.getSubresources().size() > 0) {
                extractUrlsFromResources(res.getSubresources(), result);
            }

            // For videos only the thumbnail is cached; the video URL itself is never added.
            if (res.getUrl() != null && !res.isVideo()) {
                result.add(res.getUrl());
            }
            if (res.getThumbUrl() != null) {
                result.add(res.getThumbUrl());
            }
        }
    }

    /**
     * Fill result set with HTML src attribute references + url() CSS references.
     */
    private void extractUrlsFromHtml(String html, Set<String> result) {

        // p1 captures a src attribute value, with or without quotes, up to a quote, space or '>';
        // for example, src="img/a.png" gives img/a.png. p2 captures CSS url(...) values, so
        // url('bg.jpg') gives bg.jpg. Relative values are kept as written.
        Pattern p1 = Pattern.compile("src=['\"]?([^'\" >]+)");
        Pattern p2 = Pattern.compile("url\\(['\"]?([^'\"\\) >]+)['\"]?\\)");

        Matcher m = p1.matcher(html);
        while (m.find()) {
            result.add(m.group(1));
        }
        m = p2.matcher(html);
        while (m.find()) {
            result.add(m.group(1));
        }

    }

    private Collection<String> getUrlsFromResources() {
        HashSet<String> result = new HashSet<String>();

        for (Product p : mDataManager.getProducts()) {
            if (p.getResources() != null) {
                extractUrlsFromResources(p.getResources(), result);
            }
            if (p.getBody() != null) {
                extractUrlsFromHtml(p.getBody(), result);
            }
        }

        Resource inspiration = mDataManager.getInspirationResource();
        if (inspiration != null) {
            // For inspiration, only the children are scanned, not the inspiration resource's own
            // URL or thumbnail.
            extractUrlsFromResources(inspiration.getSubresources(), result);
        }

        return result;
    }

    /**
     * Extract URLs from resource list passed by data manager, delete cached files that are no
     * longer needed and keep only the URLs that are not downloaded yet.
     */
    public Collection<String> getResourceUrlsForDownload() {
        HashSet<String> result = new HashSet<String>();

        result.addAll(getUrlsFromResources());

        // cleanup: delete cached files that are not needed any more
        HashSet<String> allHashes = new HashSet<String>();

        for (String url : result) {
            allHashes.add(localNameFromUrl(url));
        }

        File cacheDir = getCacheDir(mContext);
        // Any file in the cache directory whose name is not wanted is deleted, including leftover
        // ".download" temp files. Files that are wanted and already present are removed from
        // allHashes, which then holds only the names still missing.
        for (File f : cacheDir.listFiles()) {
            String name = f.getName();
            if (allHashes.contains(name)) {
                allHashes.remove(name);
            } else {
                f.delete();
            }
        }

        // Iterates over an array copy because URLs are removed from the set during the loop.
        String[] urlList = result.toArray(new String[0]);
        for (String url : urlList) {
            if (!allHashes.contains(localNameFromUrl(url))) {
                result.remove(url);
            }
        }

        return result;
    }

    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset. Each of the 16 digest bytes becomes
            // two hex digits, giving 32 characters.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // If MD5 is unavailable, a constant string is returned instead of a hash.
        return "buba";
    }

    /**
     * Local file name: MD5 of the URL followed by the extension of its path's last segment, if any.
     */
    private String localNameFromUrl(String url) {
        String ext = null;
        try {
            // URL.getFile() includes the query string. The text after the last dot becomes the
            // extension unless it contains '/'. "/img/pic.jpg" gives ".jpg"; "/v1.2/file" gives
            // none; "/a.png?x=1" gives ".png?x=1".
            String[] parts = new URL(url).getFile().split("\\.");
            if (parts.length > 1 && parts[parts.length - 1].indexOf('/') < 0) {
                ext = "." + parts[parts.length - 1];
            }
        } catch (MalformedURLException e) {

        }
        return md5(url) + ((ext != null) ? ext : "");
    }

    public File getLocalFileLocation(String url) {
        return new File(getCacheDir(mContext), localNameFromUrl(url));
    }

    /**
     * Check if external storage is built-in or removable.
     *
     * @return True if external storage is removable (like an SD card), false otherwise.
     */
    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        // Before API 9 the platform cannot say, so storage is treated as removable, and
        // getCacheDir() then uses internal storage.
        return true;
    }

    /**
     * Get the offline data directory (on mounted, non-removable external storage if available,
     * internal cache otherwise).
     *
     * @param context The context to use
     * @return The cache dir
     */
    public static File getCacheDir(Context context) {

        String uniqueName = "offlinedata";

        // External cache is used only when it is mounted and built in, so cached files do not
        // disappear when a card is removed.
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !isExternalStorageRemovable() ? context.getExternalCacheDir().getPath()
                        : context.getCacheDir().getPath();

        File res = new File(cachePath + File.separator + uniqueName);
        if (!res.exists()) {
            // Creates the "offlinedata" subdirectory on first use; later calls return the existing
            // directory.
            res.mkdirs();
        }
        return res;
    }

    /**
     * Discards every byte written to it.
     */
    public static class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
        }
    }

    public interface ResourceDownloaderListener {

        void onStart();

        void onProgress(float progress);

        void onFinished();

    }

    private interface OutputStreamWatcher {
        void writeBytes(long bytes);
    }

    /**
     * One download run. call() does the work, onSuccess() and onFinally() record the outcome in
     * preferences and notify the listener, and mPostExecute lets the manager chain a follow-up
     * action. Its mResourceManager and mPrefs fields are filled by injection.
     */
    private static class ResourceDownloaderTask extends RoboAsyncTask<Boolean> implements
            OutputStreamWatcher {

        @Inject
        ResourceManager mResourceManager;

        @Inject
        SharedPreferences mPrefs;

        /**
         * Atomic because cancel() may be called from a different thread than the download loop
         * that reads it.
         */
        AtomicBoolean mCancelled = new AtomicBoolean(false);
        private long mTotalFiles = 0;
        private long mFilesFetched = 0;
        ResourceDownloaderListener mListener;

        private long mCurrentFileSize = 0;
        private long mCurrentBytesDownloaded = 0;

        Function mPostExecute;
        boolean mExecuted = false;

        protected ResourceDownloaderTask(Context context) {
            super(context);
        }

        public void setListener(ResourceDownloaderListener listener) {
            mListener = listener;
        }

        @Override
        public Boolean call() throws Exception {
            // Setting downloading=true before any work means a process killed mid-run leaves the
            // flag set for resume().
            setPrefs(true, false);
            fireStart();
            boolean result = true;
            Collection<String> urlList = mResourceManager.getResourceUrlsForDownload();
            mTotalFiles = urlList.size();
            for (String url : urlList) {
                // Cancellation is checked only between files and returns true, so a cancelled run
                // is not marked as needing a retry.
                if (mCancelled.get()) {
                    return true;
                }
                if (!safeDownload(url)) {
                    // One failed file marks the run false, and onSuccess() then sets the retry
                    // flag, but the loop still attempts the remaining URLs.
                    result = false;
                }
            }
            return result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The flag is set first so the loop stops even if interruption does not end the
            // current request.
            mCancelled.set(true);
            return super.cancel(mayInterruptIfRunning);
        }

        protected boolean safeDownload(String url) {
            OutputStream o = null;
            try {

                Ln.v("Download: " + url);
                // Counted before the request, so the current file counts as started in
                // reportProgress() and a failed file still advances progress.
                mFilesFetched++;

                HttpRequest req = HttpRequest.get(url);
                if (req.ok()) {

                    mCurrentFileSize = req.contentLength();
                    mCurrentBytesDownloaded = 0;
                    reportProgress();

                    File result = mResourceManager.getLocalFileLocation(url);
                    // The data is written to a ".download" sibling and renamed only after a
                    // complete receive. A partial file never has the final name that
                    // getLocalFileLocation().exists() checks, and the next cleanup removes it.
                    File tempFile =
                            new File(result.getParentFile(), result.getName() + ".download");
                    o =
                            new WatchedBufferedOutputStream(new FileOutputStream(tempFile), this);

                    req.receive(o);
                    o.close();
                    tempFile.renameTo(result);

                    Ln.v("Saved to: " + result);

                    return true;
                }
            } catch (Exception ex) {
                Ln.e(ex, "Unable to download " + url);
            } finally {
                try {
                    o.close();
                } catch (Exception ex) {

                }
            }
            Ln.v("Failed");
            return false;
        }

        protected void reportProgress() {
            // Completed files plus the fraction of the current file, both divided by the file
            // count. With 4 files, the 2nd in progress and 300 of 1000 bytes received: 1/4 + 0.3/4
            // = 0.325. An unknown length (contentLength of 0 or less) contributes 0.
            double fileprog = (double) (mFilesFetched - 1) / mTotalFiles;
            double innerprog = mCurrentFileSize > 0
                    ? (double) (mCurrentBytesDownloaded) / mCurrentFileSize / mTotalFiles : 0;
            float progress = (float) (fileprog + innerprog);
            fireProgress(progress);
        }

        protected void fireStart() {
            if (mListener != null) {
                mListener.onStart();
            }
        }

        protected void fireProgress(float progress) {
            if (mListener != null) {
                mListener.onProgress(progress);
            }
        }

        protected void fireFinished() {
            if (mListener != null) {
                mListener.onFinished();
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // A cancelled run clears both flags so that resume() will not restart it.
            if (mCancelled.get()) {
                setPrefs(false, false);
            }
            fireFinished();
            // mExecuted is set before the callback runs, so a postExecute() made later returns
            // false and the caller acts itself.
            mExecuted = true;
            if (mPostExecute != null) {
                mPostExecute.call();
            }
        }

        /**
         * Setup function to be called after execution.
         *
         * @return true if still not executed
         */
        public boolean postExecute(Function pe) {
            // Returns true when the callback will still run from onFinally(). It returns false
            // when the task has already finished, in which case the callback is stored but never
            // called.
            mPostExecute = pe;
            if (!mExecuted) {
                return true;
            }
            return false;
        }

        @Override
        protected void onSuccess(Boolean t) throws Exception {
            // Retry is needed exactly when at least one download failed.
            setPrefs(false, !t);
        }

        private void setPrefs(boolean downloading, boolean needRetry) {
            SharedPreferences.Editor e = mPrefs.edit();
            e.putBoolean(SETTINGS_OFFLINE_DOWNLOADING, downloading);
            e.putBoolean(SETTINGS_OFFLINE_RETRY, needRetry);
            e.commit();
        }

        @Override
        public void writeBytes(long bytes) {
            // Called for every write to the watched stream while req.receive() copies the
            // response.
            mCurrentBytesDownloaded += bytes;
            reportProgress();
        }

    }

    /**
     * Reports the byte counts of writes to an OutputStreamWatcher. Bytes are counted as they enter
     * the buffer, not when they reach the file.
     */
    private static class WatchedBufferedOutputStream extends BufferedOutputStream {

        OutputStreamWatcher mWatcher;

        public WatchedBufferedOutputStream(OutputStream out, OutputStreamWatcher watcher) {
            super(out);
            mWatcher = watcher;
        }

        private void notify(int inc) {
            mWatcher.writeBytes(inc);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            // Calls the superclass's three-argument write directly instead of the overridden one,
            // so each byte is reported once rather than twice.
            super.write(buffer, 0, buffer.length);
            notify(buffer.length);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
            super.write(buffer, offset, count);
            notify(count);
        }

        @Override
        public synchronized void write(int oneByte) throws IOException {
            super.write(oneByte);
            notify(1);
        }

    }

}
