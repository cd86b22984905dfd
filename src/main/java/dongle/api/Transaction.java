/*
 * Tracks one request by its id, with a timeout fixed at 0 and settable reply and error slots.
 */
package dongle.api;

import device.DeviceEvent;

public class Transaction {
    public final long timeout;
    public final int requestId;
    private DeviceEvent reply;
    private Exception error;

    public Transaction(int requestId) {
        this.requestId = requestId;
        timeout = 0;
    }

    public void setReply(DeviceEvent reply) {
        this.reply = reply;
    }

    public void setError(Exception e) {
        this.error = e;
    }
}
