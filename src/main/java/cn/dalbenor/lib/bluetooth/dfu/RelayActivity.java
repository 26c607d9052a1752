package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Notification target. It forwards to the host activity when needed, then closes itself.
 */
public class RelayActivity extends Activity {

    static Class<? extends Activity> hostActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forwards only when nothing else of the app is open in this task; otherwise it just
        // finishes and returns to what is shown.
        if (isTaskRoot()) {
            // after a restart of the process no host is known yet: the app's launcher opens
            final Intent intent = hostActivity != null ? new Intent(this, hostActivity)
                    : getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(getIntent().getExtras()); // copy all extras
            // Lets the opened activity tell that it came from the DFU notification.
            intent.putExtra("cn.dalbenor.lib.bluetooth.dfu.extra.open_dfu", true);
            startActivity(intent);
        }

        finish();
    }
}
