/*
 * Tests the app's alert manager through the tag list screen. Each test saves the "Keys" tag with a
 * given firmware publish id, opens the list, flips one of its switches and lets the Tags fake
 * advertise. The manager works on its timer and on the main looper, so the tests poll with waitFor
 * instead of asserting at once. A firmware update shows as a started DFU service intent, and its
 * outcome is fed back as the DFU library's local broadcasts. The upload and update tests need
 * StubService running. AppTest's teardown cancels the manager's timer and resets currentMac
 * between tests.
 */
package cn.dalbenor.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.BleFacade;
import app.ble.ConnectionState;
import app.ble.Tags;

import cn.dalbenor.da.activity.Activity_tagList;
import cn.dalbenor.da.model.DeviceCommand;
import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimerTask;

public class AlertManagerTest extends AppTest {
    static final String KEYS = "AA:BB:CC:DD:EE:01";
    /**
     * NEAR and WEAK are never saved, so they count as other people's tags; only
     * otherTagsNearbyAreUpdatedToo uses them.
     */
    static final String NEAR = "AA:BB:CC:DD:EE:05";
    static final String WEAK = "AA:BB:CC:DD:EE:06";

    Activity_tagList tagList;

    void openList(int publishId) {
        // The saved publish id is what the manager compares with published firmware; a tag saved
        // at 5 is already on the latest.
        DeviceDao.insert(new DeviceInfo(KEYS, "Keys", "JW1300", true, false, publishId));
        tagList = Robolectric.buildActivity(Activity_tagList.class).setup().get();
        // Runs the main looper so the list shows its row and switches before a test uses them.
        idle();
    }

    String banner() {
        return ((TextView) tagList.findViewById(R.id.tv_taglist_yellowbar)).getText().toString();
    }

    String firmwareShown() {
        ListView list = tagList.findViewById(R.id.lv_devices);
        // Row 0, since only KEYS is saved.
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_fw_publish_id_value)).getText().toString();
    }

    static Intent nextDfu() {
        // getNextStartedService removes the intent it returns, so each started service is seen
        // once; it returns null when none is left.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static Intent dfuStarted() throws InterruptedException {
        Intent[] dfu = new Intent[1];
        // The one-element array lets the lambda keep the intent it popped, since polling consumes
        // it.
        waitFor("the DFU service started", () -> (dfu[0] = nextDfu()) != null);
        return dfu[0];
    }

    /** The DFU library's report that the update of a tag is done. */
    static void dfuCompleted(String mac) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS)
                        .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mac));
    }

    /** The DFU library's report that the update of a tag failed. */
    static void dfuError(String mac) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_ERROR)
                        .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                        .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mac));
    }

    /**
     * First byte of every record reply, followed by the record's bytes.
     */
    static final byte RECORDS = DeviceCommand.CC_FetchAlertRecordingResult.getCode();

    /** With "report alert records" on, the tag that has records answers the app's fetch. */
    void tagGivesRecords(byte[]... replies) throws InterruptedException {
        openList(1);
        tagList.findViewById(R.id.sw_taglist_report_alert_records).performClick();
        // The reply count is passed as the advertisement's second value, counting the closing
        // {RECORDS, 0} reply.
        Tags.advertise(KEYS, "SDA", -60, Tags.sdaRecord(Tags.sdaData(1, replies.length, 90, true)));
        waitFor("the app to connect", () -> Tags.gatt(KEYS) != null);
        Tags.accept(KEYS);
        // The fetch is a single-byte command; replies are sent only after it is seen.
        waitFor("the fetch command", () -> Arrays.equals(new byte[]{DeviceCommand.CC_FetchAlertRecording.getCode()}, Tags.written(KEYS)));
        // Replies go out back to back, with no wait for further writes in between.
        for (byte[] reply : replies)
            Tags.reply(KEYS, reply);
    }

    /** With "update my tags" on, a tag on firmware 4 is seen and its update starts. */
    Intent myTagUpdateStarted() throws InterruptedException {
        openList(4);
        tagList.findViewById(R.id.sw_taglist_dfu_my_devices).performClick();
        // Firmware 4 is advertised for a tag saved at 4, older than the published 5, so the update
        // starts.
        Tags.advertise(KEYS, "SDA", -60, Tags.sdaRecord(Tags.sdaData(4, 0, 90, true)));
        return dfuStarted();
    }

    @Test
    public void switchesSetTheAlertManagersFlags() {
        openList(1);
        DeviceAlertManager manager = DistanceAlarmApplication.getInstance().getAlertManager();
        tagList.findViewById(R.id.sw_taglist_report_alert_records).performClick();
        assertTrue(manager.alertReportEnabled);
        // Turning on record reports must leave both update flags off.
        assertFalse(manager.mineDfuEnabled || manager.notMineDfuEnabled);
        tagList.findViewById(R.id.sw_taglist_dfu_my_devices).performClick();
        assertTrue(manager.mineDfuEnabled);
        tagList.findViewById(R.id.sw_taglist_dfu_other_devices).performClick();
        assertTrue(manager.notMineDfuEnabled);
        // A second click turns the flag back off.
        tagList.findViewById(R.id.sw_taglist_report_alert_records).performClick();
        assertFalse(manager.alertReportEnabled);
    }

    @Test
    public void newFirmwareIdOfASavedTagIsStored() throws Exception {
        openList(1);
        // No switch is on, yet the advertised id 4 replaces the saved 1 in both the store and the
        // list.
        Tags.advertise(KEYS, "SDA", -60, Tags.sdaRecord(Tags.sdaData(4, 0, 90, true)));
        waitFor("the list to show it", () -> firmwareShown().equals("4"));
        assertEquals(4, DeviceDao.findByMac(KEYS).publishId);
    }

    @Test
    public void alertRecordsAreFetchedAndUploaded() throws Exception {
        try (StubService service = new StubService()) {
            // Two records, then {RECORDS, 0}, which ends the records and adds nothing to the
            // upload.
            tagGivesRecords(new byte[]{RECORDS, 1, 2, 3, 4, 5, 6, 7},
                    new byte[]{RECORDS, (byte) 0xA1, (byte) 0xB2, 0x0C, 0x0D, 0x0E, 0x0F, (byte) 0xFF},
                    new byte[]{RECORDS, 0});

            String uploaded = "'Keys' has uploaded alert records successfully.";
            waitFor("the banner", () -> banner().equals(uploaded));
            // For each record, the first six bytes are written in reverse order, then the seventh,
            // then ';'. For example, 01..07 gives 060504030201 and 07. The MAC and a space lead
            // the line, and a newline ends it.
            assertEquals(KEYS + " 060504030201" + "07;0F0E0D0CB2A1FF;\n", service.read("alert_records.txt"));
            // After uploading, the manager drops the connection and stops asking for it.
            waitFor("the tag let go", () -> BleFacade.getConnectionState(KEYS) == ConnectionState.Disconnected);
            assertFalse(BleFacade.getDevice(KEYS).connectRequested);
        }
    }

    @Test
    public void alertRecordsStayUntilTheUploadSucceeds() throws Exception {
        // The upload fails because no service listens.
        StubService.proxyToNothing();
        tagGivesRecords(new byte[]{RECORDS, 1, 2, 3, 4, 5, 6, 7}, new byte[]{RECORDS, 0});
        idle();
        // Gives the manager's timer and the main looper time to try the upload and fail.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse("no success shown for a failed upload", banner().contains("uploaded"));

        // the service is back when the tag drops the connection
        try (StubService service = new StubService()) {
            // When the tag drops the connection, the kept record is uploaded to the service that
            // now runs.
            shadowOf(Tags.gatt(KEYS)).notifyDisconnection(KEYS);
            waitFor("the banner", () -> banner().equals("'Keys' has uploaded alert records successfully."));
            // Only the one record from before is uploaded.
            assertEquals(KEYS + " 06050403020107;\n", service.read("alert_records.txt"));
        }
    }

    @Test
    public void myTagIsUpdatedWhenNewerFirmwareIsPublished() throws Exception {
        try (StubService service = new StubService()) {
            Intent dfu = myTagUpdateStarted();
            assertEquals(KEYS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            String file = dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
            // The file handed to DFU is byte for byte the published firmware 5 archive.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/firmware/jw1300_5.zip")), Files.readAllBytes(new File(file).toPath()));
            waitFor("the updating banner", () -> banner().startsWith("'Keys' is updating."));

            // Completion comes only from this broadcast; the stored id changes after it.
            dfuCompleted(KEYS);
            waitFor("the updated banner", () -> banner().contains("'Keys' has been updated successfully."));
            assertEquals(5, DeviceDao.findByMac(KEYS).publishId);
            waitFor("the list to show it", () -> firmwareShown().equals("5"));
        }
    }

    @Test
    public void updateEndsWellAfterTheTagAdvertisedAnUnknownFirmwareId() throws Exception {
        try (StubService service = new StubService()) {
            myTagUpdateStarted();
            // An id that matches no published firmware arrives mid-update; the update still ends,
            // with 6 stored.
            Tags.advertise(KEYS, "SDA", -60, Tags.sdaRecord(Tags.sdaData(6, 0, 90, true)));
            idle();

            dfuCompleted(KEYS);
            waitFor("the updated banner", () -> banner().contains("'Keys' has been updated successfully."));
            assertEquals(6, DeviceDao.findByMac(KEYS).publishId);
            // currentMac is cleared once the update has ended.
            assertNull(DeviceAlertManager.currentMac);
        }
    }

    @Test
    public void failedUpdateIsTriedAgain() throws Exception {
        try (StubService service = new StubService()) {
            myTagUpdateStarted();
            dfuError(KEYS);
            // An error broadcast makes the manager start DFU for the same tag again.
            assertEquals(KEYS, dfuStarted().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        }
    }

    @Test
    public void aNewListScreenStopsTheManagerOfTheOldOne() throws Exception {
        ActivityController<Activity_tagList> first = Robolectric.buildActivity(Activity_tagList.class).setup();
        DeviceAlertManager old = DistanceAlarmApplication.getInstance().getAlertManager();
        // Destroying the first list screen must stop the manager it created.
        first.pause().stop().destroy();
        openList(1);
        Tags.advertise(KEYS, "SDA", -60, Tags.sdaRecord(Tags.sdaData(4, 0, 90, true)));
        waitFor("the list to show it", () -> firmwareShown().equals("4"));
        // A later advertisement reaches only the new manager.
        assertTrue("the old manager hears no tags", old.mineDevices.isEmpty());
        // A cancelled java.util.Timer throws IllegalStateException on schedule; the 60-second
        // delay keeps the empty task from ever running.
        assertThrows("its timer is stopped", IllegalStateException.class, () -> old.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60_000));
    }

    @Test
    public void myTagOnTheLatestFirmwareIsLeftAlone() throws Exception {
        try (StubService service = new StubService()) {
            openList(5);
            tagList.findViewById(R.id.sw_taglist_dfu_my_devices).performClick();
            Tags.advertise(KEYS, "SDA", -60, Tags.sdaRecord(Tags.sdaData(5, 0, 90, true)));
            DeviceAlertManager manager = DistanceAlarmApplication.getInstance().getAlertManager();
            // Waits until firmware 5 is known, so "no update" cannot come from the list not being
            // fetched yet.
            waitFor("the published firmware known", () -> manager.findPublishInfo(5) != null);
            // Gives the manager time to decide, then checks that nothing started.
            Thread.sleep(2500);
            idle();
            assertNull(nextDfu());
            assertNull(DeviceAlertManager.currentMac);
        }
    }

    @Test
    public void otherTagsNearbyAreUpdatedToo() throws Exception {
        try (StubService service = new StubService()) {
            openList(1);
            tagList.findViewById(R.id.sw_taglist_dfu_other_devices).performClick();
            // WEAK is heard at -85 and NEAR at -70, with the same advertised values.
            Tags.advertise(WEAK, "SDA", -85, Tags.sdaRecord(Tags.sdaData(1001, 0, 90, true)));
            Tags.advertise(NEAR, "SDA", -70, Tags.sdaRecord(Tags.sdaData(1001, 0, 90, true)));

            Intent dfu = dfuStarted();
            assertEquals(NEAR, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            DeviceAlertManager manager = DistanceAlarmApplication.getInstance().getAlertManager();
            // The weaker signal is not even tracked, let alone updated.
            assertFalse("too weak to update", manager.notMineDevices.containsKey(WEAK));

            dfuCompleted(NEAR);
            // The banner uses the advertised name 'SDA' because NEAR is not saved.
            waitFor("the updated banner", () -> banner().contains("'SDA' has been updated successfully."));
            assertNull(DeviceAlertManager.currentMac);
        }
    }
}
