package ru.ixrevia.common.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import java.io.FileNotFoundException;

/**
 * Adds /media URIs that forward to a wrapped MediaStore URI; all other URIs are handled by
 * FileProvider.
 */
public class CustomFileProvider extends FileProvider {
    public CustomFileProvider() {
        super();
    }

    /**
     * Returns the wrapped URI only for the exact path /media that carries a MediaStoreUri
     * parameter, and null otherwise.
     */
    private static Uri getMediaStoreUri(Uri uri) {
        String pathSegment = uri.getPath();
        if ("/media".equals(pathSegment)) {
            String uriStr = uri.getQueryParameter("MediaStoreUri");
            if (uriStr != null)
                return Uri.parse(uriStr);
        }
        return null;
    }

    public static Uri buildMediaUri(Context context, Uri mediaStoreUri, String path) {
        // The authority must match the provider declaration, which is the package name plus
        // ".provider".
        String authority = context.getPackageName() + ".provider";
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("media")
                .appendQueryParameter("MediaStoreUri", mediaStoreUri.toString())
                .appendQueryParameter("name", path)
                .build();
    }

    @Override
    public String getType(Uri uri) {
        Uri mediaUri = getMediaStoreUri(uri);
        if (mediaUri != null)
            return getContext().getContentResolver().getType(mediaUri);
        // Non-media URIs report the type resolved by FileProvider.
        return super.getType(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Uri mediaStoreUri = getMediaStoreUri(uri);
        if (mediaStoreUri != null) {
            return getContext().getContentResolver().openFileDescriptor(mediaStoreUri, mode);
        }
        else {
            return super.openFile(uri, mode);
        }
    }

    /**
     * copy contents of cursor into in-memory matrix cursor to allow using it after closing source
     * @param source may be null, which is allowed - in this case null returned
     * @return null if source is null, copy with same data otherwise
     */
    public static Cursor copyCursor(Cursor source) {
        if (source == null)
            return null;

        // Saves the caller's position so it can be put back after the full scan.
        int cursorPos = source.getPosition();
        source.moveToPosition(-1); //start of cursor

        String[] columnNames = source.getColumnNames();
        MatrixCursor target = new MatrixCursor(columnNames);

        int columns = source.getColumnCount();
        while (source.moveToNext()) {
            Object[] values = new Object[columns];
            for (int i = 0; i < columns; i++) {
                int fieldType = source.getType(i);

                // copying using the most appropriate method (which will be employed to read, later)
                if (fieldType == Cursor.FIELD_TYPE_BLOB) {
                    values[i] = source.getBlob(i);
                }
                else if (fieldType == Cursor.FIELD_TYPE_FLOAT) {
                    values[i] = source.getDouble(i);
                }
                else if (fieldType == Cursor.FIELD_TYPE_INTEGER) {
                    values[i] = source.getLong(i);
                }
                else if (fieldType == Cursor.FIELD_TYPE_STRING) {
                    values[i] = source.getString(i);
                }
                else if (fieldType == Cursor.FIELD_TYPE_NULL) {
                    values[i] = null;
                }
                else {
                    // Any field type outside the five Cursor types stops the copy.
                    throw new RuntimeException("Unknown fieldType (" + fieldType + ") for column" + i);
                }
            }
            target.addRow(values);
        }

        //get the cursor back to where it was
        source.moveToPosition(cursorPos);
        // The copy is placed at the same position, which is -1 if the source had not been moved
        // yet.
        target.moveToPosition(cursorPos);

        return target;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri mediaStoreUri = getMediaStoreUri(uri);
        if (mediaStoreUri != null) {
            // The query may return null, and copyCursor passes that null through.
            Cursor sourceCursor = getContext().getContentResolver().query(mediaStoreUri, projection, selection, selectionArgs, sortOrder);

            //copy cursor so the data stays usable after the source cursor is closed
            Cursor copy = copyCursor(sourceCursor);
            if (sourceCursor != null)
                sourceCursor.close();

            return copy;
        }
        else {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }
}
