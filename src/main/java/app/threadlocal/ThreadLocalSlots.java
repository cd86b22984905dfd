/*
 * Creates four per-thread slots once, at class load, and reports a constant flag through
 * isEnabled, which always returns false.
 */
package app.threadlocal;

public abstract class ThreadLocalSlots {

    private final static boolean enabled = false;

    private final static ThreadLocal[] locals;

    static {
        locals = new ThreadLocal[4];
        for (int i = 0; i < locals.length; i++) {
            locals[i] = new ThreadLocal();
        }
    }

    public final static boolean isEnabled() {
        return enabled;
    }


}
