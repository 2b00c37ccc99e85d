/*
 * Stand-in for the phone's media provider (authority "media"), which Robolectric lacks. A scan
 * ("scan_file") files the path under images, video, audio or files by its extension and answers
 * with the item's content Uri; a query by "_data" finds a scanned item of the Uri's kind.
 */
package com.sec.android.directshare.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaProvider extends ContentProvider {
    private static final Pattern DATA = Pattern.compile(MediaStore.MediaColumns.DATA + " = '(.*)'");
    private final Map<String, Uri> scanned = new ConcurrentHashMap<>();

    static String kind(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (ext.matches("jpg|jpeg|png|gif|bmp|webp")) {
            return "images";
        } else if (ext.matches("mp4|3gp|mkv|avi|webm")) {
            return "video";
        } else if (ext.matches("mp3|m4a|ogg|wav|flac")) {
            return "audio";
        }
        return "file";
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            Uri uri = Uri.parse("content://media/external/" + kind(arg) + "/media/" + (scanned.size() + 1));
            scanned.put(arg, uri);
            System.out.println("[phone] media scan: " + arg + " -> " + uri);
            out.putParcelable(Intent.EXTRA_STREAM, uri);
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        Matcher m = DATA.matcher(selection == null ? "" : selection);
        if (m.matches()) {
            String path = m.group(1).replace("''", "'");
            Uri item = scanned.get(path);
            if (item != null && uri.getPathSegments().contains(item.getPathSegments().get(1))) {
                cursor.addRow(new Object[] {path});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
