/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), a part of the device that
 * Robolectric lacks; tests register it with Robolectric.setupContentProvider(MediaStoreHost.class,
 * MediaStore.AUTHORITY). It does what the app's documents (ru.ixrevia.transport.writeable) ask of
 * it from API 29 on: insert a row (RELATIVE_PATH, DISPLAY_NAME, MIME_TYPE, IS_PENDING, ...) and
 * get content://media/<volume>/<collection>/<id>; open the row's file for writing and reading;
 * update (IS_PENDING 0 once written); query _data, _display_name, _size, mime_type and the other
 * stored columns; getType; delete. Each row's file lies at <external storage>/<relative path>/
 * <display name>, as on a device; a name already taken in that folder gets " (n)" before its
 * extension, as the media provider does.
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreHost extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // Documents is the default for every collection, whereas the media provider picks one by
        // collection, such as Pictures for images.
        if (relativePath == null) relativePath = Environment.DIRECTORY_DOCUMENTS;
        if (!relativePath.endsWith("/")) relativePath += "/";
        File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
        dir.mkdirs();
        File file = uniqueFile(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        return file;
    }

    private synchronized ContentValues row(Uri uri) {
        try {
            return rows.get(ContentUris.parseId(uri));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) throw new FileNotFoundException("No item at " + uri);
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        // Selection, its arguments and the sort order are ignored: an item URI gives its own row,
        // any other URI gives every row of every volume and collection, where the media provider
        // filters by all of these.
        ContentValues one = row(uri);
        if (one != null) {
            found.add(one);
        } else {
            synchronized (this) {
                found.addAll(rows.values());
            }
        }
        if (projection == null) {
            projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.IS_PENDING};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = OpenableColumns.SIZE.equals(projection[i])
                        ? new File(row.getAsString(MediaStore.MediaColumns.DATA)).length()
                        : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Selection is ignored and only item URIs match; a collection URI updates no rows here,
        // unlike the media provider.
        ContentValues row = row(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // As in update, only item URIs match and the selection is ignored.
        ContentValues row = row(uri);
        if (row == null) return 0;
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        rows.remove(ContentUris.parseId(uri));
        return 1;
    }
}
