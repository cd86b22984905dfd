/*
 * Iterates a channel; hasNext receives the caller's continuation as completion.
 */
package app.channels;

import kotlin.coroutines.Continuation;

public interface ChannelIterator {
    Object hasNext(Continuation completion);

    Object next();
}
