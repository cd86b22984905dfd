/*
 * Reports that storing a document failed, either with a wrapped I/O or SFTP cause or without one
 * when the FTP server refused the store. describe returns the same localized message in every
 * case.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.TitleProvider;

public class UploadFileException extends FtpException implements TitleProvider {
    private final FtpConfig config;

    public UploadFileException(FtpConfig config) {
        this.config = config;
    }

    public UploadFileException(Throwable throwable, FtpConfig config) {
        super(throwable);
        this.config = config;
    }

    @Override
    public String describe(Context context) {
        return context.getResources().getString(R.string.CantUploadEcgToServer);
    }
}
