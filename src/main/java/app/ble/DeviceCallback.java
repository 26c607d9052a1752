/*
 * The app's listener for device changes; BleDevice and DeviceManager post RSSI, state and seen
 * events to it on the main looper.
 */
package app.ble;

public interface DeviceCallback {
    void onRssiChanged(String address, int oldRSSI, int newRSSI);
    void onStateChanged(String address, ConnectionState oldState, ConnectionState newState);
    void onDeviceEvent(DeviceEvent event);
    void onWriteData(String address, byte[] data, String text);
    void onReadData(String address, byte[] data, String text);
}
