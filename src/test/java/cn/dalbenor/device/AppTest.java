package cn.dalbenor.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.ble.Tags;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs a test in the app as the manifest's Application starts it, with Bluetooth on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopApp() throws Exception {
        // These static fields outlive each test's Application, so they are cleared for the next
        // test to start from none.
        DistanceAlarmApplication app = DistanceAlarmApplication.getInstance();
        if (app.getAlertManager() != null)
            app.getAlertManager().timer.cancel();
        DeviceAlertManager.currentMac = null;
        AppManager.instance = null;
        Tags.stop();
        // Android never calls onTerminate on a device; Robolectric calls it after each test, and
        // its System.exit would end the test JVM.
        RuntimeEnvironment.application = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app's timers run until the condition holds, running the main thread's tasks as its
     * clock goes on.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 30_000_000_000 ns is a 30 s wall-clock limit.
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            // This advances the main looper's clock by 20 ms and runs the tasks now due. The sleep
            // below gives the app's other threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            // Checked after the condition, so a condition met on the last pass still passes.
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
        }
    }
}
