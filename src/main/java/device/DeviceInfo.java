package device;

import java.util.ArrayList;

import dongle.api.Descriptor;

/**
 * Descriptors of the devices that a source factory knows; a group of factories merges theirs with
 * addAll.
 */
public class DeviceInfo extends ArrayList<Descriptor> {
}
