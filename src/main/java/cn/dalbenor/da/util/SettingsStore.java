/*
 * Keeps the default SharedPreferences in a static field and, in init, gives each stored device
 * without a settings row one with an alert distance. prefs is null until init, which assigns it
 * before seeding because the seeding reads through getPrefInt.
 */
package cn.dalbenor.da.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.model.DeviceSettings;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.store.DistanceDao;

import java.util.List;

public class SettingsStore {

    private static SharedPreferences prefs;

    private static void initAlertDistances() {
        List<DeviceInfo> deviceInfos = DeviceDao.queryAll();
        for (DeviceInfo deviceInfo : deviceInfos) {
            if (!DistanceDao.existsByMac(deviceInfo.mac)) {
                DeviceSettings deviceSettings = new DeviceSettings();
                deviceSettings.deviceMac = deviceInfo.mac;
                // New rows take KEY_ALERT_DISTANCE, or 2 if it is unset; existing rows keep their
                // value.
                deviceSettings.alertDistance = getPrefInt("KEY_ALERT_DISTANCE", 2);
                DistanceDao.insert(deviceSettings);
            }
        }
    }

    public static int getPrefInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        initAlertDistances();


    }
}
