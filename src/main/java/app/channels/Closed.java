/*
 * Terminal queue entry that marks a channel as closed. It is both a send element and a send node,
 * and it returns itself from getClosedSelf and getClosed, so callers can detect closure by type.
 * Every resume attempt succeeds with RESUME_TOKEN, and the completion hooks do nothing.
 */
package app.channels;

import kotlinx.coroutines.CancellableContinuationImplKt;
import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * Marks a closed channel and carries the close cause.
 */
public final class Closed extends SendNode implements SendElement {

    /**
     * May be null; the exception getters then build a closed-channel exception of their own.
     */
    public final Throwable cause;

    public Closed(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public Closed getClosedSelf() {
        return this;
    }

    @Override
    public Symbol tryResumeSend(Object idempotent, LockFreeLinkedListNode.PrepareOp otherOp) {
        return CancellableContinuationImplKt.RESUME_TOKEN;
    }

    @Override
    public void completeResume(Object token) {
    }

    @Override
    public void completeClose() {
    }

    @Override
    public Closed getClosed() {
        return this;
    }

    /**
     * With a null cause, each call creates a new exception instance; with a cause set, the same
     * throwable is returned on every call.
     */
    public final Throwable getReceiveException() {
        Throwable cause = this.cause;
        return cause != null ? cause : new ClosedReceiveChannelException("Channel was closed");
    }

    public final Throwable getSendException() {
        Throwable cause = this.cause;
        return cause != null ? cause : new ClosedSendChannelException("Channel was closed");
    }

    @Override
    public Symbol tryResumeClosed(LockFreeLinkedListNode.PrepareOp otherOp) {
        return CancellableContinuationImplKt.RESUME_TOKEN;
    }

    @Override
    public String toString() {
        return "Closed@" + DebugStringsKt.getHexAddress(this) + "[" + this.cause + ']';
    }
}
