/*
 * Holds one shared default releasable provider, a no-op implementation.
 */
package dongle.transport;

import app.util.NoOpReleasable.NoOpReleasableProvider;
import app.util.ReleasableProvider;

public interface DefaultsHolder {
    ReleasableProvider defaultImpl = new NoOpReleasableProvider();
}
