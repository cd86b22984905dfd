/*
 * Starts coroutines by intercepting a continuation and resuming it with Unit through the
 * cancellable dispatch path. Any throwable raised during start-up is first delivered to the
 * completion as a failed Result, then thrown again without wrapping.
 */
package app.coroutines2;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import coroutine.CoroutineUtils;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

/**
 * Coroutine-builder helpers.
 */
public abstract class CoroutinesKt {

    // Reports the failure to the completion and rethrows it.
    private static final void resumeWithException(Continuation completion, Throwable exception) {
        try {
            Result.Companion companion = Result.Companion;
            Object result = ResultKt.createFailure(exception);
            // The completion gets the failure before the throw, so its owner sees the error even
            // if the caller swallows it. If resumeWith itself throws, that throwable is rethrown
            // instead.
            completion.resumeWith(result);
            throw exception;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static final void startCancellable(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            // createCoroutine binds block to receiver and completion. The intercepted continuation
            // is the one dispatched, and onCancellation is passed along with it.
            Continuation probeCompletion = CoroutineUtils.intercept(CoroutineUtils.createCoroutine(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            Object result = Unit.INSTANCE;
            DispatchedContinuationKt.resumeCancellableWith(probeCompletion, result, onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    public static final void startCoroutineSafely(Continuation intercepted, Continuation sourceCompletion) {
        try {
            Continuation interceptedContinuation = CoroutineUtils.intercept(intercepted);
            Result.Companion companion = Result.Companion;
            Object result = Unit.INSTANCE;
            // No cancellation handler is used here. Start-up failures go to sourceCompletion, not
            // to the intercepted continuation.
            DispatchedContinuationKt.resumeCancellableWith(interceptedContinuation, result, null);
        } catch (Throwable e) {
            resumeWithException(sourceCompletion, e);
        }
    }

    // Uses a null onCancellation when bit 4 of mask is set.
    public static void startCancellable$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
        // Bits 1 and 2 of mask have no effect; only bit 4 replaces onCancellation.
        startCancellable(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    /**
     * The generic cast is erased at run time, so any throwable, checked or not, leaves unwrapped.
     * The return type lets callers write throw rethrow(th); the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
