package app.ui2;

/**
 * total is passed through unchanged from the stream's constructor.
 */
public interface ProgressListener {

    void onProgress(long progress, long total);

}
