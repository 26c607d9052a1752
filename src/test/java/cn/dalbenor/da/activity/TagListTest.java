package cn.dalbenor.da.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.Tags;

import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.device.AppTest;
import cn.dalbenor.device.DistanceAlarmApplication;
import cn.dalbenor.device.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TagListTest extends AppTest {
    static final String KEYS = "AA:BB:CC:DD:EE:01";
    static final String BAG = "AA:BB:CC:DD:EE:02";

    Activity_tagList tagList;
    ListView list;

    void open() {
        DeviceDao.insert(new DeviceInfo(KEYS, "Keys", "JW1300", true, false, 1));
        DeviceDao.insert(new DeviceInfo(BAG, "Bag", "JW1409", false, false, 1001));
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
        assertEquals(2, list.getAdapter().getCount());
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
        Tags.advertise(KEYS, "SDA", -69, Tags.sdaRecord(Tags.sdaData(1, 0, 87, false)));
        waitFor("the row redrawn", () -> text(0, R.id.tv_tagList_batteryValue).equals("87%"));

        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_tagList_batteryValue).getVisibility());
        assertEquals(R.drawable.xinhao_4, picture(0, R.id.iv_tagList_signal));
        assertEquals("0.3m", text(0, R.id.tv_tagList_distance));

        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.tv_tagList_batteryValue).getVisibility());
        assertEquals(R.drawable.xinhao_0, picture(1, R.id.iv_tagList_signal));
        assertEquals("Far", text(1, R.id.tv_tagList_distance));
    }
}
