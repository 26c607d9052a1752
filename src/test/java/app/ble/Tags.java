package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.lang.reflect.Field;
import java.util.TimerTask;

/**
 * Test side of the tags: hands their advertisements to the app's scan callback and their replies
 * to the app's gatt callback, as a tag would; also stops the Bluetooth layer after a test.
 */
public class Tags {
    /** An SDA tag's scan record: flags, the name, and its manufacturer data. */
    public static byte[] sdaRecord(byte... manufacturerData) {
        // 10 header bytes: flags (3), the name AD of length 4 (5), then the manufacturer AD's
        // length and 0xFF type (2).
        byte[] record = new byte[10 + manufacturerData.length];
        // The AD length counts the type byte, hence the + 1.
        byte[] head = {2, 1, 6, 4, 9, 'S', 'D', 'A', (byte) (manufacturerData.length + 1), (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(manufacturerData, 0, record, head.length, manufacturerData.length);
        return record;
    }

    /** Firmware id (little-endian), record count, battery, and padding up to a full record. */
    public static byte[] sdaData(int firmwareId, int records, int battery, boolean fullRecord) {
        // With fullRecord, four zero bytes follow, giving the 8 bytes the registry keeps.
        byte[] data = new byte[fullRecord ? 8 : 4];
        // Firmware id little-endian, e.g. 0x0201 gives 1, 2.
        data[0] = (byte) firmwareId;
        data[1] = (byte) (firmwareId >> 8);
        data[2] = (byte) records;
        data[3] = (byte) battery;
        return data;
    }

    public static BluetoothDevice device(String mac, String name) {
        // getRemoteDevice throws on a malformed address, so mac must be colon-separated upper-case
        // hex.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    public static void advertise(String mac, String name, int rssi, byte[] record) {
        // Calls the scan callback directly on the test thread, so no real scan is needed.
        BleFacade.manager.leScanCallback.onLeScan(device(mac, name), rssi, record);
    }

    public static BluetoothGatt gatt(String mac) {
        BleDevice device = BleFacade.getDevice(mac);
        return device == null ? null : device.gatt;
    }

    /** The tag takes the connection the app opened and offers its UART service. */
    public static BluetoothGatt accept(String mac) {
        BluetoothGatt gatt = gatt(mac);
        BluetoothGattService service = new BluetoothGattService(GattUuids.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(GattUuids.getTxUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(GattUuids.getClientConfigUuid(), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattUuids.getRxUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Service and notification are set before the connection is reported, so anything done on
        // connecting finds them.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).notifyConnection(mac);
        return gatt;
    }

    /** The tag notifies the bytes on its TX characteristic. */
    public static void reply(String mac, byte... data) {
        BluetoothGatt gatt = gatt(mac);
        BluetoothGattCharacteristic tx = gatt.getService(GattUuids.getServiceUuid()).getCharacteristic(GattUuids.getTxUuid());
        // The value is set too, for callbacks that read getValue() instead of the data argument.
        tx.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, data);
    }

    public static byte[] written(String mac) {
        return shadowOf(gatt(mac)).getLatestWrittenBytes();
    }

    /** Stops the layer's timers and forgets it, so the next Application starts a new one. */
    public static void stop() throws Exception {
        BluetoothTagManager manager = BleFacade.manager;
        if (manager != null) {
            // Each holds its own Timer thread; left running it would fire into the next test.
            manager.registry.timer.cancel();
            manager.beaconListener.timer.cancel();
            manager.advertisementListener.timer.cancel();
            // stateTask is private, hence reflection; it is null when no task was scheduled.
            Field task = BluetoothTagManager.class.getDeclaredField("stateTask");
            task.setAccessible(true);
            if (task.get(manager) != null)
                ((TimerTask) task.get(manager)).cancel();
        }
        // Cleared so the next Application builds a new manager and queue.
        BleFacade.manager = null;
        MessageQueue.instance = null;
    }
}
