/*
 * Decodes one scan record into a DeviceAdvert, accepting only records with a fixed seven-byte
 * header and a matching service-data field. It then reads either a text frame or an identifier
 * frame. ScanNotifier merges the results by address.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import app.util.ByteUtils;

import java.util.Arrays;

// 扫描广播包的解析工具类
public class DeviceAdvert {
    public String address;
    public int txPower = -255;

    public float level = -255;
    public int rssi = -255;

    long lastSeenMillis;

    public String scheme;
    public String url;
    public String uuid;
    public String mac;

    DeviceAdvert(String address)
    {
        lastSeenMillis = System.currentTimeMillis();
        this.address = address;
    }

    static DeviceAdvert parse(BluetoothDevice device, int rssi, byte[] advData){
        DeviceAdvert result = null;

        byte[] prefix = new byte[]{
                0x02, 0x01, 0x06, 0x03, 0x03, (byte)0xAA, (byte)0xFE
        };

        // Fewer than 12 bytes cannot reach the frame-type byte at index 11, so null is returned.
        if (advData == null || advData.length < 12) {
            return result;
        }

        // Byte 7 is the length of the service-data field, which ends at byte 7 + advData[7].
        if(advData[0] == prefix[0] &&
                advData[1] == prefix[1] &&
                advData[2] == prefix[2] &&
                advData[3] == prefix[3] &&
                advData[4] == prefix[4] &&
                advData[5] == prefix[5] &&
                advData[6] == prefix[6] &&
                (advData[8] == 0x16 && advData[9] == (byte) 0xaa && advData[10] == (byte) 0xfe)) {
            // Any record that matches yields a result carrying the address and RSSI, even when its
            // frame type is neither of the handled kinds.
            result = new DeviceAdvert(device.getAddress());
            result.rssi = rssi;
            // Frame type 0x10 carries txPower at byte 12, the scheme at byte 13, and the text from
            // byte 14 to the end of the service data.
            if (advData[11] == 0x10 && advData.length >= 14) {
                // The service data ends before index 8 + length, capped at the array size. With
                // advData[7] = 14, the text runs from index 14 to 21.
                int end = Math.min(advData.length, 8 + (advData[7] & 0xFF));
                result.url = ByteUtils.bytesToChars(Arrays.copyOf(advData, end), 14);
                result.url = result.url.trim();

                // txPower keeps the byte's sign, so 0xEC becomes -20.
                result.txPower = advData[12];

                if (advData[13] == 0x01) {
                    result.scheme = "https";
                } else if (advData[13] == 0x02) {
                    result.scheme = "http";
                }
            } else if(advData[11] == 0x00 && advData.length >= 29) {
                // uuid + mac
                result.uuid = "";
                result.mac = "";
                // This frame needs at least 29 bytes before the two hex conversions, and both
                // fields start empty.
                result.uuid = ByteUtils.toHexRange(advData, 13,10);
                result.mac = ByteUtils.toHexRange(advData, 23,6);
            } else {

            }
        }
        return result;
    }

    void setRssi(int rssi)
    {
        this.rssi = rssi;
    }
}
