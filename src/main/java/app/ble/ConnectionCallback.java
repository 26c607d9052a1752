/*
 * Reports per-address advertisement results and removals to the implementer.
 */
package app.ble;

public interface ConnectionCallback {
    void onDeviceResult(String address, TagAdvertisement adv);

    void onDeviceRemoved(String address);
}
