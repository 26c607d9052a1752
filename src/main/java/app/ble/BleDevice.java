/*
 * Holds one peripheral's live state: the platform device, the GATT handle, the latest advert bytes
 * split into records, raw and filtered RSSI, and the connection state. DeviceManager fills it from
 * scan results and GATT events. setState and updateRssi post change callbacks to every BleFacade
 * callback on the main looper, so listeners run on the UI thread. The state fields are volatile,
 * so a write on one thread is seen on the others.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BleDevice implements Comparable<BleDevice> {

    public String address;
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;

    private byte[] advData = null;

    /**
     * Each inner list is one record, including its leading length byte, and the whole list is
     * rebuilt on every setAdvData.
     */
    private ArrayList<ArrayList<Byte>> adStructures = new ArrayList<ArrayList<Byte>>();

    // 广播的RSSI
    private int previousRssi = -255;
    private int rssi = -255;
    private int rawRssi = -255;

    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile ConnectionState previousState = ConnectionState.Disconnected;

    /**
     * DeviceManager.getConnectable reads this flag: a requested device that is neither Connected
     * nor Connecting is offered for connecting on each pass.
     */
    public volatile boolean connectRequested = false;

    /**
     * setState sets this, and getMillisSinceStateChange measures from it.
     * DeviceManager.getConnectedDevices lists a Connected device only after 3000 ms.
     */
    public long stateChangedAt = 0L;
    public long lastSeen = System.currentTimeMillis();
    boolean seen;

    // Parameterized constructor
    public BleDevice(String address){
        this.address = address;
    }

    // 断开连接，延迟100ms关闭gatt
    public void disconnect() {
        Handler h = new Handler(Looper.getMainLooper());
        // The GATT handle is closed later on the main thread, and only if no Connecting state
        // arrived meanwhile, so a reconnect begun within 100 ms keeps its handle. The state drops
        // to Disconnected at once.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    if (getState() != ConnectionState.Connecting) {
                        gatt.close();
                        gatt = null;
                    }
                }
            }
        }, 100);

        setState(ConnectionState.Disconnected);
    }

    @Override
    public int compareTo(BleDevice o) {
        // Sorting ascending by filtered RSSI puts weaker devices first: -80 against -60 gives -20.
        return this.getRssi() - o.getRssi();
    }

    public ConnectionState getState() {
        return state;
    }

    // 返回device name
    public String getName() {
        if (device == null) return "";

        String name = device.getName();
        if (name == null) {
            return "";
        } else {
            return name;
        }
    }

    public byte[] getAdvData() {
        byte[] byteArray = AdvDataParser.findAdData((short) 0xFF, advData);// 0xFF: 制造商自定义数据
        return byteArray;
    }

    // RSSI of the BLE device
    public int getRssi() {
        return rssi;
    }

    // Raw RSSI value before filtering
    public int getRawRssi() {
        return rawRssi;
    }

    public long getMillisSinceStateChange() {
        return System.currentTimeMillis() - stateChangedAt;
    }

    void parseAdStructures() {
        synchronized (adStructures){
            adStructures.clear();
            int i = 0;// 记录的位置
            while (i < advData.length) {
                byte length = advData[i];

                // Splitting stops at a length of zero or below (lengths are signed bytes) or at
                // one whose length+1 bytes would not fit. For example, {02 01 06} yields one
                // 3-byte record.
                if (length <= 0 || length >= advData.length - i) {
                    break;
                }

                ArrayList<Byte> values = new ArrayList<Byte>();
                for (int u = 0; u < length + 1; i++, u++) {
                    values.add(advData[i]);
                }
                adStructures.add(values);
            }
        }
    }


    void setAdvData(byte[] vals){
        advData = vals;
        parseAdStructures();
    }

    public ConnectionState setState(ConnectionState newState){
        // An unchanged state sets no timestamp, posts no callback and returns the current state;
        // otherwise the previous state is returned.
        if(newState == state){
            return state;
        }

        previousState = state;
        state = newState;
        stateChangedAt = System.currentTimeMillis();
        final ConnectionState from = previousState, to = newState;

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                for(DeviceCallback cb : BleFacade.getCallbacks()){
                    // the states of this change, even when a quick second change came before the post ran
                    cb.onStateChanged(address, from, to);
                }
            }
        });

        return previousState;
    }

    public void updateRssi(int newRssi){
        rawRssi = newRssi;

        if(BleFacade.isRssiFilterEnabled()){
            // The raw value is kept in rawRssi.
            newRssi = BleFacade.manager.rssiFilter.filter(address, newRssi);
        }
        // The change callback fires only when the filtered value differs, so a new raw reading
        // that filters to the same number raises nothing.
        previousRssi = rssi;
        rssi = newRssi;

        //handle filtered Rssi event to app layer
        if(rssi != previousRssi){
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    for(DeviceCallback cb : BleFacade.getCallbacks()){
                        cb.onRssiChanged(address, previousRssi, rssi);
                    }
                }
            });
        }
    }
}
