// Stand-in for the support library's android.support.v4.content.FileProvider (served only as an
// AAR): the members the app calls (getPathStrategy, SimplePathStrategy.mRoots and .mAuthority) and
// a provider that lets another app read the files under the configured roots.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Content URIs are "content://authority/root name/path below the root".
 */
public class FileProvider extends ContentProvider {

    public static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public interface PathStrategy {
        File getFileForUri(Uri uri);
    }

    public static class SimplePathStrategy implements PathStrategy {

        public final String mAuthority;
        // Root name -> canonical root folder.
        public final HashMap<String, File> mRoots = new HashMap<>();

        public SimplePathStrategy(String authority) {
            mAuthority = authority;
        }

        @Override
        public File getFileForUri(Uri uri) {
            String path = uri.getEncodedPath();
            int split = path.indexOf('/', 1);
            File root = split > 0 ? mRoots.get(Uri.decode(path.substring(1, split))) : null;
            if (root == null)
                throw new IllegalArgumentException("Unable to find configured root for " + uri);

            File file;
            try {
                file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
            }
            if (!file.getPath().startsWith(root.getPath()))
                throw new SecurityException("Resolved path jumped beyond configured root");
            return ( file );
        }
    }

    /**
     * Reads the roots from the provider's FILE_PROVIDER_PATHS meta-data xml; only files-path
     * entries (below the app's files folder) are known.
     */
    public static PathStrategy getPathStrategy(Context context, String authority) {
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null)
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
        if (in == null)
            throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");

        try {
            int type;
            while ((type = in.next()) != XmlResourceParser.END_DOCUMENT) {
                if (type == XmlResourceParser.START_TAG && "files-path".equals(in.getName())) {
                    String name = in.getAttributeValue(null, "name");
                    String path = in.getAttributeValue(null, "path");
                    // Only files-path entries become roots; the library also reads cache-path,
                    // external-path and its other root tags.
                    strategy.mRoots.put(name, new File(context.getFilesDir(), path != null ? path : "").getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        } finally {
            in.close();
        }
        return ( strategy );
    }

    @Override
    public boolean onCreate() {
        // The library also checks in attachInfo that the provider is not exported and grants URI
        // permissions; this stub checks neither.
        return ( true );
    }

    public File getFile(Uri uri) {
        // The meta-data is parsed anew on every call, whereas the library caches the strategy per
        // authority.
        return ( getPathStrategy(getContext(), uri.getAuthority()).getFileForUri(uri) );
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ( ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode)) );
    }

    /**
     * The display name and size of the file, the columns a receiving app asks for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFile(uri);
        // Both columns are always returned, whatever the projection asks for; the library returns
        // only the requested ones.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return ( cursor );
    }

    @Override
    public String getType(Uri uri) {
        String name = getFile(uri).getName();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return ( mime != null ? mime : "application/octet-stream" );
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's provider deletes the file and returns 1 or 0; this stub throws instead.
        throw new UnsupportedOperationException("No external deletes");
    }
}
