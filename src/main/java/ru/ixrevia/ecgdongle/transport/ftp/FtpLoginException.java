/*
 * Reports that the server rejected the login or that logging in hit an I/O error. describe returns
 * a localized text naming the address from FtpConfig.getServerAddress.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.TitleProvider;

public class FtpLoginException extends FtpException implements TitleProvider {
    private final FtpConfig config;

    /**
     * Used when the server answers the login with a refusal, so there is no cause to wrap.
     */
    public FtpLoginException(FtpConfig config) {
        this.config = config;
    }

    public FtpLoginException(Throwable throwable, FtpConfig config) {
        super(throwable);
        this.config = config;
    }

    @Override
    public String describe(Context context) {
        return context.getResources().getString(R.string.InvalidLoginOrPasswrd, config.getServerAddress());
    }
}
