/*
 * Supplies the fixed display name that FakeSettings reports for the demo device.
 */
package ru.ixrevia.transport.demo;

import dongle.api.NameProvider;

public class DemoDeviceName implements NameProvider {
	@Override
	public String getName()
	{
		return "ECG Dongle Demo";
	}
}
