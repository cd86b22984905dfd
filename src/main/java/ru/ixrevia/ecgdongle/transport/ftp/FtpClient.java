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

import net.selladex.socket.b_2;
import net.selladex.socket.f_2;

import r1.d_2;

import ru.ixrevia.transport.writeable.IReadableDocument;

import app.ui2.ProgressInputStream;
import app.ui2.ProgressListener;

import ssl.HostnameVerifierWrapper;

/**
 * FTP and FTPS transport. Plain FTP uses the base client, and both TLS modes use the TLS subclass.
 */
public class FtpClient implements FtpTransport {
    private final b_2 ftp;
    private final FtpConfig config;
    private final ProgressListener listener;
    private final Context context;
    private boolean connected;

    public FtpClient(Context context, FtpConfig config, ProgressListener listener) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        this.context = context;
        this.config = config;
        this.listener = listener;
        this.ftp = createFtpClient(config);
    }

    private b_2 createFtpClient(FtpConfig config) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (config.protocol == FtpProtocol.FTP)
            return new b_2();

        // The second argument is true only for the implicit-TLS protocol.
        f_2 c = new f_2("TLS", config.protocol == FtpProtocol.TFP_TLS_IMPLICIT);
        c.H0(d_2.b());

        // wrap the platform's default hostname verifier
        URL url = new URL("https://" + config.uri.getHost());
        URLConnection con = url.openConnection();
        if (con instanceof HttpsURLConnection) {
            c.F0(new HostnameVerifierWrapper(((HttpsURLConnection) con).getHostnameVerifier(), null));
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Null arguments initialise the key manager with the platform default key material. Only
        // the first key manager is passed on.
        kmf.init(null, null);
        c.G0(kmf.getKeyManagers()[0]);

        return c;
    }

    public void close() {
        // The socket is closed even when the quit commands fail, and the login flag is always
        // reset afterwards.
        if (ftp.m()) {
            try {
                ftp.r(100);
                ftp.r0();
            } catch (IOException ignore) {}
            try {
                ftp.f();
            } catch (IOException ignore) {}
        }
        connected = false;
    }

    /**
     * Connecting and logging in are separate steps. A live socket is reused, and login runs again
     * only when the connected flag is unset.
     */
    public void connect() throws IOException {
        if (!ftp.m()) {
            ftp.t0(512 * 256);
            ftp.p(10 * 1000);
            ftp.n(3 * 1000);
            ftp.u0(30 * 1000);
            try {
                ftp.e(config.uri.getHost(), config.getPort());
            } catch (IOException e) {
                close();
                throw new FtpConnectException(e, config);
            }
        }
        if (!connected) {
            try {
                if (!ftp.q0(config.getLoginUser(), config.getPassword()))
                    throw new FtpLoginException(config);
            } catch (IOException e) {
                // Errors that are already FtpExceptions pass through unchanged. Other I/O errors
                // are reported as login failures.
                if (!(e instanceof FtpException))
                    e = new FtpLoginException(e, config);
                throw e;
            }
            // The flag is set before the directory change, so a failed change does not force a new
            // login on retry.
            connected = true;
            ftp.G();
            Log.d("EcgDongle", "ftp features: " + ftp.J());
            if (ftp instanceof f_2) {
                ((f_2) ftp).A0(0);
                ((f_2) ftp).B0("P");
            }
            try {
                String folder = config.getDirectory(false);
                Log.d("EcgDongle", "changind ftp folder to: " + folder);
                ftp.f0(folder);
            } catch (IOException e) {
                throw new ChangeDirectoryException(e, config);
            }
            // The directory change is also treated as failed unless the reply text contains the
            // 250 success code.
            if (!ftp.J().contains("250"))
                throw new ChangeDirectoryException(ftp.J(), config);
        }
    }

    public boolean isConnected() {
        return ftp.m() && connected;
    }

    public void upload(IReadableDocument document) throws IOException {
        try (BufferedInputStream is = new BufferedInputStream(document.openInputStream(context))) {
            // Binary mode is set for every upload so that file bytes are not altered.
            ftp.v0(2); // binary transfer
            ftp.h0();
            ProgressInputStream pis = new ProgressInputStream(is, listener, document.getSize(context));
            boolean result = ftp.w0(document.getName(), pis);
            Log.d("EcgDongle", "uploaded file: " + document.getName() + " to: " + config.toUrl(false));
            if (!result)
                throw new UploadFileException(config);
        } catch (IOException e) {
            // Wraps plain I/O errors as upload failures while keeping more specific transport
            // exceptions.
            if (!(e instanceof FtpException))
                e = new UploadFileException(e, config);
            throw e;
        }
    }
}
