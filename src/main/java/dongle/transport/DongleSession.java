/*
 * Runs one request against a dongle and reports a single combined outcome through ResultListener.
 * A private DongleRunner is created, and its state, event, data and info callbacks all feed into
 * this session. When the runner reaches Initialised, the session queues descriptor and result
 * requests, plus a reopen request first when reconnect is false. Access-code and identity replies
 * each set a flag. tryFinish reports only after both flags are set, then deactivates the runner
 * and merges any error and failure reason into the Transaction.
 */
package dongle.transport;

import app.util.DelayedAction;

import android.content.Context;
import android.util.Log;

import dongle.api.DeviceIdentity;
import dongle.api.Transaction;

import device.DeviceEvent;
import device.DeviceState;
import device.DeviceStatus;

import ru.ixrevia.transport.device.DongleRunner;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.InitialiseDongleException;
import ru.ixrevia.transport.exception.RequestFailedException;

public class DongleSession {
    /**
     * Built with 2000 and stopDevice; stop() schedules it and tryFinish cancels it once both
     * replies are in.
     */
    private final DelayedAction timer;
    private final DongleRunner dongle;
    private final ResultListener listener;
    private Exception error;

    public interface ResultListener {
        void onResult(Transaction transaction, DeviceIdentity result, Exception error);
    }
    /**
     * Stays null until an access-code reply arrives; tryFinish substitutes Transaction(0) if none
     * ever did.
     */
    private Transaction result = null;
    private final boolean reconnect;
    private boolean accessCodeReceived = false;
    private DeviceIdentity identity = null;
    private boolean identityReceived = false;
    private DeviceEvent failureReason = null;

    public DongleSession(Context context, IDevice device, boolean reconnect, ResultListener listener) {
        this.timer = new DelayedAction(2000, this::stopDevice);
        this.reconnect = reconnect;
        this.listener = listener;
        this.dongle = new DongleRunner(context, device, null);
        this.dongle.getInfo()
                .addStateListener(this::onDeviceStateChanged)
                .addEventListener(this::onDeviceError);
        this.dongle.setDataCallback(this::onAccessCode);
        this.dongle.setInfoCallback(this::onIdentity);
    }

    /**
     * A failure event marks both replies as received, so tryFinish passes its gate and reports
     * right away. The exception type depends on whether the runner had already initialised.
     */
    private void onDeviceError(DeviceStatus deviceStatus, DeviceEvent deviceEvent) {
        switch (deviceEvent) {
            case ShouldReconnectDevice:
            case BadData:
            case DisconnectedWhileCommunicating:
            case DongleAlreadyScanning: {
                failureReason = deviceEvent;
                identityReceived = true;
                accessCodeReceived = true;
                if (dongle.isInitialised()) {
                    error = new RequestFailedException();
                }
                else {
                    error = new InitialiseDongleException("Something was wrong; see logs");
                }
                tryFinish();
                break;
            }
        }
    }

    /**
     * reconnect true queues result then descriptor; false queues reopen, descriptor, result in
     * that order.
     */
    private void onDeviceStateChanged(DeviceStatus deviceStatus, DeviceState deviceState, DeviceState deviceState1) {
        switch (deviceState1) {
            case Initialised: {
                if (reconnect) {
                    dongle.ioHandler.requestResult();
                    dongle.ioHandler.requestDescriptor();
                }
                else {
                    dongle.ioHandler.requestReopen();
                    dongle.ioHandler.requestDescriptor();
                    dongle.ioHandler.requestResult();
                }

            }
        }

    }

    private void stopDevice() {
        dongle.interrupt();
        dongle.setActive(false);
    }

    /**
     * When the call fails with no transaction, Transaction(0) becomes the result so the error can
     * still be attached to it.
     */
    private void onAccessCode(Transaction transaction, Exception e) {
        accessCodeReceived = true;
        this.result = transaction;
        if (e != null) {
            error = e;
            if (transaction == null) {
                result = new Transaction(0);
            }
            Log.e("dongleTransport", "onGotAccessCode: ", error);
        }
        tryFinish();
    }

    private void onIdentity(DeviceIdentity identity, Exception e) {
        this.identity = identity;
        identityReceived = true;
        if (e != null) {
            error = e;
            Log.e("dongleTransport", "onGotIdentity: ", error);
        }
        tryFinish();
    }

    /**
     * Both flags must be set; for example, an access code alone leaves identityReceived false and
     * nothing is reported yet.
     */
    private void tryFinish() {
        if (accessCodeReceived && identityReceived) {
            timer.cancel();
            this.dongle.setActive(false);
            if (result == null) result = new Transaction(0);
            if (error != null) {
                result.setError(error);
            }
            // The failure event is stored as the transaction's reply, alongside the error.
            if (failureReason != null) {
                result.setReply(failureReason);
            }
            listener.onResult(result, identity, error);
        }
    }

    public void stop() {
        timer.schedule(); // Stop in 2 sec
        // Sends the runner's status back into initialising while the delayed stop is pending.
        dongle.getInfo().startInitialising();
    }
}
