/*
 * Callback that receives the finished SendTask and its parsed result.
 */
package app.request;

public interface SuccessListener {
    void onSuccess(SendTask task, Object result);
}
