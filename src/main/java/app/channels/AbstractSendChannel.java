package app.channels;

import app.func.Function1;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * Channel node that reports a successful offer and is notified when the channel closes.
 */
public abstract class AbstractSendChannel extends LockFreeLinkedListNode implements SendElement {

    /**
     * Null by default, meaning no undelivered-element handler.
     */
    public Function1 getUndeliveredHandler(Object element) {
        return null;
    }

    public abstract void onClosedSend(Closed closed);

    /**
     * Never a Closed, so this node never signals closure.
     */
    @Override
    public Symbol getClosedSelf() {
        return ChannelSentinels.offerSuccessToken;
    }
}
