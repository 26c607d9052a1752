/*
 * Exposes Bluetooth tag operations through static methods that route to one shared
 * BluetoothTagManager, which the first initialize call creates. Before that call, most methods do
 * nothing or return a fallback such as null, an empty string, false or Disconnected. extendTimeout
 * and setTimeout call the manager directly with no such fallback. sendData never touches the
 * manager and hands its data to the MessageQueue singleton instead. The distance and signal-level
 * helpers are plain arithmetic with no shared state.
 */
package app.ble;

import android.content.Context;

import java.util.List;

public class BleFacade
{
    /**
     * Volatile so a manager created on one thread is seen by others. extendTimeout and setTimeout
     * use it without a null check, so initialize must run first.
     */
    static volatile BluetoothTagManager manager;

    public static void addAllowedName(String name)
    {
        if (manager != null)
        {
            manager.addAllowedName(name);
        }
    }

    public static void sendData(String name, byte[] data)
    {
        // Works before initialize, since it only needs the MessageQueue singleton and not the
        // manager.
        MessageQueue queue = MessageQueue.getInstance();
        queue.add(name, data);
    }

    public static void extendTimeout(long milliseconds)
    {
        manager.extendTimeout(milliseconds);
    }

    // Log-distance path loss: 10 ^ ((|rssi| - |txPower|) / (10 * envFactor))
    public static double calculateDistance(int rssi, float envFactor, int txPower)
    {
        Integer rssiNumber = Math.abs(rssi);
        Integer txPowerNumber = Math.abs(txPower);
        // envFactor is a float, so the division is not integer division. Example: txPower -59,
        // rssi -69, envFactor 2 gives (69 - 59) / 20 = 0.5, and 10^0.5 is about 3.16.
        double distance = Math.pow(10d, (rssiNumber - txPowerNumber) / (10 * envFactor));
        return distance;
    }

    // Maps value within [min, max] onto a level from 5 (at min) down to 0 (at max), clamped
    public static int calculateSignalLevel(int min, float max, int value)
    {
        // value - min is an int divided by a float, so the division happens in float. Example: min
        // -100, max -40, value -70 gives 1 - 30/60 = 0.5, times 5 = 2.5, which Math.round turns
        // into 3.
        int level = Math.round((1.0f - (value - min) / (max - min)) * 5.0f);
        // A value past max makes the level negative and a value under min makes it exceed 5, so
        // both ends are clamped.
        if (level < 0)
        {
            level = 0;
        }
        else if (level > 5)
        {
            level = 5;
        }
        return level;
    }

    public static void setRssiFilter(boolean enabled, float[] weights)
    {
        if (manager != null)
        {
            manager.configureRssiFilter(enabled, weights);
        }
    }

    public static BleDevice getDevice(String address)
    {
        if (manager != null)
        {
            return manager.getTag(address);
        }
        return null;
    }

    public static ConnectionState getConnectionState(String address)
    {
        // An uninitialized manager and an unknown address both end up reported as Disconnected.
        BleDevice device = getDevice(address);
        if (device == null)
        {
            return ConnectionState.Disconnected;
        }
        return device.getState();
    }

    public static String getAlarmName()
    {
        if (manager != null)
        {
            return manager.getAlarmName();
        }
        return "";
    }

    static List<DeviceCallback> getCallbacks()
    {
        if (manager != null)
        {
            return manager.getCallbacks();
        }
        // Callers get null, not an empty list, when initialize has not run.
        return null;
    }

    public static boolean initialize(Context context, boolean rssiPolling, int unseenTimeout)
    {
        // Only the first call builds a manager; later calls return true and ignore their context,
        // rssiPolling and unseenTimeout.
        if (manager == null)
        {
            manager = new BluetoothTagManager();
            manager.unseenTimeout = unseenTimeout;
            // The manager stays assigned even when its initialize returns false, so a repeat call
            // returns true without retrying.
            return manager.initialize(context, rssiPolling);
        }
        return true;
    }

    public static boolean isRssiFilterEnabled()
    {
        if (manager != null && manager.rssiFilter != null)
        {
            return manager.rssiFilter.isEnabled();
        }
        return false;
    }

    public static boolean isConnected(String name)
    {
        // The name is passed on unchanged as the lookup key for getTag.
        return ConnectionState.Connected == getConnectionState(name);
    }

    public static void setCallback(DeviceCallback callback, boolean enabled)
    {
        if (manager != null)
        {
            manager.updateCallback(callback, enabled);
        }
    }

    public static void setTagEnabled(String address, boolean enabled)
    {
        if (manager != null)
        {
            manager.setTagEnabled(address, enabled);
        }
    }

    public static void setScanCycle(long scanDuration, long intervalMillis)
    {
        if (manager != null)
        {
            manager.setConfigValues(scanDuration, intervalMillis);
        }
    }

    public static void setUnseenTimeout(int milliseconds)
    {
        if (manager != null)
        {
            manager.unseenTimeout = milliseconds;
        }
    }

    public static void setAlarmName(String alarmName)
    {
        if (manager != null)
        {
            manager.setAlarmName(alarmName);
        }
    }

    public static void setTimeout(long timeoutInMillis)
    {
        manager.setTimeout(timeoutInMillis);
    }
}
