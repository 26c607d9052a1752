/*
 * Tests the activity that DfuService names as its notification target. Opening it must start
 * Activity_tagList with the device address, the open_dfu extra and FLAG_ACTIVITY_NEW_TASK, and
 * then finish itself. The first test registers Activity_tagList as the host through
 * FirmwareUpdater.register. RelayActivity.hostActivity is static and may still hold that host, so
 * the second test clears it and still expects Activity_tagList to open.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import cn.dalbenor.da.activity.Activity_tagList;
import cn.dalbenor.device.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RelayActivityTest extends AppTest {
    @Test
    public void dfuNotificationReopensTheHostScreen() throws Exception {
        Activity_tagList tagList = Robolectric.buildActivity(Activity_tagList.class).setup().get();
        // Registering before the relay is created gives it a host screen to reopen.
        new FirmwareUpdater().register(RuntimeEnvironment.getApplication(), tagList);

        // The target comes from DfuService, so the test follows whichever class the service sends
        // its notification to.
        Class<? extends Activity> target = new DfuService().getNotificationTarget();
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), target)
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", "AA:BB:CC:DD:EE:01");
        // Android makes the activity through the component factory, from the manifest's name
        assertNotNull(new Instrumentation().newActivity(target.getClassLoader(), target.getName(), notification));
        // Only create() runs, so the forward and finish must already happen in onCreate.
        Activity relay = Robolectric.buildActivity(target, notification).create().get();

        Intent reopened = shadowOf(relay).getNextStartedActivity();
        assertEquals(Activity_tagList.class.getName(), reopened.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:01", reopened.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertTrue(reopened.getBooleanExtra("cn.dalbenor.lib.bluetooth.dfu.extra.open_dfu", false));
        // A bit mask is used because other flags may be set alongside NEW_TASK.
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(relay.isFinishing());
    }

    @Test
    public void dfuNotificationAfterARestartOpensTheLauncher() {
        // a restarted process has no host screen registered yet
        RelayActivity.hostActivity = null;
        // The relay class is used directly here, with the same address extra as the first test.
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), RelayActivity.class)
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", "AA:BB:CC:DD:EE:01");
        Activity relay = Robolectric.buildActivity(RelayActivity.class, notification).create().get();

        Intent reopened = shadowOf(relay).getNextStartedActivity();
        assertEquals(Activity_tagList.class.getName(), reopened.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:01", reopened.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
    }
}
