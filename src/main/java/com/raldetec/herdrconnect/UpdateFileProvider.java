/*
 * Exposes downloaded update APKs from the cache's updates directory to other apps as read-only
 * content URIs. uriFor builds the URI that the installer intent carries. Every read path (getType,
 * openFile, query) goes through resolveUri, which checks the authority and the two-segment path,
 * then resolveApkFile, which checks the file name pattern and confirms the file sits directly in
 * the updates directory. Writes are refused.
 */
package com.raldetec.herdrconnect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/** Serves cached update APKs read-only from the cache's updates directory. */
public final class UpdateFileProvider extends ContentProvider {
    /**
     * Matches only a bare file name with three numeric version parts, such as
     * Herdr-Connect-Android-1.2.3.apk, so names with slashes or dots outside that shape cannot get
     * through.
     */
    static final Pattern APK_NAME = Pattern.compile("^Herdr-Connect-Android-\\d+\\.\\d+\\.\\d+\\.apk$");
    private static final String APK_MIME = "application/vnd.android.package-archive";
    static Uri uriFor(Context context, String filename) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updateprovider")
                .appendPath("update").appendPath(filename).build();
    }
    static File resolveApkFile(File cacheDir, String filename) throws IOException {
        if (cacheDir == null || filename == null || !APK_NAME.matcher(filename).matches())
            throw new SecurityException("허용되지 않은 업데이트 파일입니다.");
        // Both paths are made canonical before comparing, so symlinks and relative parts are
        // resolved first. A link inside updates that points elsewhere therefore resolves to a
        // different parent and is refused.
        File updatesDir = new File(cacheDir, "updates").getCanonicalFile();
        File target = new File(updatesDir, filename).getCanonicalFile();
        if (!updatesDir.equals(target.getParentFile()))
            throw new SecurityException("허용되지 않은 업데이트 경로입니다.");
        return target;
    }

    /**
     * A bad authority or path shape throws SecurityException. A missing file or a failure to
     * resolve the path throws FileNotFoundException.
     */
    private File resolveUri(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null || uri == null) throw new FileNotFoundException("잘못된 업데이트 URI입니다.");
        if (!(context.getPackageName() + ".updateprovider").equals(uri.getAuthority()))
            throw new SecurityException("잘못된 업데이트 제공자입니다.");
        List<String> segments = uri.getPathSegments();
        // Exactly two segments are required, "update" followed by the file name, matching what
        // uriFor produces.
        if (segments == null || segments.size() != 2 || !"update".equals(segments.get(0)))
            throw new SecurityException("잘못된 업데이트 경로입니다.");
        try {
            File file = resolveApkFile(context.getCacheDir(), segments.get(1));
            if (!file.isFile()) throw new FileNotFoundException("업데이트 파일을 찾을 수 없습니다.");
            return file;
        } catch (SecurityException e) { throw e; }
        catch (IOException e) { throw new FileNotFoundException("업데이트 파일을 열 수 없습니다."); }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Any URI that fails validation, or whose file is missing, gets a null type instead of an
     * exception.
     */
    @Override public String getType(Uri uri) { try { resolveUri(uri); return APK_MIME; } catch (Exception e) { return null; } }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain "r" is accepted; "rw", "w" and the like are refused before any path is
        // resolved.
        if (!"r".equals(mode)) throw new SecurityException("읽기 전용 업데이트 파일입니다.");
        return ParcelFileDescriptor.open(resolveUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        // A missing file yields a null cursor, but a wrong authority or path still throws
        // SecurityException to the caller.
        File file; try { file = resolveUri(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection, the display name and size columns are returned. Columns this
        // provider does not know are filled with null.
        String[] cols = projection != null && projection.length > 0 ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = file.length();
            else row[i] = null;
        }
        cursor.addRow(row); return cursor;
    }
    /**
     * Inserts, deletes and updates all throw, so the provider can only be read.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
