package app.ble;

/**
 * An iBeacon advertisement: proximity UUID, major, minor and the calibrated power at 1 m.
 */
public class TagAdvertisement {
    public String address;
    public String uuid;
    public int major;
    public int minor;
    public int txPower;
    public int rssi;

    /**
     * Time of creation; the expiry timer measures unseen time from it.
     */
    long lastSeenMillis;

    TagAdvertisement(String address) {
        lastSeenMillis = System.currentTimeMillis();
        this.address = address;
    }
}
