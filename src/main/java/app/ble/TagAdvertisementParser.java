package app.ble;

import android.bluetooth.BluetoothDevice;

import app.util.ByteUtils;

class TagAdvertisementParser {
    /**
     * Takes a record whose manufacturer data is an iBeacon frame: company 0x004C, type 0x02,
     * length 0x15, then UUID (16), major (2), minor (2) and tx power (1). Anything else, an SDA
     * tag's own manufacturer data among it, gives null.
     */
    static TagAdvertisement parse(BluetoothDevice device, int rssi, byte[] scanRecord) {
        byte[] data = AdvDataParser.findAdData((short) 0xFF, scanRecord);
        // 25 bytes: company 0x004C little-endian (4C 00), type, length, then 21 payload bytes.
        if (device == null || data == null || data.length != 25
                || data[0] != 0x4C || data[1] != 0x00 || data[2] != 0x02 || data[3] != 0x15) {
            return null;
        }
        TagAdvertisement advert = new TagAdvertisement(device.getAddress());
        advert.uuid = ByteUtils.toHexRange(data, 4, 16);
        // Big-endian; & 0xFF stops sign extension, e.g. 0x01, 0x02 gives 258.
        advert.major = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
        advert.minor = ((data[22] & 0xFF) << 8) | (data[23] & 0xFF);
        // Kept signed, so 0xC5 reads as -59 dBm.
        advert.txPower = data[24];
        advert.rssi = rssi;
        return advert;
    }
}
