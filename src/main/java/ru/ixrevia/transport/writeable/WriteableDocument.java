/*
 * Describes one document to be written, either as a MediaStore entry addressed by a content Uri on
 * API 29 and later or as a plain file path on earlier versions. The Build.VERSION check in each
 * method picks which field is used. Writing opens a stream that may wrap the bytes in a
 * single-entry zip. Closing that stream finishes the write: on API 29+ it closes the file
 * descriptor and clears the pending flag, and on earlier versions it schedules a media scan. The
 * instance travels between components as a Parcelable.
 */
package ru.ixrevia.transport.writeable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WriteableDocument implements IWriteableDocument {
    private static final String TAG = WriteableDocument.class.getSimpleName();

    private final String name;
    private final String title;
    private final String mimeType;
    private final long size;
    private final long lastModified;
    /**
     * When true, written bytes go into a zip whose single entry is named by name.
     */
    private final boolean zipped;
    /**
     * The public constructors set exactly one of uri and filePath; the other stays null.
     */
    private final Uri uri;
    private final String filePath;

    /**
     * Descriptor of the open MediaStore write on API 29+; it is non-null while a write stream is
     * open and is never written to the parcel.
     */
    private transient ParcelFileDescriptor descriptor;

    public WriteableDocument (String name, String title, String mimeType,
                              long size, long lastModified,
                              boolean zipped, Uri uri) {
        this.name = name;
        this.title = title;
        this.mimeType = mimeType;
        this.size = size;
        this.lastModified = lastModified;
        this.zipped = zipped;
        this.uri = uri;
        this.filePath = null;
    }

    public WriteableDocument (String name, String title, String mimeType,
                              long size, long lastModified,
                              boolean zipped, File target) {
        this.name = name;
        this.title = title;
        this.mimeType = mimeType;
        this.size = size;
        this.lastModified = lastModified;
        this.zipped = zipped;
        this.uri = null;
        filePath = target.getAbsolutePath();
    }

    /**
     * Only one write may be open at a time on API 29+: the descriptor check throws until closing
     * the stream clears the descriptor in clearPending. The legacy branch creates missing parent
     * directories first.
     */
    private OutputStream openWriteStream(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 29) {
            if (descriptor != null) throw new IOException("File already open");
            descriptor = context.getContentResolver().openFileDescriptor(uri, "w");
            Context finalContext = appContext;
            return new CallbackOutputStream(
                    new FileOutputStream(descriptor.getFileDescriptor()),
                    () -> finishWrite(finalContext)
            );
        } else {
            File target = new File(filePath);
            File directory = target.getParentFile();
            if (! directory.exists()) directory.mkdirs();
            Context finalAppContext = appContext;
            return new CallbackOutputStream(new FileOutputStream(target),
                    () -> finishWriteLegacy(finalAppContext, target));
        }
    }
    private void finishWrite(Context appContext) {
        clearPending(appContext);
    }
    private void finishWriteLegacy(Context appContext, File target) {
        scheduleMediaScan(appContext, target);
    }
    /**
     * Null MIME types let the scanner infer them from the file, and no completion callback is
     * registered.
     */
    private static void scanMediaFile(Context context, String target) {
        MediaScannerConnection.scanFile(
                context,
                new String[] { target },
                null,
                null
        );
    }
    /**
     * Posts the scan to the main looper 2000 ms after the write stream closes; only the path
     * string is captured.
     */
    private void scheduleMediaScan(Context appContext, File target) {
        String path = target.getAbsolutePath();
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> scanMediaFile(appContext, path),
                2000
        );
    }
    /**
     * Closes the write descriptor, logging rather than throwing on failure, then sets IS_PENDING
     * to 0 so the entry that build created as pending becomes visible. The constant is the shared
     * MediaColumns column, so it also applies to document entries.
     */
    private void clearPending(Context appContext) {
        if (descriptor != null) {
            try { descriptor.close(); }
            catch (Exception e) { Log.e(TAG, "onDoneQ: ", e); }
            descriptor = null;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
        appContext.getContentResolver().update(uri, contentValues, null, null);
    }

    /**
     * Returns the stored MIME type, or else one guessed from getExtension, so a zipped document
     * gets the zip type. Returns null when there is no extension or the map does not know it.
     */
    public String getMimeType() {
        String mime = mimeType;
        if (mime == null) {
            String extension = getExtension();
            if (extension != null)
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mime;
    }

    /**
     * API 29+ removes the MediaStore entry by Uri; earlier versions delete the file and ignore
     * whether that succeeded.
     */
    @Override
    public void delete(Context appContext) {
        if (Build.VERSION.SDK_INT >= 29) {
            appContext.getContentResolver().delete(uri, null, null);
        } else {
            new File(filePath).delete();
        }
    }

    /**
     * With zipping on, the returned ZipOutputStream already has its one entry open, and closing it
     * finishes the archive before closing the callback stream, which triggers the finish step. For
     * example, the name "report.pdf" becomes the entry inside the file the builder named
     * "report.zip".
     */
    @Override
    public OutputStream openOutputStream(Context appContext) throws IOException {
        OutputStream stream = openWriteStream(appContext);
        if (zipped) {
            ZipOutputStream zip = new ZipOutputStream(stream);
            zip.putNextEntry(new ZipEntry(name));
            return zip;
        } else {
            return stream;
        }
    }
    /**
     * Takes the text after the last dot, so "clip.tar.gz" gives "gz" and "README" gives null; a
     * zipped document always reports "zip".
     */
    public String getExtension() {
        if (zipped) return "zip";
        int dotPos = name.lastIndexOf(".");
        if (dotPos >= 0) return name.substring(dotPos + 1);
        else return null;
    }

    @Override
    public String getName() { return name; }

    /**
     * API 29+ reads OpenableColumns.SIZE from the first row of a query on the Uri; earlier
     * versions use File.length, which is 0 for a missing file.
     */
    @Override
    public long getSize(Context appContext) {
        if (Build.VERSION.SDK_INT >= 29) {
            Cursor cursor = appContext.getContentResolver().query(
                    uri,
                    new String[]{OpenableColumns.SIZE},
                    null,
                    null,
                    null
            );
            cursor.moveToFirst();
            long size = cursor.getLong(0);
            cursor.close();
            return size;
        }
        else return new File(filePath).length();
    }

    /**
     * API 29+ reads the DATA column for the Uri, and logs and returns null if the query or read
     * fails; earlier versions return the stored path.
     */
    @Override
    public String getFilePath(Context appContext) {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                Cursor cursor = appContext.getContentResolver().query(
                        uri,
                        new String[]{MediaStore.MediaColumns.DATA},
                        null, null, null
                );
                try {
                    cursor.moveToFirst();
                    return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "getFilePath: ", e);
                return null;
            }
        }
        else return filePath;
    }

    @Override
    public int describeContents() { return 0; }
    /**
     * Field order here must match the Parcel constructor exactly; zipped is stored as one byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.title);
        dest.writeString(this.mimeType);
        dest.writeLong(this.size);
        dest.writeLong(this.lastModified);
        dest.writeByte(this.zipped ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.filePath);
    }

    protected WriteableDocument(Parcel in) {
        this.name = in.readString();
        this.title = in.readString();
        this.mimeType = in.readString();
        this.size = in.readLong();
        this.lastModified = in.readLong();
        this.zipped = in.readByte() != 0;
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.filePath = in.readString();
    }

    public static final Parcelable.Creator<WriteableDocument> CREATOR = new Parcelable.Creator<WriteableDocument>() {
        @Override
        public WriteableDocument createFromParcel(Parcel source) {
            return new WriteableDocument(source);
        }

        @Override
        public WriteableDocument[] newArray(int size) {
            return new WriteableDocument[size];
        }
    };

    /**
     * API 29+ opens a read descriptor, and CallbackInputStream closes it once the returned stream
     * is closed. An IOException such as a missing file is rethrown unchecked through sneakyThrow,
     * so callers can still receive it even though the method declares none.
     */
    @Override
    public InputStream openInputStream(Context appContext) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ParcelFileDescriptor descriptor = appContext.getContentResolver().openFileDescriptor(
                        uri, "r"
                );
                return new CallbackInputStream(
                        new FileInputStream(descriptor.getFileDescriptor()),
                        descriptor::close
                );
            } else {
                return new FileInputStream(filePath);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
