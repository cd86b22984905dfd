/*
 * Holds either a packet to filter, together with its source descriptor and filter settings, or a
 * failure event. Each constructor fills one side and leaves the other side null, so failure !=
 * null marks the error form.
 */
package device2;

import dongle.api.Descriptor;
import dongle.api.Receiver;

import device.DeviceEvent;

import ru.ixrevia.transport.filter.FilterInfo;

public class FilterRequest {
    public final Descriptor source;
    public final Receiver packet;
    public final FilterInfo filter;
    public final DeviceEvent failure;

    public FilterRequest(Descriptor descriptor, Receiver receiver, FilterInfo filterInfo) {
        this.source = descriptor;
        this.packet = receiver;
        this.filter = filterInfo;
        this.failure = null;
    }

    public FilterRequest(DeviceEvent deviceEvent) {
        this.failure = deviceEvent;
        this.source = null;
        this.packet = null;
        this.filter = null;
    }
}
