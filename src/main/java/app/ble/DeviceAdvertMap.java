/*
 * A concurrent map of merged DeviceAdvert entries by address, used by ScanNotifier. getOrCreate
 * adds an entry stamped with the current time when the address is new.
 */
package app.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class DeviceAdvertMap {
    volatile ConcurrentHashMap<String, DeviceAdvert> map = new ConcurrentHashMap<String, DeviceAdvert>();

    public DeviceAdvert find(String address){
        // A null address returns null, because ConcurrentHashMap rejects null keys.
        if(address != null)
            return map.get(address);
        else{
            return null;
        }
    }

    public List<DeviceAdvert> getAll()
    {
        List<DeviceAdvert> list = new ArrayList<DeviceAdvert>();
        list.addAll(map.values());
        return list;
    }

    public DeviceAdvert getOrCreate(String address){
        DeviceAdvert dev = find(address);
        if(dev == null){
            dev = new DeviceAdvert(address);
            map.put(address, dev);
        }

        return dev;
    }
}
