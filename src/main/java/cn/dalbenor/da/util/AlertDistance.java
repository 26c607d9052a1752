/*
 * Looks up a device's alert distance by its address in the stored per-device settings.
 */
package cn.dalbenor.da.util;

import cn.dalbenor.da.model.DeviceSettings;
import cn.dalbenor.da.store.DistanceDao;

public class AlertDistance {
    public static int findAlertDistance(String mac) {
        DeviceSettings deviceSettings = DistanceDao.findByMac(mac);
        if (deviceSettings == null) {
            // No settings row for the address gives 2.
            return 2;
        } else {
            return deviceSettings.alertDistance;
        }

    }
}
