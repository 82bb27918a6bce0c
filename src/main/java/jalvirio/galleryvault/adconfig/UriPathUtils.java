/*
 * Resolves a URI to a file path: a file: URI gives its own path, a content: URI is queried for the
 * DATA column of its first row, and any other scheme or an empty cursor gives null.
 */
package jalvirio.galleryvault.adconfig;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriPathUtils {

    /**
     * The file path behind a file: URI, or the DATA column behind a content: URI; null when there
     * is none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String path = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            // A failed query is logged, not thrown, and the method returns whatever path held,
            // null if no row was read.
            Logger.logException(e);
        }
        return path;
    }
}
