package cn.dalbenor.da.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import app.util.soap.SoapClient;

import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.store.DistanceDao;
import cn.dalbenor.device.AppTest;
import cn.dalbenor.device.R;
import cn.dalbenor.device.StubService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsTest extends AppTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    Activity_tagList tagList;

    /** Saves a tag and opens its settings from its row in the tag list. */
    ActivityController<Activity_settings> openSettings() {
        DeviceDao.insert(new DeviceInfo(MAC, "Keys", "JW1300", true, false, 1));
        DistanceDao.insertDefault(MAC);
        tagList = Robolectric.buildActivity(Activity_tagList.class).setup().get();
        idle();
        ListView list = tagList.findViewById(R.id.lv_devices);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(tagList).getNextStartedActivity();
        return Robolectric.buildActivity(Activity_settings.class, intent).setup();
    }

    @Test
    public void newGroupIdComesFromTheWebService() throws Exception {
        try (StubService service = new StubService()) {
            Activity_settings settings = openSettings().get();
            EditText groupId = settings.findViewById(R.id.et_group_id);

            settings.findViewById(R.id.bn_group_id_new).performClick();
            waitFor("first group id", () -> groupId.getText().length() > 0);
            String first = groupId.getText().toString();
            assertEquals("New Group ID is '" + first + "'.", ShadowToast.getTextOfLatestToast());

            settings.findViewById(R.id.bn_group_id_new).performClick();
            waitFor("second group id", () -> !groupId.getText().toString().equals(first));
            assertEquals("New Group ID is '" + groupId.getText() + "'.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void newGroupIdWithoutServiceChangesNothing() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StubService.proxyTo(closedPort);
        try {
            Activity_settings settings = openSettings().get();
            settings.findViewById(R.id.bn_group_id_new).performClick();

            AtomicReference<String> result = new AtomicReference<>("none yet");
            SoapClient.call(settings, "http://service.example/default.asmx?wsdl", "DeviceGroup_Create", result::set);
            waitFor("the failed call", () -> result.get() == null);
            Thread.sleep(200);
            idle();
            assertEquals("", ((EditText) settings.findViewById(R.id.et_group_id)).getText().toString());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
