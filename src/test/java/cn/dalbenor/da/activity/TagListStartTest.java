package cn.dalbenor.da.activity;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.device.AppTest;
import cn.dalbenor.device.DistanceAlarmApplication;
import cn.dalbenor.device.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TagListStartTest extends AppTest {
    @Test
    public void savedTagShowsAsRow() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DistanceAlarmApplication);
        DeviceDao.insert(new DeviceInfo("AA:BB:CC:DD:EE:01", "Keys", "JW1300", true, false, 3));
        Activity_tagList activity = Robolectric.buildActivity(Activity_tagList.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getChildAt(0).findViewById(R.id.tv_tagList_name);
        assertEquals("Keys", name.getText().toString());
    }
}
