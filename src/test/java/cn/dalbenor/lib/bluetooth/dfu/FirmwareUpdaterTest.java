/*
 * Checks that a firmware update stops cleanly when the stub HTTP service answers "Error" instead
 * of firmware data. FirmwareUpdater.start reports each stage through the listener into a list, and
 * the test polls until DfuAborted appears. It then asserts that FileDownloaded was never reported,
 * no service was started and no cached firmware file is left behind.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.dalbenor.da.activity.Activity_tagList;
import cn.dalbenor.device.AppTest;
import cn.dalbenor.device.StubService;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirmwareUpdaterTest extends AppTest {
    @Test
    public void badFirmwareDataEndsTheUpdate() throws Exception {
        HttpServer service = StubService.answering("Error");
        try {
            Application app = RuntimeEnvironment.getApplication();
            Activity_tagList tagList = Robolectric.buildActivity(Activity_tagList.class).setup().get();
            // A copy-on-write list lets the listener add stages while waitFor reads the list.
            List<UpdateStage> stages = new CopyOnWriteArrayList<>();
            FirmwareUpdater.start(app, tagList, "http://firmware-service.example/default.asmx?wsdl",
                    "AA:BB:CC:DD:EE:01", 4, 5, "Keys", (mac, stage, progress) -> stages.add(stage));

            waitFor("the update ended", () -> stages.contains(UpdateStage.DfuAborted));
            assertFalse(stages.contains(UpdateStage.FileDownloaded));
            assertNull(shadowOf(app).getNextStartedService());
            assertFalse("no file left for the next update", new File(app.getCacheDir(), "FWPID=5.dat").exists());
        } finally {
            // The server stop and StubService.noProxy() sit in finally, so a failed assertion does
            // not leave them in place for later tests.
            service.stop(0);
            StubService.noProxy();
        }
    }
}
