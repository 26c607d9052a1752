package app.ble;

/**
 * A named message payload.
 */
class TagMessage {
    public String name;
    public byte[] data;
}
