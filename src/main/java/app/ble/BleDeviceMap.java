/*
 * A concurrent registry of BleDevice objects keyed by address. getAll hands out a new list, so
 * callers can iterate while the map changes.
 */
package app.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BleDeviceMap {
    volatile ConcurrentHashMap<String, BleDevice> map = new ConcurrentHashMap<String, BleDevice>();

    public void put(BleDevice d){
        // Inserts or replaces by address.
        map.put(d.address, d);
    }

    public BleDevice get(String address){
        // ConcurrentHashMap throws on a null key, so a null address is answered with null instead.
        if(address != null)
            return map.get(address);
        else{
            return null;
        }
    }

    public List<BleDevice> getAll(){
        List<BleDevice> list = new ArrayList<BleDevice>();
        list.addAll(map.values());
        return list;
    }

    public BleDevice getOrCreate(String address){
        BleDevice dev = get(address);
        if(dev == null){
            dev = new BleDevice(address);
            map.put(address, dev);
        }

        return dev;
    }
}
