/*
 * Shared symbols that channel operations return in place of elements to report status. Callers
 * such as ConflatedChannel compare results against them with ==, so each token must stay one
 * shared instance.
 */
package app.channels;

import kotlinx.coroutines.internal.Symbol;

/**
 * Sentinel tokens returned by channel operations to communicate status.
 */
public abstract class ChannelSentinels {

    public static final Symbol emptyToken = new Symbol("EMPTY");
    public static final Symbol offerFailedToken = new Symbol("OFFER_FAILED");
    public static final Symbol offerSuccessToken = new Symbol("OFFER_SUCCESS");
    public static final Symbol onCloseHandlerInvoked = new Symbol("ON_CLOSE_HANDLER_INVOKED");
    public static final Symbol enqueueFailedToken = new Symbol("ENQUEUE_FAILED");
    public static final Symbol pollFailedToken = new Symbol("POLL_FAILED");
}
