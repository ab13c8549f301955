/*
 * Serves files from the app's cache/shared folder to other apps through content URIs built by
 * uriFor. Names are resolved only against that folder, and files are opened read-only. query
 * reports the display name and size that share targets ask for, and getType picks the MIME type
 * from the file extension. Insert, delete and update change nothing.
 */
package com.zalvarex.muezzin;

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

// FileProvider-style provider that serves cache/shared files to other apps via a
// content:// URI, so a share intent can attach an image/file.
public class ShareProvider extends ContentProvider {

    static File sharedDir(Context ctx) {
        // Created on demand, so callers can write into it right after this call.
        File d = new File(ctx.getCacheDir(), "shared");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static Uri uriFor(Context ctx, File f) {
        // Only the file name goes into the URI, so a file outside sharedDir cannot be resolved
        // back by fileFor.
        return Uri.parse("content://com.zalvarex.muezzin.share/" + f.getName());
    }

    private File fileFor(Uri u) {
        String name = u.getLastPathSegment();
        // Names containing a slash or ".." are refused, so lookups stay directly inside the shared
        // folder.
        if (name == null || name.contains("/") || name.contains("..")) return null;
        return new File(sharedDir(getContext()), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        if (n != null && n.endsWith(".png")) return "image/png";
        if (n != null && n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] sa, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File f = fileFor(uri);
        // Always returns one row; an unknown or missing file reports size 0 instead of throwing.
        c.addRow(new Object[]{uri.getLastPathSegment(), (f != null && f.exists()) ? f.length() : 0L});
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s2, String[] a) { return 0; }
}
