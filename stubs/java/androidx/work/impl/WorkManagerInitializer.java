/*
 * Stand-in for androidx.work's initializer (see WorkManager): the content provider that the app's
 * manifest lists, created with the application, hands WorkManager its context.
 */
package androidx.work.impl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.WorkManager;

public class WorkManagerInitializer extends ContentProvider {

    @Override
    public boolean onCreate() {
        // The library's initializer also passes a default Configuration; here initialize takes
        // only the context.
        WorkManager.initialize(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
