/*
 * Releasable that does nothing; release reports false, and the nested provider returns a new
 * instance on each create call.
 */
package app.util;

public class NoOpReleasable implements Releasable {
    @Override
    public void begin() {
        // Do nothing
    }

    @Override
    public boolean release() {
        return false;
    }

    @Override
    public void stop() {
        // Do nothing
    }

    public static class NoOpReleasableProvider implements ReleasableProvider {
        @Override
        public Releasable create() {
            return new NoOpReleasable();
        }
    }
}
