/*
 * Drives the tag settings screen in Robolectric. Each test saves the "Keys" tag and opens the tag
 * list. It taps that tag's row and starts the settings screen from the intent the list fired. The
 * Tags fake plays the tag: it advertises, accepts the app's connection, keeps the last bytes the
 * app wrote, and sends replies. So a test waits for one command, answers it, and then waits for
 * the screen or the stores to show the answer. The group ID tests change the JVM's proxy settings
 * through StubService and must clear them again, even when an assertion fails.
 */
package cn.dalbenor.da.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ble.BleFacade;
import app.ble.ConnectionState;
import app.ble.Tags;
import app.util.soap.SoapClient;

import cn.dalbenor.da.model.DeviceCommand;
import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.store.DistanceDao;
import cn.dalbenor.da.util.UiUtils;
import cn.dalbenor.device.AppTest;
import cn.dalbenor.device.R;
import cn.dalbenor.device.StubService;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsTest extends AppTest {
    /**
     * Key for the Tags fake, DeviceDao and DistanceDao alike; every helper and test uses this one
     * tag.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * Kept after openSettings so a test can inspect the list screen's adapter once the settings
     * screen has stopped.
     */
    Activity_tagList tagList;

    /** Saves a tag and opens its settings from its row in the tag list. */
    ActivityController<Activity_settings> openSettings() {
        // A full record is the default because the group ID row stays hidden without it.
        return openSettings(true);
    }

    ActivityController<Activity_settings> openSettings(boolean fullRecord) {
        // The advertisement goes out before the list screen starts; fullRecord false makes the
        // settings screen hide its group ID row.
        Tags.advertise(MAC, "SDA", -60, Tags.sdaRecord(Tags.sdaData(1, 0, 90, fullRecord)));
        // The saved name "Keys" is the one the delete toast shows.
        DeviceDao.insert(new DeviceInfo(MAC, "Keys", "JW1300", true, false, 1));
        // A distance row must exist so the sensitivity tests can read alertDistance and the
        // deletion tests can check whether it is removed.
        DistanceDao.insertDefault(MAC);
        tagList = Robolectric.buildActivity(Activity_tagList.class).setup().get();
        // Runs the main looper so the list has drawn its row before child 0 is read.
        idle();
        ListView list = tagList.findViewById(R.id.lv_devices);
        // Row 0 is the only saved tag here; clicking it makes the list start the settings screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The settings screen is built from the very intent the list fired, so it gets whatever
        // extras the list puts there.
        Intent intent = shadowOf(tagList).getNextStartedActivity();
        // Returns the controller rather than the activity so a caller can drive pause and stop
        // itself.
        return Robolectric.buildActivity(Activity_settings.class, intent).setup();
    }

    /** Opens the settings; the tag takes the connection and accepts holding it. */
    Activity_settings openConnected() throws Exception {
        Activity_settings settings = openSettings().get();
        // The settings screen connects by itself; a non-null gatt shows the app has opened the
        // connection.
        waitFor("the app to connect", () -> Tags.gatt(MAC) != null);
        Tags.accept(MAC);
        // waitSent only compares against the latest write, so the hold request must be seen before
        // the reply is sent.
        waitSent(DeviceCommand.CC_HoldConnection.getCode());
        Tags.reply(MAC, DeviceCommand.CC_HoldConnectionResult_Accept.getCode());
        waitFor("the connected state", () -> text(settings, R.id.tv_setting_state).equals("Connected"));
        return settings;
    }

    static void waitSent(byte... command) throws Exception {
        // Tags.written gives the last payload the app wrote; the comparison is exact, so a command
        // and its arguments must match byte for byte. Polled through waitFor, which fails after 30
        // seconds.
        waitFor("command " + Arrays.toString(command), () -> Arrays.equals(command, Tags.written(MAC)));
    }

    static String text(Activity activity, int id) {
        // The id must belong to a TextView or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingSettingsConnectsToTheTag() throws Exception {
        Activity_settings settings = openConnected();
        // Both alert rows are enabled only once the tag has accepted holding the connection.
        assertTrue(settings.findViewById(R.id.rl_setting_alert_enabled).isEnabled());
        assertTrue(settings.findViewById(R.id.rl_setting_alert_sensitivity).isEnabled());
        assertEquals(ConnectionState.Connected, BleFacade.getConnectionState(MAC));
    }

    @Test
    public void tagAlertSwitchIsConfirmedByTheTag() throws Exception {
        Activity_settings settings = openConnected();
        ImageView alertSwitch = settings.findViewById(R.id.iv_settings_alertSwitch);

        // The first click sends disable, so the alert starts on; the stored flag and the switch
        // icon are checked only after the tag's success reply.
        alertSwitch.performClick();
        waitSent(DeviceCommand.CC_DisableAlert.getCode());
        Tags.reply(MAC, DeviceCommand.CC_DisableAlertResult_Succeed.getCode());
        waitFor("alert off", () -> text(settings, R.id.tv_alert_enabled).equals("Tag alert is off"));
        assertFalse(DeviceDao.findByMac(MAC).needAlert);
        assertEquals(R.drawable.kaiguan_close, shadowOf(alertSwitch.getDrawable()).getCreatedFromResId());

        alertSwitch.performClick();
        waitSent(DeviceCommand.CC_EnableAlert.getCode());
        Tags.reply(MAC, DeviceCommand.CC_EnableAlertResult_Succeed.getCode());
        waitFor("alert on", () -> text(settings, R.id.tv_alert_enabled).equals("Tag alert is on"));
        assertTrue(DeviceDao.findByMac(MAC).needAlert);
    }

    @Test
    public void sensitivityIsSentAndTheTagsReplyShown() throws Exception {
        Activity_settings settings = openConnected();
        SeekBar bar = settings.findViewById(R.id.seekbar);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // itself, as lifting a finger would.
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The chosen value is stored at once, before the tag has answered.
        assertEquals(40, DistanceDao.findByMac(MAC).alertDistance);
        waitSent(DeviceCommand.CC_SetAlertSensitivity.getCode(), (byte) 40);

        // The tag answers with its own value, 35 instead of the 40 asked for; both the store and
        // the bar take the tag's value.
        Tags.reply(MAC, DeviceCommand.CC_SetAlertSensitivityResult_Succeed.getCode(), (byte) 35);
        waitFor("success toast", () -> "Alert Sensitivity is changed to 35".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(35, DistanceDao.findByMac(MAC).alertDistance);
        assertEquals(35, bar.getProgress());

        // A failed reply leaves the last value, 35, in the store.
        Tags.reply(MAC, DeviceCommand.CC_SetAlertSensitivityResult_Failed.getCode());
        waitFor("failure toast", () -> "Alert Sensitivity is NOT changed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(35, DistanceDao.findByMac(MAC).alertDistance);
    }

    @Test
    public void groupIdIsSentBigEndianAndBadInputRefused() throws Exception {
        Activity_settings settings = openConnected();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_group_id).getVisibility());
        EditText groupId = settings.findViewById(R.id.et_group_id);
        View set = settings.findViewById(R.id.bn_group_id_set);

        // 305419896 is 0x12345678, sent most significant byte first as 12 34 56 78.
        groupId.setText("305419896");
        set.performClick();
        waitSent(DeviceCommand.CC_SetGroupID.getCode(), (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78);
        // 4294967295 is 2^32 - 1, the largest value accepted, so all four bytes are FF.
        groupId.setText("4294967295");
        set.performClick();
        waitSent(DeviceCommand.CC_SetGroupID.getCode(), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);

        String positive = "Please input a positive number as Group ID, or ZERO to disable group.";
        // "abc" is not a number and "-1" is negative; 4294967296 is 2^32, one past the largest
        // value, and gets its own message.
        String[][] refused = {{"abc", positive}, {"-1", positive}, {"4294967296", "Group ID should be less than 4294967296."}};
        for (String[] input : refused) {
            groupId.setText(input[0]);
            set.performClick();
            assertEquals(input[1], ShadowToast.getTextOfLatestToast());
        }
        // After the pause the last write must still be the all-FF command, showing that refused
        // input sends nothing; -1 is the byte 0xFF.
        Thread.sleep(500);
        assertArrayEquals(new byte[]{14, -1, -1, -1, -1}, Tags.written(MAC));

        // The reply bytes 00 00 01 02, read big-endian, give 1 * 256 + 2 = 258.
        Tags.reply(MAC, DeviceCommand.CC_SetGroupIDResult_Done.getCode(), (byte) 0, (byte) 0, (byte) 1, (byte) 2);
        waitFor("set toast", () -> "Group ID is set to '258' successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // 80 00 00 07 is 0x80000007. Shown as 2147483655, it is read unsigned; a signed int would
        // make it negative.
        Tags.reply(MAC, DeviceCommand.CC_GetGroupIDResult.getCode(), (byte) 0x80, (byte) 0, (byte) 0, (byte) 7);
        waitFor("group id shown", () -> groupId.getText().toString().equals("2147483655"));
    }

    @Test
    public void groupIdRowNeedsAFullRecord() {
        // With a short record the row is INVISIBLE, not GONE, so it still takes its space.
        Activity_settings settings = openSettings(false).get();
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.rl_group_id).getVisibility());
    }

    @Test
    public void newGroupIdComesFromTheWebService() throws Exception {
        // Closing the service ends the Python process and clears the proxy properties.
        try (StubService service = new StubService()) {
            Activity_settings settings = openSettings().get();
            EditText groupId = settings.findViewById(R.id.et_group_id);

            settings.findViewById(R.id.bn_group_id_new).performClick();
            // The field starts empty, so any text means the first ID has arrived.
            waitFor("first group id", () -> groupId.getText().length() > 0);
            String first = groupId.getText().toString();
            assertEquals("New Group ID is '" + first + "'.", ShadowToast.getTextOfLatestToast());

            settings.findViewById(R.id.bn_group_id_new).performClick();
            // A second press must give an ID different from the first.
            waitFor("second group id", () -> !groupId.getText().toString().equals(first));
            assertEquals("New Group ID is '" + groupId.getText() + "'.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void newGroupIdWithoutServiceChangesNothing() throws Exception {
        // Every SOAP call now goes to a port where nothing listens, so it fails.
        StubService.proxyToNothing();
        try {
            Activity_settings settings = openSettings().get();
            settings.findViewById(R.id.bn_group_id_new).performClick();

            AtomicReference<String> result = new AtomicReference<>("none yet");
            // The test's own call goes to the same dead port. "none yet" tells "not called back"
            // apart from the null a failed call passes, and waiting for it gives the screen's own
            // call time to fail.
            SoapClient.call(settings, "http://service.example/default.asmx?wsdl", "DeviceGroup_Create", result::set);
            waitFor("the failed call", () -> result.get() == null);
            // The sleep and the idle let any late callback from the screen's call run on the main
            // thread before the field and the toasts are checked.
            Thread.sleep(200);
            idle();
            assertEquals("", ((EditText) settings.findViewById(R.id.et_group_id)).getText().toString());
            // A failed call shows no toast at all, not even a failure message.
            assertNull(ShadowToast.getLatestToast());
        } finally {
            // Cleared in finally, so a failing assertion does not leave later tests pointed at a
            // dead port.
            StubService.noProxy();
        }
    }

    @Test
    public void newGroupIdThatIsNotANumberIsAFailure() throws Exception {
        // "Error" comes back as the result of every operation; it is not a number.
        HttpServer service = StubService.answering("Error");
        try {
            Activity_settings settings = openSettings().get();
            settings.findViewById(R.id.bn_group_id_new).performClick();
            waitFor("the failure toast", () -> "Failed to create new Group ID.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", ((EditText) settings.findViewById(R.id.et_group_id)).getText().toString());
        } finally {
            // answering set the proxy as well, so it is cleared after the server stops.
            service.stop(0);
            StubService.noProxy();
        }
    }

    @Test
    public void newNameIsStoredWhenTheScreenStops() {
        ActivityController<Activity_settings> controller = openSettings();
        ((EditText) controller.get().findViewById(R.id.et_setting_name_value)).setText("Wallet");
        // The name is stored only as the screen pauses and stops, not while typing. The list
        // screen, still alive in tagList, shows it too.
        controller.pause().stop();
        assertEquals("Wallet", DeviceDao.findByMac(MAC).name);
        ListView list = tagList.findViewById(R.id.lv_devices);
        assertEquals("Wallet", ((DeviceInfo) list.getAdapter().getItem(0)).name);
    }

    /** Deletes the tag from its settings, with "delete data" ticked or not; gives its photo. */
    File delete(boolean deleteData) throws Exception {
        Activity_settings settings = openSettings().get();
        // The photo file is created first, so deletion can be seen to remove it or keep it.
        File photo = new File(UiUtils.getStorageDir(settings, "CropPhoto"), MAC + ".jpg");
        assertTrue(photo.createNewFile());
        settings.findViewById(R.id.rl_del_this_tag).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_whether_delete_data)).setChecked(deleteData);
        dialog.findViewById(R.id.btn_msgBtn_OK).performClick();
        // The device row is gone whether or not "delete data" is ticked.
        assertNull(DeviceDao.findByMac(MAC));
        assertEquals("'Keys' is deleted.", ShadowToast.getTextOfLatestToast());
        // Advances the clock 250 ms, because the screen finishes a short while after the delete,
        // not at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(settings.isFinishing());
        return photo;
    }

    @Test
    public void deletingWithItsDataRemovesDistanceAndPhoto() throws Exception {
        File photo = delete(true);
        // Ticked, the delete also removes the distance row and the photo.
        assertNull(DistanceDao.findByMac(MAC));
        assertFalse(photo.exists());
    }

    @Test
    public void deletingWithoutItsDataKeepsThem() throws Exception {
        File photo = delete(false);
        // Unticked, both the distance row and the photo stay.
        assertNotNull(DistanceDao.findByMac(MAC));
        assertTrue(photo.exists());
    }
}
