/*
 * Marker type that only adds Serializable, with no members of its own.
 */
package device;

import java.io.Serializable;

public interface SerializableMarker extends Serializable {
}
