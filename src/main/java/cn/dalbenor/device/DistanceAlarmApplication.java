/*
 * Keeps the single Application instance in a static field and, on creation, sets up the helper
 * libraries and the BLE layer. It also holds the DeviceAlertManager bound to the current screen,
 * replacing it when a new screen starts one.
 */
package cn.dalbenor.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;

import app.util.AudioContext;
import app.util.ByteUtils;
import app.util.StorageDirs;
import app.ble.BleFacade;
import cn.dalbenor.da.store.DatabaseHelper;
import cn.dalbenor.da.util.MainHandler;
import cn.dalbenor.da.util.SettingsStore;

public class DistanceAlarmApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    public static DistanceAlarmApplication instance;
    DeviceAlertManager alertManager;

    public static DistanceAlarmApplication getInstance() {
        return instance;
    }

    public DeviceAlertManager getAlertManager()
    {
        return alertManager;
    }

    public void initSdks() {
        ByteUtils.defaultKey = "00000000-0000-0000-0000-000000000000";

        // These helpers all take getInstance(), which only works once onCreate has assigned
        // instance.
        StorageDirs.initStorage(getInstance());
        AudioContext.initContext(getInstance());
        DatabaseHelper.init(getInstance());
        MainHandler.init(getInstance());
        SettingsStore.init(getInstance());

        BleFacade.initialize(getInstance(), false, 5 * 1000);
        // The same device name DeviceAlertManager requires in onDeviceEvent.
        BleFacade.addAllowedName("SDA");
        BleFacade.setAlarmName(getString(R.string.app_name));
        BleFacade.setUnseenTimeout(60 * 1000);
        BleFacade.setRssiFilter(
                true, new float[]{
                        0.02f,
                        0.03f,
                        0.05f,
                        0.80f,
                        0.05f,
                        0.03f,
                        0.02f
                }
        );
    }

    public void startAlertManager(Activity activity) {
        // the manager of an earlier screen stops, so it lets go of that screen
        if (alertManager != null) {
            // Cancelling the timer stops the old scanTask, and the old manager is unregistered
            // before the new one's constructor registers itself.
            alertManager.timer.cancel();
            BleFacade.setCallback(alertManager, false);
        }
        alertManager = new DeviceAlertManager(this, activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before initSdks, whose calls all pass getInstance().
        instance = this;

        initSdks();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Exits through AppManager, then ends the process.
        AppManager.getInstance().exitApp();
        System.exit(0);
    }
}
