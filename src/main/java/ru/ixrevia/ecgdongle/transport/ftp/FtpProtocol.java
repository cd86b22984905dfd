/*
 * Lists the supported transfer protocols with their display label, Uri scheme and default port.
 * Both TLS variants map to the ftps scheme, so only the constant tells them apart. FtpConfig
 * parcels the ordinal and saves the name, so reordering or renaming constants changes how stored
 * configs read back.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import app.form.LabelProvider;

public enum FtpProtocol implements LabelProvider {
    FTP,
    SFTP,
    FTP_TLS_EXPLICIT,
    TFP_TLS_IMPLICIT;

    @Override
    public String getLabel() {
        switch (this) {
            case FTP:
            case SFTP:
                return name();
            case FTP_TLS_EXPLICIT:
                return "FTP/TLS explicit";
            case TFP_TLS_IMPLICIT:
                return "FTP/TLS implicit";
        }
        return "";
    }

    public String getScheme() {
        switch (this) {
            case FTP:
                return "ftp";
            case SFTP:
                return "sftp";
            case FTP_TLS_EXPLICIT:
            case TFP_TLS_IMPLICIT:
                return "ftps";
        }
        throw new RuntimeException("not implemented for: " + name());
    }

    public int getDefaultPort() {
        switch (this) {
            case FTP:
            case FTP_TLS_EXPLICIT:
                return 21;
            case SFTP:
                return 22;
            case TFP_TLS_IMPLICIT:
                return 990;
        }
        throw new RuntimeException("not implemented for: " + name());
    }
}
