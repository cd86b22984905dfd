/*
 * Collects a name, extension, subdirectory, MIME type, dates and a zip flag through chained
 * setters, and build then creates a WriteableDocument for them. On API 29+ build inserts a pending
 * MediaStore row into the collection for the media kind and passes its Uri on. Earlier versions
 * compute a File under a public directory chosen at construction. The name must be set before
 * build or getAbsolutePath, since both read baseName and extension.
 */
package ru.ixrevia.transport.writeable;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WriteableDocumentBuilder {
    private String baseName;
    private String subDirectory;
    private String mimeType;
    private String extension;
    private boolean zipped;

    private final File directory;
    private final Context appContext;

    private long dateTaken;
    private long dateAdded;

    private final MediaKind mediaKind;

    /**
     * The legacy directory is DCIM for videos and Documents for documents on API 19+, and it falls
     * back to the external storage root otherwise.
     */
    public WriteableDocumentBuilder(Context appContext, MediaKind mediaKind) {
        this.appContext = appContext.getApplicationContext();
        this.mediaKind = mediaKind;
        File directory = Environment.getExternalStorageDirectory();
        switch (mediaKind) {
            case Video:
                directory = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM
                );
                break;
            case Document:
                if (Build.VERSION.SDK_INT >= 19) {
                    directory = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOCUMENTS
                    );
                }
                break;
        }
        this.directory = directory;
    }

    /**
     * The base name "clip" with extension "mp4" gives "clip.mp4"; with zipping on it gives
     * "clip.zip" whatever the extension.
     */
    private String buildFileName() {
        return baseName + (zipped ? ".zip" : "." + extension);
    }

    public WriteableDocument build() {
        String fileName = buildFileName();

        // The resolved type is kept in the field, so a later build reuses it. A zipped document is
        // typed from "zip", a document with no extension falls back to application/octet-stream,
        // and an unknown extension leaves the type null.
        if (mimeType == null) {
            String sourceExtension = zipped ? "zip" : extension;
            if (sourceExtension != null)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sourceExtension);
            else
                mimeType = "application/octet-stream";
        }

        if (Build.VERSION.SDK_INT >= 29) {
            String relativePath = mediaKind.getRelativePath(subDirectory);
            /* Create a new entry in MediaStore for the media */
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            // API level 29 alone also receives a primary_directory column that holds the same
            // relative path.
            if (Build.VERSION.SDK_INT == 29) {
                contentValues.put("primary_directory", relativePath);
            }
            contentValues.put(MediaStore.Images.Media.TITLE, baseName);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            // The row starts pending, which hides it from other apps until WriteableDocument
            // clears the flag when its write stream closes.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
            Uri mediaUri = appContext.getContentResolver().insert(
                    mediaKind.getCollectionUri(),
                    contentValues
            );
            // The document name keeps the real extension even when zipped, because it names the
            // zip entry; the relative path is passed as the title.
            return new WriteableDocument(
                    baseName + "." + extension,
                    relativePath,
                    mimeType,
                    dateAdded,
                    dateTaken,
                    zipped,
                    mediaUri
            );
        } else {
            // The file sits directly in the constructor's directory; subDirectory is only passed
            // along as the title.
            File thisFile = new File(directory, fileName);
            return new WriteableDocument(
                    baseName + "." + extension,
                    subDirectory,
                    mimeType,
                    dateAdded,
                    dateTaken,
                    zipped,
                    thisFile
            );
        }
    }

    public void deleteFile() {
        if (Build.VERSION.SDK_INT < 29) {
            File thisFile = new File(directory, buildFileName());
            thisFile.delete();
        }
    }

    /**
     * Always false on API 29+, where no file is checked; deleteFile likewise does nothing there.
     */
    public boolean exists() {
        if (Build.VERSION.SDK_INT >= 29) return false;
        else {
            File thisFile = new File(directory, buildFileName());
            return thisFile.exists();
        }
    }

    /**
     * Appends _1, _2 and so on to the original base name until no such file exists, so "clip.mp4"
     * becomes "clip_1.mp4" when only the first name is taken. Each attempt rebuilds the name from
     * the copy, so suffixes never stack.
     */
    public WriteableDocumentBuilder makeUnique() {
        if (Build.VERSION.SDK_INT < 29) {
            String baseNameCopy = baseName;
            int attempt = 0;
            while (new File(directory, buildFileName()).exists()) {
                ++ attempt;
                baseName = baseNameCopy + "_" + attempt;
            }
        }
        return this;
    }

    /**
     * Computed from the legacy directory on every API level, even where build uses MediaStore
     * instead.
     */
    public String getAbsolutePath() {
        File thisFile = new File(directory, buildFileName());
        return thisFile.getAbsolutePath();
    }

    public WriteableDocumentBuilder setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
        return this;
    }
    public WriteableDocumentBuilder setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
        return this;
    }
    public WriteableDocumentBuilder setExtension(String extension) {
        this.extension = extension;
        return this;
    }
    public WriteableDocumentBuilder setSubDirectory(String subDirectory) {
        this.subDirectory = subDirectory;
        return this;
    }
    /**
     * Splits at the last dot only when that dot is not the first character, so "a.b.mp4" gives
     * base "a.b" and extension "mp4". A name like ".nomedia", or one with no dot, sets only the
     * base and keeps any earlier extension.
     */
    public WriteableDocumentBuilder setName(String name) {
        int dotPos = name.lastIndexOf(".");
        if (dotPos > 0) {
            extension = name.substring(dotPos + 1);
            baseName = name.substring(0, dotPos);
        } else {
            baseName = name;
        }
        return this;
    }
    public WriteableDocumentBuilder setTimestampedName(String namePrefix) {
        // Zero counts as unset, so dates set earlier are kept. dateAdded is in seconds, dateTaken
        // is in milliseconds, and the name is formatted from dateTaken.
        if (dateAdded == 0) setDateAdded(System.currentTimeMillis() / 1000L);
        if (dateTaken == 0) setDateTaken(System.currentTimeMillis());

        // The pattern ends with a space and contains no dot before the milliseconds, so setName
        // splits at the milliseconds dot; for example "v01-02-2024_10_00_00.123 " gives the
        // extension "123 ", which an extension set earlier replaces again.
        String extensionSetEarlier = extension;
        setName(namePrefix + new SimpleDateFormat(
                "dd-MM-yyyy_HH_mm_ss.SSS ",
                Locale.US
        ).format(dateTaken));
        if (extensionSetEarlier != null) extension = extensionSetEarlier;
        makeUnique();

        return this;
    }

    public WriteableDocumentBuilder setZipped(boolean zipped) {
        this.zipped = zipped;
        return this;
    }
}
