/*
 * Common contract of FtpClient and SftpClient. Callers connect before upload and check isConnected
 * to skip reconnecting, and close throws no checked exception so the transport fits
 * try-with-resources.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import java.io.Closeable;
import java.io.IOException;

import ru.ixrevia.transport.writeable.IReadableDocument;

public interface FtpTransport extends Closeable {
    void connect() throws IOException;

    boolean isConnected();

    void upload(IReadableDocument document) throws IOException;

    @Override
    void close();
}
