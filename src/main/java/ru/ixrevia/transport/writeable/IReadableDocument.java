/*
 * Declares a parcelable, readable document: its MIME type, name and Uri, plus its size, file path
 * and an input stream, each obtained through a Context.
 */
package ru.ixrevia.transport.writeable;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import java.io.InputStream;

public interface IReadableDocument extends Parcelable {
    String getMimeType();
    long getSize(Context appContext);
    String getFilePath(Context appContext);
    InputStream openInputStream(Context appContext);
    String getName();
    Uri getUri();
}
