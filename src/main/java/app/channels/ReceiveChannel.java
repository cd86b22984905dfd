/*
 * Receiving side: iteration, poll without a continuation, and receive with one.
 */
package app.channels;

import kotlin.coroutines.Continuation;

public interface ReceiveChannel {

    ChannelIterator iterator();

    Object poll();

    Object receiveOrNull(Continuation completion);
}
