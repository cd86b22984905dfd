/*
 * Wraps GuardBase.check with the compatibility result that AppDependencies reports for a device
 * and returns whatever check returns.
 */
package app.core;

import guards.GuardBase;

import app.ui3.AppDependencies;

import android.app.Activity;

import ru.ixrevia.transport.device.IDevice;

public class DeviceGuard extends GuardBase {

    public static boolean ensureDeviceConnected(Activity activity) {
        // The device comes from the client's findDevice(null, true), and no continuation is
        // passed.
        return GuardBase.check(activity, AppDependencies.instance.checkCompatibility(AppDependencies.instance.getClient().findDevice(null, true)), 2131951914, null);
    }

    public static boolean ensureDeviceReady(Activity activity, IDevice dev,  Runnable onContinue) {
        return GuardBase.check(activity, AppDependencies.instance.checkCompatibility(dev), 2131951914, onContinue);
    }
}
