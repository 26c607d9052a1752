/*
 * Scans for Bluetooth LE advertisements, sorts each scan result into one of three handling paths,
 * and manages GATT client connections to tags. Data the tags send and write confirmations are
 * passed to registered DeviceCallbacks on the main thread. initialize must run first: it stores
 * the context, gets the BluetoothManager and adapter, and starts the GattStateTask.
 * setConfigValues, setTimeout, extendTimeout and a failed connectTag use that task without a null
 * check. A connection goes connectTag, then onConnectionStateChange, discoverServices,
 * onServicesDiscovered and enableNotifications, and the DeviceManager registry is told of each
 * step.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

class BluetoothTagManager {
    BluetoothAdapter adapter;
    BluetoothGattServer gattServer;
    BluetoothManager bluetoothManager;
    Context context;
    private GattStateTask stateTask;
    protected List<DeviceCallback> callbacks = new ArrayList<>();

    List<ConnectionCallback> deviceListeners = new ArrayList<>();
    List<ScanListener> scanListeners = new ArrayList<>();

    volatile DeviceManager registry = new DeviceManager(this);
    volatile AdvertisementListener advertisementListener = new AdvertisementListener(this);
    volatile ScanNotifier beaconListener = new ScanNotifier(this);

    /**
     * Scan results weaker than this RSSI are dropped in onLeScan before any parsing. The default
     * of -99 lets nearly every result through.
     */
    int minRssi = -99;
    String alarmName = "JW-ALARM";
    /**
     * Only handleRawScan reads the allowed and blocked lists. An empty allowed list admits every
     * name, and a blocked name is rejected even when it is also allowed.
     */
    volatile ArrayList<String> allowedNames = new ArrayList<>();
    volatile ArrayList<String> blockedNames = new ArrayList<>();
    /**
     * Every filter must accept a TagAdvertisement before it reaches advertisementListener, so an
     * empty list accepts all of them.
     */
    volatile ArrayList<AdvertisementFilter> advertisementFilters = new ArrayList<>();
    boolean scanning = false;
    RssiFilter rssiFilter = new RssiFilter();

    public int unseenTimeout = 3000;

    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The signal check comes first, so weak results reach none of the parsers or the
            // registry.
            if (rssi < minRssi)
                return;

            // Parse device advertisement
            TagAdvertisement advert = TagAdvertisementParser.parse(device, rssi, scanRecord);
            if (advert != null) {
                dispatchAdvertisement(advert);
                return;
            }

            DeviceAdvert beacon = DeviceAdvert.parse(device, rssi, scanRecord);
            if (beacon != null) {
                dispatchBeacon(beacon);
                return;
            }

            // Only records that neither parser recognises go through the name filters and into the
            // registry.
            handleRawScan(device, rssi, scanRecord);
        }
    };

    /**
     * Implements callback methods for GATT events that the app cares about. For example,
     * connection change and services discovered.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String address = gatt.getDevice().getAddress();
            // Only notifications on the TX characteristic are forwarded; changes to any other
            // characteristic on this connection are ignored.
            if (characteristic.getUuid().equals(GattUuids.getTxUuid())) {
                byte[] value = characteristic.getValue();
                notifyTagData(address, value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(GattUuids.getTxUuid()))
                    notifyTagData(gatt.getDevice().getAddress(), characteristic.getValue());
            } else {
                Log.d("ExampleLog", "失败：手机主动读取Tag数据失败：Tag(" + address + ")");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes refused for insufficient authentication end here. Any other status that is
            // not success also produces no callback, so only a successful write to RX is reported.
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if ((characteristic.getUuid().toString()).equals(GattUuids.getRxUuid().toString())) {
                    String address = gatt.getDevice().getAddress();
                    // The value read back is the one sendBytesToTag set before the write, so
                    // callbacks receive the bytes that were sent.
                    notifyWriteResult(address, characteristic.getValue());
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            final String address = gatt.getDevice().getAddress();
            // A link coming up is not yet reported to the registry. That waits until services are
            // discovered and notifications are enabled. If discoverServices returns false, only a
            // log entry is written.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    Log.d("ExampleLog", "失败：执行发现Tag的服务，失败了XXX");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every drop of the link, whether requested by disconnectTag or not, is reported
                // to the registry by address.
                registry.onDisconnected(address);
                Log.d("ExampleLog", "tag断开了，BTClass.onConnectionStateChange");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The device address is the registry key here, and readings for devices the registry
            // does not know are discarded.
            String name = gatt.getDevice().getAddress();
            BleDevice device = registry.getDevice(name);
            if (device != null) {
                device.updateRssi(rssi);
            }
        }

        /**
         * This is called when BLE Services are found.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final String address = gatt.getDevice().getAddress();
            BleDevice device = registry.getDevice(gatt.getDevice().getAddress());
            if (device == null)
                return;
            // The handle is stored before the status is checked so that enableNotifications, which
            // reads device.gatt, works on this connection.
            device.gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A tag counts as connected only once the request to enable TX notifications has
                // been issued. If that fails, the connection is reported as lost even though the
                // link itself is up.
                if (enableNotifications(address)) {
                    registry.onConnected(address, gatt);
                } else {
                    registry.onDisconnected(address);
                    Log.d("ExampleLog", "Tag断开了，onServicesDiscovered失败");
                }
            } else {
                Log.d("ExampleLog", "Tag断开了，onServicesDiscovered失败");
                registry.onDisconnected(address);
            }
        }
    };

    public void stopScan() {
        // The flag ensures stopLeScan is called only after a successful startLeScan. With a null
        // adapter the flag stays true.
        if (!scanning)
            return;
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
            scanning = false;
        }
    }

    public void addAllowedName(String name) {
        // Null names and names already in the list are ignored, so each name appears once.
        if (name != null)
            if (!allowedNames.contains(name))
                allowedNames.add(name);
    }

    boolean setupGattServer() {
        try {
            // The server is opened once. Later calls return true without adding the service again.
            if (gattServer == null) {

                gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
                // gattServer stays null on failure, so a later call tries to open it again.
                if (gattServer == null) {
                    Log.d("ExampleLog", "open Gatt Server failed! XXX");
                    return false;
                }

                Thread.sleep(100);
                BluetoothGattService svc = new BluetoothGattService(GattUuids.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // The only characteristic on the local service is RX, offered as
                // write-without-response plus notify, with read and write permission.
                BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(GattUuids.getRxUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if (!svc.addCharacteristic(rx)) {
                    Log.d("ExampleLog", "失败了 ==> mobileUartSvc.addCharacteristic(mobileUartChar)");
                    return false;
                }

                if (!gattServer.addService(svc)) {
                    Log.d("ExampleLog", "失败了 ==> _gattMobile.addService(mobileUartSvc)");
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            Log.d("ExampleLog", "出现异常：给手机Gatt添加Uart服务时");
            return false;
        }
    }

    /**
     * Extend the scan timeout by the given number of milliseconds.
     *
     * @param milliseconds Number of milliseconds to extend timeout
     */
    public void extendTimeout(long milliseconds) {
        // Only positive extensions apply, and only while scanRemaining is not negative. For
        // example, 2000 ms remaining plus 5000 gives 7000; with -1 remaining, nothing changes.
        if (milliseconds > 0) {
            long timeout = stateTask.scanRemaining;
            if (timeout >= 0) {
                stateTask.scanRemaining = timeout + milliseconds;
            }
        }
    }

    public void disconnectTag(String name) {
        BleDevice device = registry.getDevice(name);
        if (device == null)
            return;

        // The device is marked as no longer wanted and moved to Disconnecting before the link is
        // torn down.
        device.connectRequested = false;
        device.setState(ConnectionState.Disconnecting);
        if (device.gatt != null)
            device.gatt.disconnect();
        device.disconnect();
        Log.d("ExampleLog", "tag断开了，BTClass.disconnectTag");
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     */
    void connectTag(String name) {
        BleDevice device = registry.getDevice(name);
        if (adapter == null || device == null)
            return;
        try {
            // The BluetoothDevice kept from a scan is used first. Otherwise one is built from the
            // stored address, and adapter.getRemoteDevice throws IllegalArgumentException on a
            // malformed address, which the catch below absorbs.
            BluetoothDevice bleDevice = device.device;
            if (bleDevice == null)
                bleDevice = adapter.getRemoteDevice(device.address);
            if (bleDevice == null)
                return;

            // Any earlier handle is closed before reconnecting, so each BleDevice holds at most
            // one client connection from this class.
            if (device.gatt != null) {
                device.gatt.close();
                device.gatt = null;
            }

            // autoConnect is false, so this is a direct attempt, and its outcome arrives in
            // gattCallback.
            BluetoothGatt gatt = bleDevice.connectGatt(context, false, gattCallback);
            if (gatt != null) {
                registry.onConnecting(name, gatt);
                device.gatt = gatt;
                device.device = bleDevice;
            } else {
                Log.w("ExampleLog", "BT连接失败XXX，因为还没有扫描到过此设备，没有对应的gatt，SDK里自动申请一个扫描周期 => " + device.address);
                // When no connection object is returned, the remaining scan time grows by one full
                // scanDuration.
                extendTimeout(stateTask.scanDuration);
            }
        } catch (Exception e) {
            Log.d("ExampleLog", e.getMessage());
        }
    }

    void configureRssiFilter(boolean enabled, float[] weights) {
        if (rssiFilter != null)
            rssiFilter.configure(enabled, weights);
    }

    /**
     * Enabling takes two steps. setCharacteristicNotification lets TX changes reach
     * onCharacteristicChanged, and writing ENABLE_NOTIFICATION_VALUE to the client configuration
     * descriptor asks the tag to send them. The return value only says whether the descriptor
     * write was queued, not whether it completed. A missing gatt or descriptor causes a
     * NullPointerException, which the catch turns into false.
     */
    boolean enableNotifications(String name) {
        try {
            BleDevice device = registry.getDevice(name);
            if (device == null)
                return false;

            BluetoothGattService svc = device.gatt.getService(GattUuids.getServiceUuid());
            if (svc == null)
                return false;

            BluetoothGattCharacteristic chara = svc.getCharacteristic(GattUuids.getTxUuid());
            if (chara == null)
                return false;

            device.gatt.setCharacteristicNotification(chara, true);
            BluetoothGattDescriptor descriptor = chara.getDescriptor(GattUuids.getClientConfigUuid());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return device.gatt.writeDescriptor(descriptor);

        } catch (Exception e) {
            return false;
        }
    }

    List<ConnectionCallback> getDeviceListeners() {
        return deviceListeners;
    }

    List<ScanListener> getScanListeners() {
        return scanListeners;
    }

    public BleDevice getTag(String name) {
        return registry.getDevice(name);
    }

    public String getAlarmName() {
        return alarmName;
    }

    List<DeviceCallback> getCallbacks() {
        return callbacks;
    }

    public boolean initialize(Context context, boolean rssiPolling) {
        // Once a context has been stored, every later call returns true at once without checking
        // the adapter or task again.
        if (this.context != null)
            return true;
        try {
            this.context = context;
            // Without the matching key the library stops working after 2021
            boolean bOK = false;
            if (ByteUtils.defaultKey.equals("00000000-0000-0000-0000-000000000000")) {
                bOK = true;
            } else if (Calendar.getInstance().get(Calendar.YEAR) <= 2021) {
                bOK = true;
            }
            if(!bOK)
            {
                String msg="ExampleLib expired!!!";
                Log.v("ExampleLog", "---------"+msg+"-------");
                Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
                return false;
            }

            // The service is looked up through the application context rather than the one passed
            // in.
            bluetoothManager = (BluetoothManager) this.context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                return false;

            adapter = bluetoothManager.getAdapter();
            if (adapter == null)
                return false;

            // The state task is created once, so rssiPolling from the first call that gets this
            // far is the one that sticks.
            if (stateTask == null) {
                stateTask = new GattStateTask();
                stateTask.rssiPolling = rssiPolling;
                stateTask.start(this);
            }
            return true;
        } catch (Exception e) {
            Log.d("ExampleLog", e.getMessage());
            return false;
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public void updateCallback(final DeviceCallback callback, final boolean add) {
        if (add) {
            // Adding a callback twice keeps one copy, and removing one that is absent does
            // nothing.
            if (!callbacks.contains(callback))
                callbacks.add(callback);
        } else {
            callbacks.remove(callback);
        }
    }

    void dispatchAdvertisement(TagAdvertisement advert) {
        boolean accept = true;
        // The loop stops at the first filter that rejects, so later filters are not consulted.
        Iterator<AdvertisementFilter> iterator = advertisementFilters.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().accept(advert)) {
                accept = false;
                break;
            }
        }
        if (accept && advertisementListener != null) {
            advertisementListener.onAdvertisement(advert);
        }
    }

    void dispatchBeacon(DeviceAdvert beacon) {
        if (beaconListener != null) {
            beaconListener.onAdvertisement(beacon);
        }
    }

    void handleRawScan(BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
        if (bleDevice == null || scanRecord == null) {
            return;
        }
        String name = bleDevice.getName();
        String address = bleDevice.getAddress();
        // Devices that report no name are never registered, whatever the filters say.
        if (name == null || name.isEmpty())
            return;
        if (address == null || address.isEmpty())
            return;

        // For example, with allowed ["A"] and blocked empty, "A" is registered and "B" is dropped.
        // With both lists empty, every named device is registered.
        boolean contain = allowedNames.size() > 0 && allowedNames.contains(name);
        boolean deny = blockedNames.size() > 0 && blockedNames.contains(name);
        if (deny)
            return;
        if (contain || allowedNames.size() == 0) {
            registry.onScanResult(address, bleDevice, rssi, scanRecord);
        }
    }

    void notifyTagData(final String tag, final byte[] data)
    {
        if(data == null)
            return;
        try {
            // The bytes are decoded on the calling binder thread. UTF-8 is a charset every Java
            // runtime must support, so the catch branch is not reached in practice.
            final String senderDataString = new String(data, "UTF-8");
            // The loop is posted to the main looper, so callbacks run on the UI thread and see the
            // callbacks list as it stands when the Runnable runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (DeviceCallback callback : callbacks) {
                        callback.onReadData(tag, data, senderDataString);
                    }
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void notifyWriteResult(String name, byte[] data) {
        if (data == null)
            return;

        try {
            final String result = new String(data, "UTF-8");
            // The write confirmation follows the same decode-then-post pattern as notifyTagData,
            // so onWriteData also runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (DeviceCallback callback : callbacks) {
                        callback.onWriteData(name, data, result);
                    }
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bytes to the tag's UART RX characteristic.
     */
    boolean sendBytesToTag(String name, byte[] data) {
        try {
            // A device whose gatt is still null causes a NullPointerException, which the catch
            // turns into false.
            BleDevice device = registry.getDevice(name);
            if (device == null) {
                Log.d("ExampleLog", "找不到Tag，所以发送数据失败！");
                return false;
            }

            BluetoothGattService service = device.gatt.getService(GattUuids.getServiceUuid());
            if (service == null) {
                Log.d("ExampleLog", "Tag不支持Uart服务，发送数据失败");
                return false;
            }

            BluetoothGattCharacteristic rx = service.getCharacteristic(GattUuids.getRxUuid());
            if (rx == null) {
                Log.d("ExampleLog", "Tag不支持CHAR_RX，发送数据失败");
                return false;
            }
            rx.setValue(data);
            // true only means the write was queued. The result arrives in onCharacteristicWrite,
            // which passes successful RX writes to notifyWriteResult.
            boolean result = device.gatt.writeCharacteristic(rx);
            if (!result) {
                Log.d("ExampleLog", "发送数据写入Chara时失败了");
            }
            return result;
        } catch (Exception e) {
            Log.d("ExampleLog", "sendBytesToTag: 异常 ==> " + e.getMessage());
            return false;
        }
    }

    public void setTagEnabled(String name, boolean enabled) {
        BleDevice device;
        // An unknown name gets a new BleDevice in the registry, so the enabled flag is recorded
        // even before the tag has been seen.
        if (registry.getDevice(name) != null) {
            device = registry.getDevice(name);
        } else {
            device = new BleDevice(name);
            registry.addDevice(device);
        }
        device.connectRequested = enabled;

        // Disabling sets Disconnecting here, and disconnectTag sets it again and clears the flag
        // before closing any link.
        if (!enabled) {
            device.setState(ConnectionState.Disconnecting);
            disconnectTag(name);
        }
    }

    public void setConfigValues(long scanDuration, long intervalMillis) {
        stateTask.scanDuration = scanDuration;
        stateTask.intervalMillis = intervalMillis;
    }

    public void setAlarmName(String name) {
        alarmName = name;
    }

    public void setTimeout(long milliseconds) {
        stateTask.setScanTimeout(milliseconds);
    }

    public void startScan() {
        if (scanning)
            return;
        if (adapter == null)
            return;
        // The flag is set only when startLeScan reports success, so a failed start can simply be
        // retried.
        if (adapter.startLeScan(leScanCallback))
            scanning = true;
    }

    /**
     * No-op callbacks for the local GATT server.
     */
    BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
        }
    };
}
