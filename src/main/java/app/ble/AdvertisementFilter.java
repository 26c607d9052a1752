package app.ble;

/**
 * Decides whether a tag advertisement reaches the advertisement listener.
 */
public interface AdvertisementFilter {
    /**
     * Returning false keeps the advertisement from the device listeners; BleLayerTest drops major
     * 1 this way.
     */
    boolean accept(TagAdvertisement advert);
}
