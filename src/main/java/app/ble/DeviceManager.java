/*
 * Keeps the BleDevice registry and turns scan and GATT events into device state. onScanResult
 * creates or refreshes a device and posts a seen event. onConnecting, onConnected and
 * onDisconnected set the GATT handle and the state. A 3 s timer started by the constructor posts
 * unseen events. GattStateTask reads getConnectable to start links and getConnectedDevices to pick
 * RSSI targets.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class DeviceManager {
    Timer timer;
    BluetoothTagManager manager;
    volatile BleDeviceMap devices = new BleDeviceMap();

    DeviceManager(BluetoothTagManager manager){
        this.manager = manager;
        startDisconnectWatch();
    }

    ArrayList<BleDevice> getConnectedDevices(){
        ArrayList<BleDevice> result = new ArrayList<BleDevice>();

        for(BleDevice d : devices.getAll()){
            if(d.device != null) {
                if(d.gatt != null) {
                    if(d.getState() == ConnectionState.Connected){
                        // A link counts only after its Connected state has held for over 3000 ms,
                        // so a device connected 2 s ago is left out of RSSI polling.
                        if(d.getMillisSinceStateChange() > 3000){
                            result.add(d);
                        }
                    }
                }
            }
        }

        return result;
    }

    public BleDevice getDevice(String address){
        return devices.get(address);
    }

    // 返回可以连接的列表 （只是把可连接的list装载起来，统一调用系统api去连接，这个函数的主要功能是返回可连接的list）
    // 这里的设备可能是已断开或是正在断开
    ArrayList<BleDevice> getConnectable()
    {
        ArrayList<BleDevice> result = new ArrayList<BleDevice>();

        for(BleDevice d : devices.getAll())
        {
            ConnectionState state = d.getState();
            if(d.connectRequested){// (1)请求连接，（2）请求状态不是连接中就不是已连接
                // Disconnected and Disconnecting devices with a pending request qualify. The flag
                // is not cleared here, so a device stays listed on every pass until its state
                // becomes Connecting or Connected.
                if(state != ConnectionState.Connected && state != ConnectionState.Connecting)
                {
                    result.add(d);
                }
            }
        }

        return result;
    }


    public void onConnected(String address, BluetoothGatt gatt){
        BleDevice d = devices.get(address);
        if(d != null){
            // The handle is stored before the volatile state write, so a thread that reads
            // Connected also finds the GATT handle. Unknown addresses are ignored.
            d.gatt = gatt;
            d.setState(ConnectionState.Connected);
        }
    }

    public void onConnecting(String address, BluetoothGatt gatt){
        BleDevice d = devices.get(address);
        if(d != null){
            // Switching to Connecting also stops a pending disconnect from closing the handle,
            // since that delayed close checks for this state.
            d.gatt = gatt;
            d.setState(ConnectionState.Connecting);
        }
    }

    public void onDisconnected(String address) {
        BleDevice d = devices.get(address);
        if (d != null) {
            d.disconnect();
        }
    }

    public boolean addDevice(BleDevice bd){
        // Rejects null devices and null or empty addresses; an existing entry with the same
        // address is replaced.
        if(bd != null && bd.address != null && bd.address.isEmpty() == false){
            devices.put(bd);
            return true;
        }else{
            return false;
        }
    }

    // 监听蓝牙设备的断开情况
    void startDisconnectWatch() {
        if(timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Every 3 s, each Disconnected device unseen for at least unseenTimeout raises a
                    // seen=false event. The event repeats every pass until the device is seen
                    // again.
                    for(BleDevice d : devices.getAll()){
                        if(ConnectionState.Disconnected == d.getState()){
                            // 查看断开的tag 多久没有数据进来（没有对应的advData广播）
                            long msAgo = System.currentTimeMillis() - d.lastSeen;
                            // Only Disconnected devices are checked, so a connected device that
                            // stops advertising raises no unseen event.
                            if(msAgo >= manager.unseenTimeout)
                            {
                                final String address = d.address;
                                d.seen = false;
                                Handler h = new Handler(Looper.getMainLooper());

                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceEvent event = new DeviceEvent();
                                        event.address = address;
                                        event.seen = false;
                                        event.device = null;

                                        for(DeviceCallback cb : manager.getCallbacks()){
                                            cb.onDeviceEvent(event);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }, 0, 3000);
        }
    }

    // 当device收到广播时回调
    public void onScanResult(final String address, BluetoothDevice bluetoothDevice, int rssi, final byte[] scanRecord) {
        // Each advert refreshes the device's gatt-independent data and raises a seen=true
        // event, meaning it was seen.
        final BleDevice d = devices.getOrCreate(address);
        d.address = address;
        d.device = bluetoothDevice;
        // Storing the advert re-splits its records. updateRssi may post onRssiChanged, which is
        // queued ahead of the seen event posted below.
        d.setAdvData(scanRecord);
        d.lastSeen = System.currentTimeMillis();
        d.updateRssi(rssi);
        d.seen = true;

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The event holds the live BleDevice rather than a copy, so later scans change
                // what listeners read.
                DeviceEvent event = new DeviceEvent();
                event.address = address;
                event.seen = true;
                event.device = d;

                for(DeviceCallback cb : manager.getCallbacks()){
                    cb.onDeviceEvent(event);
                }
            }
        });
    }

}
