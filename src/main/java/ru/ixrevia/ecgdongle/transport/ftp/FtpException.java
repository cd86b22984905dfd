/*
 * Base IOException for the transport's own failures. Catch blocks use it to pass these through
 * while wrapping other I/O errors.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import java.io.IOException;

public class FtpException extends IOException {
    public FtpException() {
    }

    public FtpException(String detailMessage) {
        super(detailMessage);
    }

    public FtpException(Throwable throwable) {
        super(throwable);
    }
}
