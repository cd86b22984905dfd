/*
 * Tracks whether the phone is plugged into AC or USB power and tells registered listeners when
 * that changes. The singleton registers itself for power connected and disconnected broadcasts
 * only when the first listener arrives. It reads the starting state from the sticky
 * battery-changed intent, and each new listener is called at once with the current state. Removing
 * the last listener unregisters after a 500 ms delay on a Handler bound to the Looper of the
 * thread that first called getInstance, so a quick remove followed by an add keeps the
 * registration.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;

/**
 * <p>
 * Менеджер для получения объявления зарядки телефона.
 */
public class BatteryChargingManager
    extends
        BroadcastReceiver
{
    public interface ChargeListener {
        void onChargingChanged(boolean v);
    }

    private static BatteryChargingManager instance = null;
    private final List<ChargeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler();
    private boolean registered;
    private boolean charging;

    public static BatteryChargingManager getInstance() {
        if (instance == null) {
            synchronized (BatteryChargingManager.class) {
                if (instance == null) {
                    instance = new BatteryChargingManager();
                }
            }
        }

        return instance;
    }

    /**
     * Called only from addListener while unregistered; the API 33 branch passes an export flag
     * constant that older releases lack.
     */
    private void registerReceivers() {
        Context context = TheApplicationEcgDongle.getAppContext();

        IntentFilter ifl = new IntentFilter();
        ifl.addAction(Intent.ACTION_POWER_CONNECTED);
        ifl.addAction(Intent.ACTION_POWER_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, ifl, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, ifl);
        }

        // Registering a null receiver for the sticky battery-changed action registers nothing and
        // just returns the last such intent, or null, which gives the plug state at this moment.
        ifl = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        final Intent batteryStatus;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            batteryStatus = context.registerReceiver(null, ifl, Context.RECEIVER_EXPORTED);
        else
            batteryStatus = context.registerReceiver(null, ifl);

        if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC or USB counts: a plugged value of -1 (extra missing) or any other source
            // leaves charging false.
            charging = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
        }

        registered = true;
    }

    private void unregisterReceivers() {
        TheApplicationEcgDongle.getAppContext().unregisterReceiver(this);
        registered = false;
    }

    public boolean isCharging() {
        return charging;
    }

    public void addListener(ChargeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);

            if (!registered)
                registerReceivers();

            listener.onChargingChanged(charging);
        }
    }

    public void removeListener(ChargeListener listener) {
        listeners.remove(listener);

        if (registered)
            if (listeners.size() == 0)
                handler.postDelayed(() -> stopIfUnused(), 500);
    }

    /**
     * Checks both conditions again because a listener may have been added, or the receiver already
     * removed, during the 500 ms wait.
     */
    private void stopIfUnused() {
        if (registered)
            if (listeners.size() == 0)
                unregisterReceivers();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Are we charging / charged?
        String action = intent.getAction();
        boolean prevCharging = charging;

        if (action.equals(Intent.ACTION_POWER_CONNECTED))
            charging = true;
        else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
            charging = false;

        // Listeners hear only real changes; a repeated connected broadcast while already charging
        // notifies nobody.
        if (prevCharging != charging)
            for (ChargeListener listener : listeners)
                listener.onChargingChanged(charging);
    }
}
