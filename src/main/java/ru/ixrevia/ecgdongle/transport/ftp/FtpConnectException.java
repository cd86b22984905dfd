/*
 * Wraps a failure to reach the server. describe returns the cause's own message when the cause is
 * a TLS handshake failure. Otherwise it returns a localized text naming the server address.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import javax.net.ssl.SSLHandshakeException;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.TitleProvider;

public class FtpConnectException extends FtpException implements TitleProvider {
    private final FtpConfig config;

    public FtpConnectException(Throwable throwable, FtpConfig config) {
        super(throwable);
        this.config = config;
    }

    @Override
    public String describe(Context context) {
        if (getCause() instanceof SSLHandshakeException) {
            return getCause().getMessage();
        }

        return context.getResources().getString(R.string.CanNotConnectToServer, config.getServerAddress());
    }
}
