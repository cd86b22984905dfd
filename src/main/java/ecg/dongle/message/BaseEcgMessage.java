/*
 * Base for messages built without a payload or map; it passes nulls to EcgMessage.
 */
package ecg.dongle.message;

public abstract class BaseEcgMessage extends EcgMessage {
    protected BaseEcgMessage() {
        super(null, null);
    }
}
