package app.ble;

/**
 * connected reflects whether the device was seen, not the GATT link. device is null when connected
 * is false.
 */
public class DeviceEvent {
    public String address;
    public BleDevice device;
    public boolean connected;
}
