/*
 * Signals that entering the configured upload folder failed. Both FtpClient and SftpClient raise
 * it, and FtpUploadTask closes the transport on this type so the next attempt changes the folder
 * again. describe gives a fixed localized message.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.TitleProvider;

public class ChangeDirectoryException extends FtpException implements TitleProvider {
    private final FtpConfig config;

    public ChangeDirectoryException(String detailMessage, FtpConfig config) {
        super(detailMessage);
        this.config = config;
    }

    public ChangeDirectoryException(Throwable throwable, FtpConfig config) {
        super(throwable);
        this.config = config;
    }

    @Override
    public String describe(Context context) {
        return context.getResources().getString(R.string.CantChangeDirectory);
    }
}
