/*
 * Sets up every subclass screen the same way: status bar colour, portrait orientation,
 * registration with AppManager, and a BleFacade callback subscription that onDestroy removes
 * again. Pause and resume maintain AppManager's count of resumed screens, and the device callbacks
 * are empty defaults for subclasses to override.
 */
package cn.dalbenor.da.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.ble.BleFacade;
import app.ble.ConnectionState;
import app.ble.DeviceCallback;
import app.ble.DeviceEvent;

import cn.dalbenor.device.AppManager;
import cn.dalbenor.device.R;
import cn.dalbenor.da.util.StatusBarUtils;

/**
 * Base activity used for subclasses.
 */
@SuppressLint("Registered")
public class BaseActivity extends Activity implements DeviceCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The status bar colour is applied before super.onCreate runs.
        StatusBarUtils.setStatusBarColor(this, R.color.theme_color_heavy);

        super.onCreate(savedInstanceState);

        // Registers this activity with the activity manager
        AppManager.getInstance().addActivity(this);

        // Sets screen orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Subscribes to device callbacks
        BleFacade.setCallback(this, true);
    }

    /**
     * Teardown mirrors onCreate in reverse: unsubscribe before super.onDestroy, leave AppManager
     * after it.
     */
    @Override
    protected void onDestroy() {

        // Unsubscribes from callback
        BleFacade.setCallback(this, false);

        super.onDestroy();

        // Removes this activity from the activity manager
        AppManager.getInstance().removeActivity(this);
    }

    /**
     * Pause and resume change AppManager's resumed count by -1 and +1 as a pair, so subclasses
     * overriding either must call super to keep the count balanced.
     */
    @Override
    protected void onPause() {
        super.onPause();

        AppManager.getInstance().changeResumedCount(-1);
    }

    @Override
    protected void onResume(){
        super.onResume();

        AppManager.getInstance().changeResumedCount(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // BLE callbacks, not handled here
    @Override
    public void onStateChanged(String mac, ConnectionState previousState, ConnectionState state){}
    @Override
    public void onWriteData(String mac, byte[] bytes, String text){}
    @Override
    public void onRssiChanged(String mac, int previousRssi, int rssi){}
    @Override
    public void onReadData(String mac, byte[] bytes, String text){}

    @Override
    public void onDeviceEvent(DeviceEvent event){}
}
