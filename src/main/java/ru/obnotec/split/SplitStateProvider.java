/*
 * Exposes one read-only value to other processes through call. The "visibility" method returns a
 * Bundle whose "visible" flag is true only while SplitService has a live instance with splitActive
 * set. The query, insert, delete and update methods throw UnsupportedOperationException and
 * getType returns null, so call is the only working entry.
 */
package ru.obnotec.split;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public final class SplitStateProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        // No setup is needed, since state is read from SplitService on each call.
        return true;
    }

    @Override
    public final Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArguments,
            String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Bundle call(String authority, String method, String argument, Bundle extras) {
        // The permission check runs before the method name is looked at, so a caller without
        // READ_STATE gets a SecurityException even for unknown methods.
        getContext().enforceCallingPermission(
                "ru.obnotec.split.permission.READ_STATE",
                "Split state is private");
        // Any other method name gets null rather than an empty Bundle.
        if (!"visibility".equals(method)) return null;
        SplitService service = SplitService.instance;
        Bundle result = new Bundle();
        result.putBoolean("visible", service != null && service.splitActive);
        return result;
    }
}
