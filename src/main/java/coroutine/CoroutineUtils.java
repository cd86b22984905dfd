/*
 * Public, non-instantiable subclass through which the inherited static accessor for the suspension
 * marker can be reached from outside the package.
 */
package coroutine;

public final class CoroutineUtils extends CoroutineIntrinsics {
  private CoroutineUtils(){
  }
}
