/*
 * Tests the Bluetooth layer by feeding scan records into the manager's scan callback. They check
 * what reaches the device listeners, the beacon list and the device registry, and they check the
 * bounds of the record parser. They also cover RSSI smoothing, the signal-level and distance
 * formulas, and a GATT state task stepped by hand through Bluetooth start, scanning, connecting
 * and sending. Listener results are posted to the main looper, so the tests call idle() or waitFor
 * before asserting.
 */
package app.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import cn.dalbenor.device.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleLayerTest extends AppTest {
    static final String TAG = "AA:BB:CC:DD:EE:01";
    static final String OTHER = "AA:BB:CC:DD:EE:02";
    static final String BEACON = "AA:BB:CC:DD:EE:03";

    /**
     * The record holds a flags AD (2,1,6), then a manufacturer AD of length 26: the type plus the
     * 25 data bytes the parser requires. That gives 3 + 27 = 30 bytes.
     */
    static byte[] iBeacon(int major, int minor, int txPower) {
        byte[] record = new byte[3 + 27];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++)
            record[9 + i] = (byte) (0xA0 + i);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        return record;
    }

    @Test
    public void scanRecordsReachTheirParsers() throws Exception {
        BluetoothTagManager manager = BleFacade.manager;
        List<String> heard = new ArrayList<>();
        manager.deviceListeners.add(new ConnectionCallback() {
            @Override
            public void onDeviceResult(String address, TagAdvertisement adv) {
                heard.add(address + " " + adv.uuid + " " + adv.major + "/" + adv.minor + " " + adv.txPower + " " + adv.rssi);
            }

            @Override
            public void onDeviceRemoved(String address) {
                heard.add(address + " removed");
            }
        });
        manager.scanListeners.add(event -> heard.add("beacon event"));

        // an iBeacon record is a tag advertisement, and goes to the listeners past the filters
        Tags.advertise(BEACON, null, -70, iBeacon(0x0102, 0x0304, -59));
        idle();
        // 0x0102 is 258 and 0x0304 is 772; the parser sign-extends the tx byte, so -59 comes back
        // as -59.
        assertEquals("AA:BB:CC:DD:EE:03 a0a1a2a3a4a5a6a7a8a9aaabacadaeaf 258/772 -59 -70", heard.get(0));
        // This filter rejects major 1, so the next advert never reaches the listener and heard
        // keeps one entry.
        manager.advertisementFilters.add(advert -> advert.major != 1);
        Tags.advertise(BEACON, null, -70, iBeacon(1, 1, -59));
        idle();
        assertEquals(1, heard.size());

        // an Eddystone URL frame is a beacon; its URL ends with the service data, before the name
        byte[] eddystone = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 13, 0x16, (byte) 0xAA, (byte) 0xFE, 0x10, -20, 0x01,
                'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 9, 'E', 'd'};
        Tags.advertise(OTHER, null, -60, eddystone);
        idle();
        DeviceAdvert beacon = manager.beaconListener.devices.find(OTHER);
        assertEquals("https", beacon.scheme);
        assertEquals("example", beacon.url);
        assertEquals(-20, beacon.txPower);
        // Index 1, because the filtered iBeacon added nothing.
        assertEquals("beacon event", heard.get(1));

        // an SDA tag's record is neither: it goes by name to the device registry
        byte[] sda = Tags.sdaRecord(Tags.sdaData(0x0201, 3, 80, true));
        // The SDA manufacturer data is 8 bytes starting 0x01, 0x02, not a 25-byte iBeacon frame,
        // so the iBeacon parser returns null.
        assertNull(TagAdvertisementParser.parse(Tags.device(TAG, "SDA"), -60, sda));
        Tags.advertise(TAG, "SDA", -100, sda);
        assertNull("too weak", BleFacade.getDevice(TAG));
        Tags.advertise(TAG, "Phone", -60, sda);
        assertNull("not an allowed name", BleFacade.getDevice(TAG));
        Tags.advertise(TAG, "SDA", -60, sda);
        // The registry stores the raw manufacturer data: firmware id 0x0201 little-endian as 1, 2,
        // then 3 records and battery 80, padded to 8 bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 80, 0, 0, 0, 0}, BleFacade.getDevice(TAG).getAdvData());

        // a beacon not heard for the unseen timeout is removed
        ShadowSystemClock.advanceBy(Duration.ofMillis(manager.unseenTimeout));
        // After the clock moves by the timeout, a 3 s expiry sweep finds the beacon old enough and
        // posts its removal.
        waitFor("the beacon removed", () -> heard.contains(BEACON + " removed"));
    }

    @Test
    public void manufacturerDataIsFoundOnlyInWellFormedRecords() {
        // The second AD has length 3: type 0xFF plus 7 and 8. The zero length after it ends the
        // scan.
        assertArrayEquals(new byte[]{7, 8}, AdvDataParser.findAdData((short) 0xFF, new byte[]{2, 1, 6, 3, (byte) 0xFF, 7, 8, 0, 0}));
        // The zero length ends the record before any 0xFF type appears.
        assertNull("absent", AdvDataParser.findAdData((short) 0xFF, new byte[]{2, 1, 6, 0, 0}));
        // The length 9 claims more bytes than the record has left, so nothing is returned.
        assertNull("runs past the end", AdvDataParser.findAdData((short) 0xFF, new byte[]{2, 1, 6, 9, (byte) 0xFF, 7}));
        assertNull(AdvDataParser.findAdData((short) 0xFF, null));
    }

    @Test
    public void rssiIsSmoothedPerTagStrongestFirst() {
        byte[] record = Tags.sdaRecord(Tags.sdaData(1, 0, 80, false));
        Tags.advertise(TAG, "SDA", -60, record);
        // One reading fills every slot of the seven-reading window, so the smoothed value equals
        // it.
        assertEquals("a first reading fills the window", -60, BleFacade.getDevice(TAG).getRssi());
        for (int i = 0; i < 7; i++)
            Tags.advertise(TAG, "SDA", -60, record);
        Tags.advertise(TAG, "SDA", -90, record);
        // The raw value is the last reading, unsmoothed.
        assertEquals(-90, BleFacade.getDevice(TAG).getRawRssi());
        assertEquals("a weak outlier gets the smallest weight", -61, BleFacade.getDevice(TAG).getRssi());
        Tags.advertise(OTHER, "SDA", -80, record);
        assertEquals("each tag has its own window", -80, BleFacade.getDevice(OTHER).getRssi());
        for (int i = 0; i < 7; i++)
            Tags.advertise(TAG, "SDA", -90, record);
        // Seven more -90 readings push every -60 out of the window.
        assertEquals("the window holds the last seven", -90, BleFacade.getDevice(TAG).getRssi());
    }

    @Test
    public void signalLevelAndDistanceFollowTheRssi() {
        // With bounds -60 and -107, a reading of -60 or stronger gives 5, -107 or weaker gives 0,
        // and -83 falls between at 3.
        assertEquals(5, BleFacade.calculateSignalLevel(-60, -107f, -40));
        assertEquals(5, BleFacade.calculateSignalLevel(-60, -107f, -60));
        assertEquals(3, BleFacade.calculateSignalLevel(-60, -107f, -83));
        assertEquals(0, BleFacade.calculateSignalLevel(-60, -107f, -107));
        assertEquals(0, BleFacade.calculateSignalLevel(-60, -107f, -255));
        // a weaker signal than the power at 1 m is farther off
        assertEquals(1.0, BleFacade.calculateDistance(-85, 3.5f, -85), 1e-9);
        // Both exact checks fit 10^((-85 - rssi) / (10 · 3.5)): -85 gives 10^0 = 1 m, and -120
        // gives 10^(35/35) = 10 m.
        assertEquals(10.0, BleFacade.calculateDistance(-120, 3.5f, -85), 1e-9);
        assertTrue(BleFacade.calculateDistance(-60, 3.5f, -85) < 1);
    }

    /**
     * Steps the task at most 100 times so a stuck state fails the test instead of hanging it.
     */
    static void runWhile(GattStateTask task, GattStateTask.ConnectState state) {
        for (int i = 0; i < 100 && task.currentState == state; i++)
            task.run();
        assertNotEquals(state, task.currentState);
    }

    @Test
    public void stateMachineScansThenConnectsThenSends() throws Exception {
        BluetoothTagManager manager = BleFacade.manager;
        // stop() cancels the timers and clears the manager; restoring it lets the test drive the
        // state task alone.
        Tags.stop();
        BleFacade.manager = manager;
        GattStateTask task = new GattStateTask();
        task.manager = manager;
        task.currentState = GattStateTask.ConnectState.TurningOnBluetooth;
        task.scanRemaining = -1;
        task.scanDuration = 200;
        task.rssiPolling = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the first run must stay in TurningOnBluetooth.
        shadowOf(adapter).setEnabled(false);

        task.run();
        assertEquals("waits for Bluetooth", GattStateTask.ConnectState.TurningOnBluetooth, task.currentState);
        shadowOf(adapter).setEnabled(true);
        runWhile(task, GattStateTask.ConnectState.TurningOnBluetooth);
        runWhile(task, GattStateTask.ConnectState.AddingServiceToMobileGatt);
        assertNotNull(manager.gattServer);

        BleFacade.setTagEnabled(TAG, true);
        // OTHER's message is queued first, so it heads the queue ahead of TAG's.
        BleFacade.sendData(OTHER, new byte[]{9});
        BleFacade.sendData(TAG, new byte[]{7});
        task.run();
        assertSame(manager.leScanCallback, shadowOf(adapter).getSingleLeScanCallback());
        // While scanning, no GATT connection exists yet for the tag.
        assertNull("no connection while scanning", Tags.gatt(TAG));
        runWhile(task, GattStateTask.ConnectState.Scanning);
        assertFalse(manager.isScanning());
        task.run();
        assertEquals(ConnectionState.Connecting, BleFacade.getConnectionState(TAG));
        assertEquals(GattStateTask.ConnectState.SendingData, task.currentState);

        Tags.accept(TAG);
        runWhile(task, GattStateTask.ConnectState.SendingData);
        assertEquals("sending gives way to scanning", GattStateTask.ConnectState.Scanning, task.currentState);
        assertFalse("the head message waits for its tag", Arrays.equals(new byte[]{7}, Tags.written(TAG)));
        // Both messages are still queued; the head for OTHER blocks TAG's.
        assertEquals(2, MessageQueue.getInstance().size());

        // with the head gone, the tag's message is sent in the next round; connected for over
        // 3 s, the tag's RSSI is read every 500 ms
        MessageQueue.getInstance().removeCurrent();
        shadowOf(Tags.gatt(TAG)).setRssi(-77);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        runWhile(task, GattStateTask.ConnectState.Scanning);
        runWhile(task, GattStateTask.ConnectState.Connecting);
        runWhile(task, GattStateTask.ConnectState.SendingData);
        assertArrayEquals(new byte[]{7}, Tags.written(TAG));
        assertEquals(-77, BleFacade.getDevice(TAG).getRawRssi());
    }
}
