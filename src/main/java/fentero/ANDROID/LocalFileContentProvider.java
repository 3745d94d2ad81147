/*
 * A content provider that only opens files: openFile hands the URI path to
 * MANAGER.openAssetDescriptor, while query, insert, update, delete and getType all throw
 * UnsupportedOperationException. constructUri builds, from relative resource names, the content
 * URIs that lead here.
 */
package fentero.ANDROID;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class LocalFileContentProvider extends ContentProvider {
	
	public static String constructUri(final String resourceName) {
		Uri uri = Uri.parse(resourceName);
        return (uri.isAbsolute()) ?
                resourceName : "content://com.dunamis" + resourceName;
	}
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful load; there is nothing to set up.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
    	System.out.println("LocalFileContentProvider.openFile:"+uri.getPath());
    	// Only the path part of the URI is used and mode is ignored, so every open returns
    	// whatever MANAGER gives for that path.
    	return MANAGER.openAssetDescriptor(uri.getPath());
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
