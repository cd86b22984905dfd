/*
 * Wraps the base offer in a loop. A success token or a Closed result ends the loop, while a failed
 * offer takes the first waiting sender and then tries again. Both drop checks answer true.
 */
package app.channels;

import app.func.Function1;

/**
 * Channel that never rejects an offer unless it is closed.
 */
public class ConflatedChannel extends AbstractChannel {

    public ConflatedChannel(Function1 onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected final boolean shouldDropOldest() {
        return true;
    }

    @Override
    protected final boolean shouldDropLatest() {
        return true;
    }

    @Override
    protected Object offerInternal(Object element) {
        while (true) {
            Object result2 = super.offerInternal(element);
            if (result2 == ChannelSentinels.offerSuccessToken) {
                return ChannelSentinels.offerSuccessToken;
            }
            if (result2 == ChannelSentinels.offerFailedToken) {
                // When no sender is waiting, success is reported without another attempt. A sender
                // that is not Closed leads to another pass of the loop.
                SendElement sender = takeFirstSend(element);
                if (sender == null) {
                    return ChannelSentinels.offerSuccessToken;
                }
                if (sender instanceof Closed) {
                    return sender;
                }
            } else if (result2 instanceof Closed) {
                return result2;
            } else {
                // Any result other than the two tokens or a Closed is treated as a broken
                // invariant.
                throw new IllegalStateException("Invalid offerInternal result " + result2);
            }
        }
    }
}
