/*
 * Builds a one-line text of an HTTP request and its outcome and sends it to the Android log. The
 * setters return this for chaining. log writes at error level with the stack trace when an error
 * was set, and at debug level otherwise.
 */
package app.request;

import android.util.Log;

import okhttp3.Request;

/**
 * Collects one request's method, address, response and error for the network log (only made when
 * BuildFlags.logNet is set).
 */
public class RequestLog {
    private final HttpMethod method;
    private String url;
    private String response;
    private int statusCode;
    private Exception error;

    public RequestLog(HttpMethod method) {
        this.method = method;
    }

    public RequestLog setRequest(Request request) {
        this.url = request.url().toString();
        return this;
    }

    public RequestLog setResponse(String response, int statusCode) {
        this.response = response;
        this.statusCode = statusCode;
        return this;
    }

    public RequestLog setError(Exception error) {
        this.error = error;
        return this;
    }

    public void log() {
        if (error != null) {
            Log.e("ECGDongleNetRequest", toString(), error);
        } else {
            Log.d("ECGDongleNetRequest", toString());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The url stays null until setRequest is called, and is then printed as the text null.
        sb.append(method.verb()).append(' ').append(url);
        // Status and body are added only when a response string was set, so a status code with a
        // null response is not printed.
        if (response != null) {
            sb.append(" -> ").append(statusCode).append(' ').append(response);
        }
        if (error != null) {
            sb.append(" error: ").append(error);
        }
        return sb.toString();
    }
}
