/*
 * Runs one document upload on a background thread and reports progress, success or failure to an
 * UploadCallback on the main thread. It picks FtpClient or SftpClient from the configured
 * protocol, then tries up to three times, reconnecting only when the transport reports itself
 * disconnected. The task is also the ProgressListener given to the transport. The callback doubles
 * as the host key prompter for SFTP.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import app.ui2.ProgressListener;

import ru.ixrevia.ecgdongle.view.card.exports.FtpUpload;

public class FtpUploadTask implements Runnable, ProgressListener {
    private final Context context;
    private final UploadCallback transport;
    private final FtpUpload upload;
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever thread reports
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FtpUploadTask(Context context, FtpUpload upload, UploadCallback transport) {
        // The application context is kept so that a running upload holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
        this.upload = upload;
        this.transport = transport;
    }

    private FtpTransport createTransport() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        switch (upload.getConfig().protocol) {
            case FTP:
            case FTP_TLS_EXPLICIT:
            case TFP_TLS_IMPLICIT:
                return new FtpClient(context, upload.getConfig(), this);
            case SFTP:
                return new SftpClient(context, upload.getConfig(), this, transport);
        }
        throw new RuntimeException("not implemented for: " + upload.getConfig().protocol.name());
    }

    private void notifyProgress(long loaded, long total) {
        transport.onProgress(loaded, total);
    }

    private void notifyFailure(Exception e) {
        transport.onFailure(this, e);
    }

    private void notifySuccess() {
        transport.onSuccess(this);
    }

    public void start() {
        // Runs the upload on the shared AsyncTask thread pool, so several tasks may run in
        // parallel.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void run() {
        // The transport is closed when the retries end, whether they succeeded or not. Exceptions
        // from creating it, such as key store or TLS setup errors, also land in the catch and
        // become a failure callback.
        try (FtpTransport ftp = createTransport()) {
            uploadWithRetries(ftp, 3);
        } catch (Exception e) {
            Log.e("EcgDongle", e.getMessage(), e);
            handler.post(() -> notifyFailure(e));
        }
    }

    private void uploadWithRetries(FtpTransport ftp, int attempts) throws IOException {
        IOException lastException = null;
        boolean success = false;
        // For example, with three attempts a connect failure on try 0 is kept, then try 1
        // reconnects and uploads, success is posted once and the loop stops. If all three fail,
        // the exception from the last one is rethrown.
        for (int nTry = 0; !success && nTry < attempts; nTry++) {
            Log.d("EcgDongle", "try upload #" + nTry);
            try {
                if (!ftp.isConnected()) {
                    ftp.connect();
                }
                ftp.upload(upload.getDocument());
                success = true;
            } catch (IOException e) {
                Log.e("EcgDongle", e.getMessage(), e);
                lastException = e;
                // A failed folder change leaves the transport connected: closed, so that the retry
                // changes the folder again instead of storing the file in the login folder.
                if (e instanceof ChangeDirectoryException)
                    ftp.close();
            }
        }
        if (!success)
            throw lastException;
        handler.post(this::notifySuccess);
    }

    @Override
    public void onProgress(long loaded, long total) {
        Log.d("EcgDongle", String.format("ftp upload progress: %d of %d", loaded, total));
        // Called on the thread that runs the upload, and each report is re-posted to the main
        // thread.
        handler.post(() -> notifyProgress(loaded, total));
    }

    public interface UploadCallback extends ProgressListener, SftpClient.HostKeyPrompter {
        void onSuccess(FtpUploadTask task);

        void onFailure(FtpUploadTask task, Exception e);
    }
}
