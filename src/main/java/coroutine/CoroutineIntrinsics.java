/*
 * Exposes the Kotlin coroutine suspension marker to Java callers through a static accessor on a
 * package-private class.
 */
package coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

class CoroutineIntrinsics extends CoroutineIntrinsicsBase {
  public CoroutineIntrinsics(){
  }

  public static Object getCoroutineSuspended(){
    return CoroutineSingletons.COROUTINE_SUSPENDED;
  }
}
