/*
 * Marks a device as emulated and exposes its channel count, which the demo factory and dongle use
 * to recognise and configure it.
 */
package ru.ixrevia.transport.demo;

import ru.ixrevia.transport.device.IDevice;

public interface IFakeDevice extends IDevice {
    int getChannelCount();
}
