/*
 * Content provider that only opens files, and only for reading. The URI's authority picks the
 * directory: ResourceManager's cache dir for the offline authority, the app cache dir for any
 * other. The last path segment names the file. getType guesses a MIME type from the extension,
 * while query, insert, delete and update do nothing.
 */
package pl.telvotec.wellelio.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only access to cached files: content://com.wellelio.smartbox.offline/NAME serves the
 * offline data of ResourceManager, content://com.wellelio.smartbox.files/NAME the app's cache
 * dir.
 */
public class CacheFileProvider extends ContentProvider {

    private static final String OFFLINE = "com.wellelio.smartbox.offline";

    @Override
    public boolean onCreate() {
        return true;
    }

    private File getFile(Uri uri) {
        File dir = OFFLINE.equals(uri.getAuthority())
                ? ResourceManager.getCacheDir(getContext()) : getContext().getCacheDir();
        // Only the last segment is used, so a path a/b.csv resolves to b.csv directly under the
        // chosen directory.
        return new File(dir, uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        // An extension the platform map does not know, or no extension at all, yields
        // application/octet-stream.
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
