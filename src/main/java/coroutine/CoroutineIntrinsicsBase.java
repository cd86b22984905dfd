/*
 * Stateless static bridges to two coroutine intrinsics. createCoroutine builds a continuation that
 * does not run until resumed, and intercept wraps a continuation so that resuming it goes through
 * its context's dispatcher; a start typically creates, then intercepts, then resumes.
 */
package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

/**
 * JVM part of the coroutine intrinsics that CoroutineUtils exposes (Kotlin keeps its own part,
 * IntrinsicsKt__IntrinsicsJvmKt, package-private, so these delegate to kotlin.coroutines.intrinsics.IntrinsicsKt).
 */
class CoroutineIntrinsicsBase {
  /**
   * The methods are static, so no instance is needed to use them.
   */
  CoroutineIntrinsicsBase() {
  }

  /**
   * Wraps the continuation with the ContinuationInterceptor of its context (a dispatcher), as intercepted().
   */
  public static Continuation intercept(Continuation continuation) {
    return IntrinsicsKt.intercepted(continuation);
  }

  /**
   * Creates, without starting it, a coroutine that runs block with receiver and completes to completion,
   * as createCoroutineUnintercepted().
   */
  public static Continuation createCoroutine(Function2 block, Object receiver, Continuation completion) {
    return IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion);
  }
}
