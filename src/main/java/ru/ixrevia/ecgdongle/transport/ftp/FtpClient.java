/*
 * Uploads documents over plain FTP or FTP over TLS with the Apache Commons Net client, as the
 * FtpTransport used by FtpUploadTask. The constructor builds a plain or TLS client from the
 * FtpConfig protocol. connect opens the socket, logs in, enables data-channel protection for TLS
 * and changes to the configured folder, and only then marks the session usable. upload streams one
 * document in binary passive mode and reports progress through the listener. Failures are wrapped
 * in FtpException subclasses so callers can show a localized reason.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import ru.ixrevia.transport.writeable.IReadableDocument;

import app.ui2.ProgressInputStream;
import app.ui2.ProgressListener;

import ssl.HostnameVerifierWrapper;

public class FtpClient implements FtpTransport {
    private final FTPClient ftp;
    private final FtpConfig config;
    private final ProgressListener listener;
    private final Context context;
    /**
     * True only once both login and the folder change succeeded. close clears it, and isConnected
     * needs both this flag and a live socket.
     */
    private boolean connected;

    public FtpClient(Context context, FtpConfig config, ProgressListener listener) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        this.context = context;
        this.config = config;
        this.listener = listener;
        this.ftp = createFtpClient(config);
    }

    private FTPClient createFtpClient(FtpConfig config) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Any other protocol gets the TLS client here, SFTP included. FtpUploadTask routes SFTP to
        // SftpClient instead.
        if (config.protocol == FtpProtocol.FTP)
            return new FTPClient();

        // With implicit TLS, TLS starts as soon as the socket connects. Explicit TLS upgrades an
        // ordinary session after connecting.
        FTPSClient c = new FTPSClient("TLS", config.protocol == FtpProtocol.TFP_TLS_IMPLICIT);
        c.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());

        // wrap the platform's default hostname verifier
        URL url = new URL("https://" + config.uri.getHost());
        // openConnection does not contact the host. The connection object is only read for the
        // platform hostname verifier.
        URLConnection con = url.openConnection();
        if (con instanceof HttpsURLConnection) {
            c.setHostnameVerifier(new HostnameVerifierWrapper(((HttpsURLConnection) con).getHostnameVerifier(), null));
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Initialised with no key store and no password. The first key manager it yields is handed
        // to the client.
        kmf.init(null, null);
        c.setKeyManager(kmf.getKeyManagers()[0]);

        return c;
    }

    public void close() {
        if (ftp.isConnected()) {
            try {
                // A 100 ms socket timeout keeps the logout exchange from blocking close on a dead
                // link. Errors from either step are ignored so that disconnect still runs.
                ftp.setSoTimeout(100);
                ftp.logout();
            } catch (IOException ignore) {}
            try {
                ftp.disconnect();
            } catch (IOException ignore) {}
        }
        connected = false;
    }

    public void connect() throws IOException {
        // Buffer size is 512 × 256 = 131072 bytes. Timeouts are 10 s for socket reads, 3 s to open
        // the control connection and 30 s on data connections. A connect failure closes the client
        // and is rethrown as FtpConnectException.
        if (!ftp.isConnected()) {
            ftp.setBufferSize(512 * 256);
            ftp.setDefaultTimeout(10 * 1000);
            ftp.setConnectTimeout(3 * 1000);
            ftp.setDataTimeout(30 * 1000);
            try {
                ftp.connect(config.uri.getHost(), config.getPort());
            } catch (IOException e) {
                close();
                throw new FtpConnectException(e, config);
            }
        }
        if (!connected) {
            try {
                // A false result means the server rejected the credentials. FtpLoginException is
                // itself an IOException, so the catch below passes it through unchanged and wraps
                // only other I/O errors. getLoginUser falls back to "anonymous" when no user is
                // set.
                if (!ftp.login(config.getLoginUser(), config.getPassword()))
                    throw new FtpLoginException(config);
            } catch (IOException e) {
                if (!(e instanceof FtpException))
                    e = new FtpLoginException(e, config);
                throw e;
            }
            // The flag is set only after the directory change succeeds, so a retry changes the folder
            // again (FtpUploadTask closes the transport after a failed change).
            ftp.feat();
            Log.d("EcgDongle", "ftp features: " + ftp.getReplyString());
            // PBSZ 0 followed by PROT P asks the server to encrypt the data channel too, as FTPS
            // requires for private transfers.
            if (ftp instanceof FTPSClient) {
                ((FTPSClient) ftp).execPBSZ(0);
                ((FTPSClient) ftp).execPROT("P");
            }
            try {
                // The relative form is used, so the folder is resolved from the login folder. For
                // example, path segments a and b give "a/b/".
                String folder = config.getDirectory(false);
                Log.d("EcgDongle", "changind ftp folder to: " + folder);
                ftp.changeWorkingDirectory(folder);
            } catch (IOException e) {
                throw new ChangeDirectoryException(e, config);
            }
            // 250 is the FTP reply for a completed file action. Any other reply text means the
            // folder was not entered.
            if (!ftp.getReplyString().contains("250"))
                throw new ChangeDirectoryException(ftp.getReplyString(), config);
            connected = true;
        }
    }

    public boolean isConnected() {
        return ftp.isConnected() && connected;
    }

    public void upload(IReadableDocument document) throws IOException {
        try (BufferedInputStream is = new BufferedInputStream(document.openInputStream(context))) {
            // Binary type keeps the bytes unchanged. Passive mode has the server open the data
            // port.
            ftp.setFileType(FTP.BINARY_FILE_TYPE); // binary transfer
            ftp.enterLocalPassiveMode();
            // Progress totals come from document.getSize. For example, a 2048-byte document
            // reports a total of 2048.
            ProgressInputStream pis = new ProgressInputStream(is, listener, document.getSize(context));
            boolean result = ftp.storeFile(document.getName(), pis);
            // This is logged before the result is checked, so it also appears when the store is
            // refused.
            Log.d("EcgDongle", "uploaded file: " + document.getName() + " to: " + config.toUrl(false));
            if (!result)
                throw new UploadFileException(config);
        } catch (IOException e) {
            // An UploadFileException from a false storeFile passes through as is. Other I/O
            // errors, including failures opening the document, become UploadFileException.
            if (!(e instanceof FtpException))
                e = new UploadFileException(e, config);
            throw e;
        }
    }
}
