/*
 * Runs one HTTP call off the main thread and reports its outcome once. start() hands
 * runInBackground to the shared AsyncTask pool. That method builds the request through the
 * subclass, executes it synchronously, checks the status, and parses the body into a result or an
 * exception. Listeners and the optional Handler are read under the object's lock at completion,
 * and claimCompletion lets only the first outcome reach a listener.
 */
package app.request;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.ui3.BuildFlags;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public abstract class SendTask {
    protected String encoding = "UTF-8";
    protected final OkHttpClient httpClient;
    protected ErrorListener errorListener;
    protected volatile boolean finished;
    /**
     * When null, listeners run on the background thread; otherwise they are posted to this
     * Handler's thread.
     */
    private volatile Handler handler;
    protected RequestLog requestLog;
    /**
     * Written by sendRequest and read by handleResponse on the same background thread, so it holds
     * the latest response's code.
     */
    private int statusCode;
    protected SuccessListener successListener;
    protected final String url;

    protected abstract Request buildRequest();

    protected abstract Object parseResponse(String data, int statusCode) throws JSONException;

    protected abstract Exception parseError(String data, int statusCode) throws JSONException;

    public SendTask(OkHttpClient httpClient, String url) {
        this.httpClient = httpClient;
        this.url = url;
    }

    /**
     * A non-success status skips parseResponse: parseError turns the body into the exception given
     * to the error listener. A JSONException from either parser propagates to runRequest, which
     * reports it through handleError.
     */
    private void handleResponse(String responseText) throws JSONException {
        if (!isSuccessful(responseText, statusCode)) {
            handleError(parseError(responseText, statusCode));
            return;
        }
        Object result = parseResponse(responseText, statusCode);
        if (requestLog != null) {
            requestLog.log();
        }
        Handler handlerCopy;
        SuccessListener listenerCopy;
        // The snapshot is taken under the lock, so a setter running at the same moment cannot swap
        // the listener between the null check and the call.
        synchronized (this) {
            handlerCopy = handler;
            listenerCopy = successListener;
        }
        if (claimCompletion()) {
            if (listenerCopy != null) {
                if (handlerCopy == null) {
                    listenerCopy.onSuccess(this, result);
                } else {
                    // The callback runs later on the Handler's thread, and this background thread
                    // returns at once.
                    handlerCopy.post(() -> notifySuccess(listenerCopy, result));
                }
            }
        }
    }

    private void notifyError(ErrorListener listener, Exception error) {
        listener.onError(this, error);
    }

    private void notifySuccess(SuccessListener listener, Object result) {
        listener.onSuccess(this, result);
    }

    /**
     * Blocks the calling thread for the whole exchange, and reads the body fully into a string
     * before the response is closed.
     */
    protected String sendRequest(Request req) throws IOException {
        if (requestLog != null) {
            Log.d("ECGDongleNetRequest", "sending " + requestLog.toString());
        }
        Response response = httpClient.newCall(req).execute();
        String responseText;
        try {
            statusCode = response.code();
            responseText = response.body().string();
            if (requestLog != null) {
                requestLog.setResponse(responseText, response.code());
            }
        } catch (Throwable error) {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }

            throw error;
        }
        response.close();
        return responseText;
    }

    protected void runRequest(Request request) {
        // A RequestLog is created here only when network logging is built in; otherwise this
        // method leaves requestLog as it is.
        if (BuildFlags.logNet) {
            (requestLog = new RequestLog(HttpMethod.Post)).setRequest(request);
        }
        try {
            handleResponse(sendRequest(request));
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    public SendTask start() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this::runInBackground);
        return this;
    }

    // Returns true only for the first caller, so listeners are notified once.
    protected boolean claimCompletion() {
        // The flag is tested and set inside one lock, so a success and an error racing each other
        // cannot both win.
        synchronized (this) {
            boolean wasFinished = finished;
            finished = true;
            return !wasFinished;
        }
    }

    /**
     * Also reached from handleResponse for non-success statuses; the log entry is written before
     * any listener runs.
     */
    protected void handleError(Exception exception) {
        if (requestLog != null) {
            requestLog.setError(exception).log();
        }
        Handler handlerCopy;
        ErrorListener listenerCopy;
        synchronized (this) {
            handlerCopy = handler;
            listenerCopy = errorListener;
        }
        if (claimCompletion()) {
            if (listenerCopy != null) {
                Exception errorCopy = exception;
                if (handlerCopy == null) {
                    listenerCopy.onError(this, errorCopy);
                } else {
                    handlerCopy.post(() -> notifyError(listenerCopy, errorCopy));
                }
            }
        }
    }

    /**
     * By default only HTTP 200 counts as success, so a 201 or 204 goes to parseError unless a
     * subclass overrides this.
     */
    protected boolean isSuccessful(String responseText, int statusCode) {
        return statusCode == 200;
    }

    /**
     * Listeners are read at completion, so one set after start() still fires if the task has not
     * finished yet; one set afterwards is never called.
     */
    public synchronized SendTask setSuccessListener(SuccessListener listener) {
        successListener = listener;
        return this;
    }

    public synchronized SendTask setErrorListener(ErrorListener listener) {
        errorListener = listener;
        return this;
    }

    protected void runInBackground() {
        synchronized (this) {
        }
        // An exception from buildRequest is only logged here: no listener is told and finished
        // stays false.
        try {
            Request req = buildRequest();
            runRequest(req);
        } catch (Exception ex) {
            Log.e("ECGDongleNetRequest", ex.toString(), ex);
        }
    }

    public synchronized SendTask setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }
}
