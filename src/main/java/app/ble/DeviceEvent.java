package app.ble;

/**
 * seen tells whether the device was seen lately, not the state of its GATT link. device is null
 * when seen is false.
 */
public class DeviceEvent {
    public String address;
    public BleDevice device;
    public boolean seen;
}
