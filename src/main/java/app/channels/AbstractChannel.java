/*
 * Implements a coroutine channel on a kotlinx lock-free list used as a locked queue. offer looks
 * for a waiting receiver through offerInternal. poll, receiveOrNull and the iterator take ready
 * elements through pollInternal; when none is ready, receiveSuspend queues a ReceiveElement and
 * suspends. close appends a Closed node, detaches the waiting receivers under the lock and resumes
 * them afterwards. Subclasses add their own buffer by overriding offerInternal and pollInternal,
 * and report its state through shouldDropOldest and shouldDropLatest.
 */
package app.channels;

import app.func.Function1;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.CancellableContinuationImplKt;
import kotlinx.coroutines.DispatchedTaskKt;
import kotlinx.coroutines.internal.LockFreeLinkedListHead;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * Base of the channels that createChannel builds. The queue holds either waiting receivers
 * ({@link AbstractSendChannel} nodes) or elements that wait for a receiver ({@link SendNode}s, for the
 * channels without a buffer of their own), and a {@link Closed} marker at its end once the channel is
 * closed. Compound queue updates run under the queue's lock; receivers are resumed outside it.
 */
public abstract class AbstractChannel implements Channel {

    /**
     * deliverUndelivered calls it with each element a closed channel refuses and, in subclasses,
     * each element they drop. It may be null, in which case those elements are simply discarded.
     */
    protected final Function1 onUndeliveredElement;

    /**
     * Also serves as the lock for every compound update; subclasses lock on it as well to guard
     * their buffers.
     */
    protected final LockFreeLinkedListHead queue = new LockFreeLinkedListHead();

    protected AbstractChannel(Function1 onUndeliveredElement) {
        this.onUndeliveredElement = onUndeliveredElement;
    }

    /**
     * True when the channel keeps no buffer of its own, so its elements wait in the queue
     * (kotlinx's isBufferAlwaysEmpty).
     */
    protected abstract boolean shouldDropOldest();

    /**
     * True when the channel's own buffer is empty now, so a receiver may wait in the queue
     * (kotlinx's isBufferEmpty).
     */
    protected abstract boolean shouldDropLatest();

    /**
     * Hands the element to a waiting receiver. Returns offerSuccessToken, offerFailedToken when no
     * receiver waits, or the Closed marker.
     */
    protected Object offerInternal(Object element) {
        // Loops because takeFirstReceiveOrPeekClosed has already removed the receiver. One whose
        // tryResumeSend returns null is dropped and the next is tried; for example, if the first
        // receiver was cancelled, the element goes to the second.
        while (true) {
            SendElement receive = takeFirstReceiveOrPeekClosed();
            if (receive == null) {
                return ChannelSentinels.offerFailedToken;
            }
            Symbol token = receive.tryResumeSend(element, null);
            if (token != null) {
                receive.completeResume(token);
                return receive.getClosedSelf();
            }
        }
    }

    /**
     * Takes the first element that waits in the queue. Returns it, the Closed marker once every
     * element is taken, or pollFailedToken.
     */
    protected Object pollInternal() {
        // Skips queued elements whose tryResumeClosed returns null, calling onCancel on each. A
        // BufferedElement always returns a token, so for those the first pass returns.
        while (true) {
            SendNode send = takeFirstSendOrPeekClosed();
            if (send == null) {
                return ChannelSentinels.pollFailedToken;
            }
            if (send.tryResumeClosed(null) != null) {
                send.completeClose();
                return send.getClosed();
            }
            send.onCancel();
        }
    }

    /**
     * Queues the element behind the others unless a receiver (or the Closed marker) is last in the
     * queue: that one is returned instead and nothing is queued.
     */
    protected final SendElement takeFirstSend(Object element) {
        // Only the last node is checked. This method and enqueueReceive each refuse to append
        // behind a node of the other kind, so waiting receivers and queued elements are not
        // appended after one another.
        synchronized (queue) {
            LockFreeLinkedListNode last = queue.getPrevNode();
            if (last instanceof SendElement) {
                return (SendElement) last;
            }
            queue.addLast(new BufferedElement(element));
            return null;
        }
    }

    /**
     * A Closed node at the front is returned without being removed, so it stays for later callers;
     * any other match is removed first. If remove fails because another thread took the node, the
     * loop looks again. Returns null when the front is a queued element or the queue is empty.
     */
    protected final SendElement takeFirstReceiveOrPeekClosed() {
        synchronized (queue) {
            while (true) {
                LockFreeLinkedListNode first = firstNode();
                if (!(first instanceof SendElement)) {
                    return null;
                }
                if (first instanceof Closed || first.remove()) {
                    return (SendElement) first;
                }
            }
        }
    }

    /**
     * The same search as takeFirstReceiveOrPeekClosed, but for queued elements, so polling never
     * takes a waiting receiver.
     */
    protected final SendNode takeFirstSendOrPeekClosed() {
        synchronized (queue) {
            while (true) {
                LockFreeLinkedListNode first = firstNode();
                if (!(first instanceof SendNode)) {
                    return null;
                }
                if (first instanceof Closed || first.remove()) {
                    return (SendNode) first;
                }
            }
        }
    }

    /**
     * The Closed marker when the channel is closed for sending, else null.
     */
    protected final Closed getClosedForSend() {
        synchronized (queue) {
            LockFreeLinkedListNode last = queue.getPrevNode();
            return last instanceof Closed ? (Closed) last : null;
        }
    }

    // First node that is not being removed; the head itself when the queue is empty.
    private LockFreeLinkedListNode firstNode() {
        // A node marked removed but still linked is unlinked with helpRemove and the read is
        // repeated, so callers never get a node that is already taken.
        while (true) {
            LockFreeLinkedListNode first = queue.getNextNode();
            if (first == queue || !first.isRemoved()) {
                return first;
            }
            first.helpRemove();
        }
    }

    private boolean enqueueReceive(AbstractSendChannel receive) {
        synchronized (queue) {
            // A receiver may not wait while elements are queued, because one of them can be taken
            // at once. Returning false sends receiveSuspend back to pollInternal.
            if (queue.getPrevNode() instanceof SendNode) {
                return false;
            }
            // Also refuses while the subclass's own buffer holds elements. For example, an
            // ArrayChannel with one buffered element returns false here, so the caller polls that
            // element instead.
            if (!shouldDropOldest() && !shouldDropLatest()) {
                return false;
            }
            queue.addLast(receive);
            return true;
        }
    }

    protected final void deliverUndelivered(Object element) {
        // The null check lets a channel without the callback discard refused elements silently.
        if (onUndeliveredElement != null) {
            onUndeliveredElement.apply(element);
        }
    }

    /**
     * Boolean.TRUE when the element was taken, Boolean.FALSE when the channel is full; a closed
     * channel hands the element to onUndeliveredElement and throws its send exception.
     */
    @Override
    public Object offer(Object element) {
        // The outcome is decided by identity with the shared sentinel objects, not by equals.
        Object result = offerInternal(element);
        if (result == ChannelSentinels.offerSuccessToken) {
            return Boolean.TRUE;
        }
        // A result that is neither a sentinel nor a Closed marker leaves closed null and ends in
        // the IllegalStateException below.
        Closed closed = result instanceof Closed ? (Closed) result : null;
        if (result == ChannelSentinels.offerFailedToken) {
            // No receiver took the element: the method returns FALSE unless the tail shows the
            // channel closed.
            closed = getClosedForSend();
            if (closed == null) {
                return Boolean.FALSE;
            }
        }
        if (closed == null) {
            throw new IllegalStateException("offerInternal returned " + result);
        }
        // The element is handed to onUndeliveredElement before the send exception propagates, so
        // it is not lost without notice.
        deliverUndelivered(element);
        // sneakyThrow throws the exception unchecked and never returns; the throw keyword here is
        // never reached and only marks this line as ending the method.
        throw sneakyThrow(closed.getSendException());
    }

    /**
     * Closes the channel; the elements already in it can still be received. Waiting receivers get
     * null, or the cause when there is one. False when it was closed already.
     */
    @Override
    public boolean close(Throwable cause) {
        // Created before the lock is taken; if the channel is already closed, this marker is
        // discarded.
        Closed closed = new Closed(cause);
        List<AbstractSendChannel> receivers = new ArrayList<>();
        synchronized (queue) {
            // A second close finds the first marker at the tail and returns false, so the first
            // cause wins.
            if (queue.getPrevNode() instanceof Closed) {
                return false;
            }
            queue.addLast(closed);
            List<AbstractSendChannel> waiting = new ArrayList<>();
            // The walk stops at the new marker, so only receivers queued before the close are
            // collected. Queued SendNode elements stay in place and can still be received.
            for (LockFreeLinkedListNode node = firstNode(); node != queue && node != closed; node = node.getNextNode()) {
                if (node instanceof AbstractSendChannel) {
                    waiting.add((AbstractSendChannel) node);
                }
            }
            // A receiver that its cancellation removed meanwhile is not resumed.
            for (AbstractSendChannel receive : waiting) {
                if (receive.remove()) {
                    receivers.add(receive);
                }
            }
        }
        // Receivers are resumed only after the lock is released, so no continuation is resumed
        // while the queue is locked.
        for (AbstractSendChannel receive : receivers) {
            receive.onClosedSend(closed);
        }
        return true;
    }

    /**
     * The next element without waiting; null when there is none or the channel is closed without a
     * cause, and the cause is thrown when there is one.
     */
    @Override
    public Object poll() {
        Object result = pollInternal();
        // pollFailedToken becomes null here, the same result as a close without a cause, so a null
        // alone does not tell the two apart.
        return result == ChannelSentinels.pollFailedToken ? null : receiveOrNullResult(result);
    }

    @Override
    public Object receiveOrNull(Continuation completion) {
        // Tries a non-suspending take first, so a ready element is returned without creating a
        // continuation.
        Object result = pollInternal();
        if (result != ChannelSentinels.pollFailedToken) {
            return receiveOrNullResult(result);
        }
        // Returns COROUTINE_SUSPENDED, or the value itself when an element or the close turned up
        // while receiveSuspend was setting up.
        return receiveSuspend(completion, null);
    }

    @Override
    public ChannelIterator iterator() {
        return new Itr();
    }

    private static Object receiveOrNullResult(Object result) {
        if (result instanceof Closed) {
            // A cause is rethrown as it is; a plain close yields null, the same as an empty poll.
            Throwable cause = ((Closed) result).cause;
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            return null;
        }
        return result;
    }

    // Suspends the caller until an element or the close arrives; for an iterator, resumes with Boolean.
    private Object receiveSuspend(Continuation completion, Itr iterator) {
        // MODE_CANCELLABLE lets cancellation of the calling coroutine end the wait.
        CancellableContinuationImpl cont = new CancellableContinuationImpl(
                IntrinsicsKt.intercepted(completion), DispatchedTaskKt.MODE_CANCELLABLE);
        cont.initCancellability();
        ReceiveElement receive = new ReceiveElement(cont, iterator);
        while (true) {
            // Once the receiver is queued, cancelling the coroutine unlinks it, so later offers no
            // longer pick it.
            if (enqueueReceive(receive)) {
                cont.invokeOnCancellation(cause -> {
                    receive.remove();
                    return Unit.INSTANCE;
                });
                break;
            }
            // enqueueReceive refused, so something should be ready. The loop repeats only when
            // this poll finds nothing because another consumer took the element meanwhile.
            Object result = pollInternal();
            if (result instanceof Closed) {
                // A close found by polling is reported through the same path as a close that
                // reaches a waiting receiver.
                receive.onClosedSend((Closed) result);
                break;
            }
            if (result != ChannelSentinels.pollFailedToken) {
                // An iterator's hasNext resumes with TRUE and keeps the element in iterator.result
                // for next().
                if (iterator != null) {
                    iterator.result = result;
                    cont.resumeWith(Boolean.TRUE);
                } else {
                    cont.resumeWith(result);
                }
                break;
            }
        }
        // COROUTINE_SUSPENDED while the receiver waits; otherwise the value the loop resumed it
        // with.
        return cont.getResult();
    }

    /**
     * The unchecked cast to the type parameter lets a checked Throwable escape without a throws
     * clause. The method always throws, and its return type lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * An element that waits in the queue of a channel without a buffer of its own.
     */
    private static final class BufferedElement extends SendNode {
        private final Object element;

        BufferedElement(Object element) {
            this.element = element;
        }

        @Override
        public Object getClosed() {
            return element;
        }

        @Override
        public void completeClose() {
        }

        /**
         * Always returns the resume token, so pollInternal returns this element on its first try.
         */
        @Override
        public Symbol tryResumeClosed(LockFreeLinkedListNode.PrepareOp otherOp) {
            return CancellableContinuationImplKt.RESUME_TOKEN;
        }
    }

    /**
     * A suspended receiveOrNull, or a suspended hasNext of an iterator.
     */
    private static final class ReceiveElement extends AbstractSendChannel {
        private final CancellableContinuationImpl cont;
        private final Itr iterator;

        ReceiveElement(CancellableContinuationImpl cont, Itr iterator) {
            this.cont = cont;
            this.iterator = iterator;
        }

        @Override
        public Symbol tryResumeSend(Object value, LockFreeLinkedListNode.PrepareOp otherOp) {
            // tryResume returns null when the continuation was already cancelled or resumed, and
            // offerInternal then skips this receiver. An iterator is resumed with TRUE while the
            // value itself is stored for next().
            if (cont.tryResume(iterator != null ? Boolean.TRUE : value, null) == null) {
                return null;
            }
            if (iterator != null) {
                iterator.result = value;
            }
            return CancellableContinuationImplKt.RESUME_TOKEN;
        }

        @Override
        public void completeResume(Object token) {
            cont.completeResume(token);
        }

        @Override
        public void onClosedSend(Closed closed) {
            // Storing the marker lets a later hasNext or next report the close without polling
            // again.
            if (iterator != null) {
                iterator.result = closed;
            }
            // A close without a cause ends receiveOrNull with null and hasNext with FALSE. One
            // with a cause fails the coroutine with getReceiveException.
            if (closed.cause == null) {
                cont.resumeWith(iterator != null ? Boolean.FALSE : null);
            } else {
                cont.resumeWith(ResultKt.createFailure(closed.getReceiveException()));
            }
        }
    }

    private final class Itr implements ChannelIterator {
        /**
         * pollFailedToken means nothing is held; hasNext fills this field and next empties it. It
         * is volatile because ReceiveElement writes it from the thread that offers.
         */
        volatile Object result = ChannelSentinels.pollFailedToken;

        /**
         * Boolean.TRUE when an element is ready for next(), Boolean.FALSE when the channel is closed
         * and empty, or COROUTINE_SUSPENDED while it waits.
         */
        @Override
        public Object hasNext(Continuation completion) {
            // A held element or Closed marker is reported without polling, so repeated hasNext
            // calls do not consume extra elements.
            if (result == ChannelSentinels.pollFailedToken) {
                result = pollInternal();
                if (result == ChannelSentinels.pollFailedToken) {
                    return receiveSuspend(completion, this);
                }
            }
            return hasNextResult(result);
        }

        private Boolean hasNextResult(Object result) {
            if (result instanceof Closed) {
                if (((Closed) result).cause != null) {
                    throw sneakyThrow(((Closed) result).getReceiveException());
                }
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        public Object next() {
            Object result = this.result;
            // Throws the marker's receive exception even for a close without a cause, since
            // hasNext has already answered FALSE.
            if (result instanceof Closed) {
                throw sneakyThrow(((Closed) result).getReceiveException());
            }
            if (result != ChannelSentinels.pollFailedToken) {
                // Reset so that the next hasNext polls afresh.
                this.result = ChannelSentinels.pollFailedToken;
                return result;
            }
            throw new IllegalStateException("'hasNext' should be called prior to 'next' invocation");
        }
    }
}
