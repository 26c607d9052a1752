/*
 * The link states a BleDevice holds; setState reports each change.
 */
package app.ble;

public enum ConnectionState {
    Connecting, Connected, Disconnecting, Disconnected
}
