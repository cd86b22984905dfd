/*
 * Keeps elements in its own LinkedList, guarded by the inherited queue lock, and overrides the
 * queue-based offerInternal and pollInternal. Offers go to a waiting receiver only while the
 * buffer is empty. Polls take from the buffer first and report Closed only once it is drained.
 * shouldDropLatest tells AbstractChannel whether the buffer is empty, so receivers queue only
 * while it is.
 */
package app.channels;

import app.func.Function1;

import java.util.LinkedList;

import kotlinx.coroutines.internal.Symbol;

/**
 * Channel with a buffer of the given capacity; a full buffer fails the offer (SUSPEND), drops the
 * new element (DROP_LATEST) or drops the oldest one (DROP_OLDEST). Dropped elements go to
 * onUndeliveredElement.
 */
public class ArrayChannel extends AbstractChannel {

    private final int capacity;
    private final BufferOverflow onBufferOverflow;
    /**
     * Read and changed only while holding queue, the same lock that guards the receiver queue.
     */
    private final LinkedList<Object> buffer = new LinkedList<>();

    public ArrayChannel(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement) {
        super(onUndeliveredElement);
        // For example, a capacity of 0 throws here instead of building a channel that could never
        // buffer.
        if (capacity < 1) {
            throw new IllegalArgumentException("ArrayChannel capacity must be at least 1, but " + capacity + " was specified");
        }
        this.capacity = capacity;
        this.onBufferOverflow = onBufferOverflow;
    }

    @Override
    protected final boolean shouldDropOldest() {
        return false;
    }

    @Override
    protected final boolean shouldDropLatest() {
        synchronized (queue) {
            return buffer.isEmpty();
        }
    }

    /**
     * An empty buffer first hands the element to a waiting receiver; else the element is buffered.
     */
    @Override
    protected Object offerInternal(Object element) {
        SendElement receive = null;
        Symbol token = null;
        Object dropped = ChannelSentinels.emptyToken;
        synchronized (queue) {
            // A closed channel takes no new elements but keeps its buffer for receivers.
            Closed closed = getClosedForSend();
            if (closed != null) {
                return closed;
            }
            if (buffer.isEmpty()) {
                // Receivers can only be waiting while the buffer is empty, so a non-empty buffer
                // skips this search. A receiver that refuses the element (token null) has already
                // been removed, and the next one is tried.
                while (token == null) {
                    receive = takeFirstReceiveOrPeekClosed();
                    if (receive == null || receive instanceof Closed) {
                        break;
                    }
                    token = receive.tryResumeSend(element, null);
                }
                if (receive instanceof Closed) {
                    return receive;
                }
            }
            if (token == null) {
                // With capacity 2 holding [a, b], offering c works out as follows: SUSPEND returns
                // offerFailedToken, DROP_LATEST drops c, and DROP_OLDEST drops a and keeps [b, c].
                if (buffer.size() < capacity) {
                    buffer.addLast(element);
                } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    return ChannelSentinels.offerFailedToken;
                } else if (onBufferOverflow == BufferOverflow.DROP_LATEST) {
                    dropped = element;
                } else {
                    dropped = buffer.removeFirst();
                    buffer.addLast(element);
                }
            }
        }
        // Resuming the receiver and calling the undelivered callback both happen after the lock is
        // released.
        if (token != null) {
            receive.completeResume(token);
            return receive.getClosedSelf();
        }
        if (dropped != ChannelSentinels.emptyToken) {
            deliverUndelivered(dropped);
        }
        return ChannelSentinels.offerSuccessToken;
    }

    /**
     * The oldest buffered element; once the buffer is empty, the Closed marker of a closed channel
     * or pollFailedToken.
     */
    @Override
    protected Object pollInternal() {
        synchronized (queue) {
            if (buffer.isEmpty()) {
                Closed closed = getClosedForSend();
                // Closed is reported only once the buffer is empty, so elements offered before the
                // close can still be received.
                return closed != null ? closed : ChannelSentinels.pollFailedToken;
            }
            return buffer.removeFirst();
        }
    }
}
