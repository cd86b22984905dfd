/*
 * A source factory for demo devices that parses stored sessions with DemoSettingsParser and claims
 * any IFakeDevice, while its descriptor and source-building methods return null.
 */
package ru.ixrevia.transport.demo;

import app.device.source.AbstractSourceFactory;
import app.device.source.DeviceSource;

import device.DeviceInfo;

import android.content.Context;

import ru.ixrevia.transport.device.IDevice;

public class DemoDeviceFactory extends AbstractSourceFactory {
	public DemoDeviceFactory() {
		super(new DemoSettingsParser());
	}

	@Override
	public DeviceInfo getDescriptor() {
		return null;
	}

	@Override
	public boolean supportsDevice(IDevice device) {
		return device instanceof IFakeDevice;
	}

	@Override
	public DeviceInfo getDescriptorFor(IDevice device) {
		return null;
	}

	@Override
	protected DeviceSource buildSource(Context context) {
		return null;
	}

}
