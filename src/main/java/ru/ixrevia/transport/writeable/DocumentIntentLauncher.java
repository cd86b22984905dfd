/*
 * Holds one process-wide launcher and builds view and share intents that grant read access to a
 * document. Subclasses turn the document into a Uri and start the intent.
 */
package ru.ixrevia.transport.writeable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class DocumentIntentLauncher {
    /**
     * Volatile, so a value stored in setInstance under the class lock is visible to threads that
     * read it without locking.
     */
    public static volatile DocumentIntentLauncher instance;

    public static void setInstance(DocumentIntentLauncher instance) {
        synchronized (DocumentIntentLauncher.class) {
            DocumentIntentLauncher.instance = instance;
        }
    }

    public void openDocument(Context uiContext, IReadableDocument document) {
        Intent launcherIntent = new Intent();
        launcherIntent.setAction(Intent.ACTION_VIEW);
        // Unlike shareDocument, this normalizes the Uri scheme and MIME type to lower case before
        // setting them.
        launcherIntent.setDataAndTypeAndNormalize(
                resolveUri(uiContext, document),
                document.getMimeType()
        );
        launcherIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launchIntent(uiContext, launcherIntent);
    }

    public void shareDocument(Context uiContext, IReadableDocument document) {
        Intent launcherIntent = new Intent();
        launcherIntent.setAction(Intent.ACTION_SEND);
        Uri uri = resolveUri(uiContext, document);
        launcherIntent.setDataAndType(uri, document.getMimeType());
        // The Uri goes into both the data field and EXTRA_STREAM; the boolean from launchIntent is
        // ignored here and in openDocument.
        launcherIntent.putExtra(Intent.EXTRA_STREAM, uri);
        launcherIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launchIntent(uiContext, launcherIntent);
    }

    public abstract Uri resolveUri(Context uiContext, IReadableDocument document);

    public abstract boolean launchIntent(Context uiContext, Intent intent);
}
