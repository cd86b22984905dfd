/*
 * Single-method source of a name, which DeviceDescriptor.getName reaches through a calibration.
 */
package dongle.api;

public interface NameProvider {
    String getName();
}
