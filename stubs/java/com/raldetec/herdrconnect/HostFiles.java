package com.raldetec.herdrconnect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's document providers: content://host.files/ABSOLUTE/PATH serves the
 * host machine's file at that path, with its name and size, for the pickers' answers. Like a
 * phone's document provider it answers DocumentsContract.deleteDocument by deleting that file.
 */
public final class HostFiles extends ContentProvider {
    static final String AUTHORITY = "host.files";

    static Uri uri(File file) {
        return Uri.parse("content://" + AUTHORITY + Uri.encode(file.getAbsolutePath(), "/"));
    }

    private static File file(Uri uri) { return new File(uri.getPath()); }

    @Override public boolean onCreate() { return true; }
    /**
     * Every URI reports application/octet-stream here, whatever the file; a real document provider
     * reports the document's own MIME type.
     */
    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = file(uri).getName();
            else if (columns[i].equals(OpenableColumns.SIZE)) row[i] = file(uri).length();
        }
        cursor.addRow(row);
        return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public int delete(Uri uri, String selection, String[] args) { return file(uri).delete() ? 1 : 0; }
    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) return super.call(method, arg, extras);
        file(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class)).delete();
        return null;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
