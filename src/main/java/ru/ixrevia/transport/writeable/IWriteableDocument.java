/*
 * Adds opening an output stream and deleting the stored document, both through a Context, to the
 * readable document contract.
 */
package ru.ixrevia.transport.writeable;

import android.content.Context;
import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;

public interface IWriteableDocument extends Parcelable, IReadableDocument {
    OutputStream openOutputStream(Context appContext) throws IOException;
    void delete(Context appContext);
}
