package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Runs the DFU upload; its notification opens RelayActivity rather than an app screen.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // The notification opens RelayActivity, which forwards to the host activity
        return RelayActivity.class;
    }

    /**
     * The DFU library logs in every build.
     */
    @Override
    protected boolean isDebug() {
        // Here return true to enable logs in DFU Library
        return true;
    }

}
