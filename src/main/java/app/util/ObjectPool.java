/*
 * Reuses objects from a capped stack guarded by lock. acquire pops the most recently recycled
 * object, and only when the stack is empty may it call create, outside the lock.
 */
package app.util;

import java.util.ArrayList;

public abstract class ObjectPool {
    protected final Object lock = new Object();
    private final ArrayList pool;
    private final int maxSize;
    public ObjectPool(int maxSize) {
        this.maxSize = maxSize;
        pool = new ArrayList(maxSize);
    }

    public Object acquire(boolean allocNew) {
        synchronized (lock) {
            if (pool.size() > 0)
                return pool.remove(pool.size() - 1);
        }

        if (allocNew)
            return create();
        return null;
    }

    public void recycle(Object chunk) {
        synchronized (lock) {
            // Once the pool holds maxSize objects, further recycled ones are dropped.
            if (pool.size() < maxSize) {
                pool.add(chunk);
            }
        }
    }

    protected abstract Object create();
}
