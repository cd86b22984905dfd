/*
 * Callback that receives a failed SendTask and the exception that ended it.
 */
package app.request;

public interface ErrorListener {
    void onError(SendTask task, Exception error);
}
