package cn.dalbenor.da.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.Tags;

import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.device.AppHost;
import cn.dalbenor.device.AppTest;
import cn.dalbenor.device.DistanceAlarmApplication;
import cn.dalbenor.device.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tag rows appear in the order they are saved: Keys, Bag, then Car keys.
 */
public class TagListTest extends AppTest {
    static final String KEYS = "AA:BB:CC:DD:EE:01";
    static final String BAG = "AA:BB:CC:DD:EE:02";

    Activity_tagList tagList;
    ListView list;

    void open() {
        DeviceDao.insert(new DeviceInfo(KEYS, "Keys", "JW1300", true, false, 1));
        // Bag is saved with its alert off and a different model, so its row shows the other logo
        // and a closed switch.
        DeviceDao.insert(new DeviceInfo(BAG, "Bag", "JW1409", false, false, 1001));
        DeviceDao.insert(new DeviceInfo("AA:BB:CC:DD:EE:03", "Car keys", "JW1300", true, false, 1));
        tagList = Robolectric.buildActivity(Activity_tagList.class).setup().get();
        idle();
        list = tagList.findViewById(R.id.lv_devices);
    }

    String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    int picture(int row, int id) {
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void appStartShowsSavedTags() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DistanceAlarmApplication);
        open();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Keys", text(0, R.id.tv_tagList_name));
        assertEquals(KEYS, text(0, R.id.tv_tagList_mac_value));
        assertEquals("1", text(0, R.id.tv_fw_publish_id_value));
        assertEquals(R.drawable.jw1300, picture(0, R.id.iv_tagList_devices_logo));
        assertEquals(R.drawable.kaiguan_open, picture(0, R.id.iv_tagList_alertSwitchButton));
        assertEquals(R.drawable.jw1409, picture(1, R.id.iv_tagList_devices_logo));
        assertEquals(R.drawable.kaiguan_close, picture(1, R.id.iv_tagList_alertSwitchButton));
    }

    @Test
    public void rowsShowLiveSignalOfSeenTags() throws Exception {
        open();
        // Only Keys advertises; Bag is never seen, so its row shows no live values.
        Tags.advertise(KEYS, "SDA", -69, Tags.sdaRecord(Tags.sdaData(1, 0, 87, false)));
        waitFor("the row redrawn", () -> text(0, R.id.tv_tagList_batteryValue).equals("87%"));

        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_tagList_batteryValue).getVisibility());
        assertEquals(R.drawable.xinhao_4, picture(0, R.id.iv_tagList_signal));
        // -69 dBm gives the fourth signal picture and 0.3 m; an unseen tag gets the empty signal
        // picture and "Far".
        assertEquals("0.3m", text(0, R.id.tv_tagList_distance));

        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.tv_tagList_batteryValue).getVisibility());
        assertEquals(R.drawable.xinhao_0, picture(1, R.id.iv_tagList_signal));
        assertEquals("Far", text(1, R.id.tv_tagList_distance));
    }

    @Test
    public void searchKeepsTagsWhoseNamesContainTheText() {
        open();
        EditText search = tagList.findViewById(R.id.et_search);
        // The leading space and upper case still match "Keys" and "Car keys", so the text is
        // trimmed and compared without case; "Bag" drops out.
        search.setText(" KEY");
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Keys", ((DeviceInfo) list.getAdapter().getItem(0)).name);
        assertEquals("Car keys", ((DeviceInfo) list.getAdapter().getItem(1)).name);
        // Clearing the text restores every row without idling the looper.
        search.setText("");
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void alertSwitchOfARowTurnsThePhoneAlertOffAndOn() {
        open();
        View alertSwitch = list.getChildAt(0).findViewById(R.id.iv_tagList_alertSwitchButton);
        // This switch changes only the phone alert and the store; nothing is sent to a tag.
        alertSwitch.performClick();
        assertFalse(DeviceDao.findByMac(KEYS).needAlert);
        assertEquals(R.drawable.kaiguan_close, picture(0, R.id.iv_tagList_alertSwitchButton));
        assertEquals("Phone alert is off.", ShadowToast.getTextOfLatestToast());
        alertSwitch.performClick();
        assertTrue(DeviceDao.findByMac(KEYS).needAlert);
        assertEquals(R.drawable.kaiguan_open, picture(0, R.id.iv_tagList_alertSwitchButton));
        assertEquals("Phone alert is on.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowOpensItsTagsSettings() {
        open();
        // The intent carries the MAC and name under the extras KEY_TAG_MAC and KEY_TAG_NAME.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(tagList).getNextStartedActivity();
        assertEquals(Activity_settings.class.getName(), intent.getComponent().getClassName());
        assertEquals(BAG, intent.getStringExtra("KEY_TAG_MAC"));
        assertEquals("Bag", intent.getStringExtra("KEY_TAG_NAME"));
    }

    @Test
    public void leftButtonOpensTheAboutPage() {
        open();
        tagList.findViewById(R.id.rl_left).performClick();
        Intent intent = shadowOf(tagList).getNextStartedActivity();
        assertEquals(Activity_about.class.getName(), intent.getComponent().getClassName());
        Activity_about about = Robolectric.buildActivity(Activity_about.class, intent).setup().get();
        assertTrue(AppHost.shown(about).contains("TextView: Distance Alarm"));
        about.findViewById(R.id.rl_left).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void backAsksBeforeRunningInBackground() {
        open();
        tagList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Choosing to run in the background closes the dialog and finishes the list screen.
        dialog.findViewById(R.id.bn_runInBackground).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(tagList.isFinishing());
    }

    @Test
    public void refusedLocationPermissionIsExplained() {
        Application app = RuntimeEnvironment.getApplication();
        // Every other permission is granted, so the only request left is for the two location
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        open();
        ShadowActivity.PermissionsRequest request = shadowOf(tagList).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // When a rationale may still be shown, the refusal is explained in a box with only an OK
        // button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        tagList.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        Dialog box = ShadowDialog.getLatestDialog();
        assertEquals("Location permission is refused, so tags nearby can not be found.",
                ((TextView) box.findViewById(R.id.tv_msgBox_detailedMsg)).getText().toString());
        assertEquals(View.GONE, box.findViewById(R.id.btn_msgBox_Cancel).getVisibility());
        box.dismiss();

        // Without a rationale, a different box offers to open the app's details page in system
        // settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        tagList.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertNotSame(box, settings);
        assertTrue(((TextView) settings.findViewById(R.id.tv_msgBox_detailedMsg)).getText().toString().startsWith("Location\n\n"));
        settings.findViewById(R.id.btn_msgBtn_OK).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:cn.dalbenor.device", opened.getData().toString());
    }

    @Test
    public void bannerShowsAlertManagerMessagesUntilTheyExpire() throws Exception {
        open();
        View bar = tagList.findViewById(R.id.ll_taglist_yellowbar);
        TextView barText = tagList.findViewById(R.id.tv_taglist_yellowbar);
        tagList.onRecordsUploaded(KEYS);
        waitFor("the banner", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals("'Keys' has uploaded alert records successfully.", barText.getText().toString());
        // The message clears itself after a while; tapping the banner clears it at once and
        // empties its text.
        waitFor("the message to expire", () -> bar.getVisibility() == View.GONE);

        tagList.onDfuCompleted(BAG);
        waitFor("the banner", () -> bar.getVisibility() == View.VISIBLE);
        bar.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", barText.getText().toString());
    }
}
