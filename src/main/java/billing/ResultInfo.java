package billing;

/**
 * Holds a response code and a debug message.
 */
public final class ResultInfo {
    /**
     * Both values are fixed at construction.
     */
    private final int responseCode;
    private final String debugMessage;

    public ResultInfo(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
