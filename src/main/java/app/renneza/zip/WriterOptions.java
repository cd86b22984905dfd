package app.renneza.zip;

/**
 * Options a record writer asks its owner for.
 */
public interface WriterOptions {
    /**
     * True for a recording short enough to be stored with its debugging extras.
     */
    boolean isShortRecording();

    /**
     * True when the zip should stay open after the header is written.
     */
    boolean isKeepOpen();
}
