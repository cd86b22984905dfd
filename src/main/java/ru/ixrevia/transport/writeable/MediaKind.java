/*
 * Maps each supported media kind to the MediaStore collection that new entries are inserted into
 * and to the relative storage path those entries use.
 */
package ru.ixrevia.transport.writeable;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public enum MediaKind {
    Video,
    Document;

    /**
     * Video uses the video collection and Document uses the general files collection, both on the
     * primary external volume.
     */
    public Uri getCollectionUri() {
        switch (this) {
            case Video:
                return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            case Document:
                return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            default:
                throw new RuntimeException("Not implemented for: " + name());
        }
    }

    /**
     * Video keeps the subdirectory as given, or an empty path for null; Document nests it under
     * Documents, so "Reports" gives "Documents/Reports".
     */
    public String getRelativePath(String subDirectory) {
        switch (this) {
            case Video:
                return subDirectory == null ? "" : subDirectory;
            case Document:
                return subDirectory != null ?
                        Environment.DIRECTORY_DOCUMENTS + File.separator + subDirectory :
                        Environment.DIRECTORY_DOCUMENTS;
            default:
                throw new RuntimeException("Not implemented for: " + name());
        }
    }
}
