/*
 * Tests the add-tag screen with Robolectric. The screen is opened from the tag list and fed SDA
 * advertisements through Tags. The tests check the rows' MAC, model picture and signal picture,
 * and that a tag drops out after it stops advertising. They check that the search button toggles
 * between "Stop" and "Search". They also check that adding a tag saves it once and removes it from
 * the list.
 */
package cn.dalbenor.da.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.Tags;

import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.store.DistanceDao;
import cn.dalbenor.device.AppTest;
import cn.dalbenor.device.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AddTagTest extends AppTest {
    /**
     * Advertised at -60 with firmware id 1, while FAR uses -85 with firmware id 1002.
     */
    static final String NEAR = "AA:BB:CC:DD:EE:01";
    static final String FAR = "AA:BB:CC:DD:EE:02";

    Activity_addTag addTag;
    ListView list;

    /** Opens the add-tag screen from the tag list's right button, while two tags advertise. */
    void openWhileTwoTagsAdvertise() throws Exception {
        Activity_tagList tagList = Robolectric.buildActivity(Activity_tagList.class).setup().get();
        tagList.findViewById(R.id.rl_right).performClick();
        // The screen is built from the intent the tag list started, so it gets the same extras a
        // real tap gives.
        addTag = Robolectric.buildActivity(Activity_addTag.class, shadowOf(tagList).getNextStartedActivity()).setup().get();
        list = addTag.findViewById(R.id.listview);
        Tags.advertise(NEAR, "SDA", -60, Tags.sdaRecord(Tags.sdaData(1, 0, 90, true)));
        Tags.advertise(FAR, "SDA", -85, Tags.sdaRecord(Tags.sdaData(1002, 0, 50, true)));
        // A device named "Phone" with the same data must not be listed; only the two SDA devices
        // are.
        Tags.advertise("AA:BB:CC:DD:EE:03", "Phone", -50, Tags.sdaRecord(Tags.sdaData(1, 0, 90, true)));
        // Rows appear through posted callbacks, so the test waits for them.
        waitFor("two tags listed", () -> list.getChildCount() == 2);
    }

    /**
     * Returns the drawable resource the row's ImageView was made from, so pictures can be compared
     * by id.
     */
    int picture(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanListsNearbyTagsUntilTheyAreGone() throws Exception {
        openWhileTwoTagsAdvertise();
        assertEquals("2", ((TextView) addTag.findViewById(R.id.tv_search_number)).getText().toString());
        View near = list.getChildAt(0);
        assertEquals(NEAR, ((TextView) near.findViewById(R.id.tv_tagList_mac)).getText().toString());
        // Firmware 1 shows jw1300 and full signal xinhao_5; firmware 1002 at -85 shows jw1409 and
        // xinhao_2.
        assertEquals(R.drawable.jw1300, picture(near, R.id.iv_tagList_devices_logo));
        assertEquals(R.drawable.xinhao_5, picture(near, R.id.iv_search_tag_signal));
        View far = list.getChildAt(1);
        assertEquals(R.drawable.jw1409, picture(far, R.id.iv_tagList_devices_logo));
        assertEquals(R.drawable.xinhao_2, picture(far, R.id.iv_search_tag_signal));

        // a minute later only the near tag is still advertising
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Tags.advertise(NEAR, "SDA", -60, Tags.sdaRecord(Tags.sdaData(1, 0, 90, true)));
        waitFor("the gone tag dropped", () -> list.getChildCount() == 1);
        assertEquals(NEAR, ((TextView) list.getChildAt(0).findViewById(R.id.tv_tagList_mac)).getText().toString());
        assertEquals("1", ((TextView) addTag.findViewById(R.id.tv_search_number)).getText().toString());

        Button search = addTag.findViewById(R.id.btn_search);
        // While scanning the button reads "Stop"; a click stops and shows the start notice, and a
        // second click hides it again.
        assertEquals("Stop", search.getText().toString());
        search.performClick();
        assertEquals("Search", search.getText().toString());
        assertEquals(View.VISIBLE, addTag.findViewById(R.id.rl_notice_start).getVisibility());
        search.performClick();
        assertEquals("Stop", search.getText().toString());
        assertEquals(View.GONE, addTag.findViewById(R.id.rl_notice_start).getVisibility());
    }

    @Test
    public void addingAFoundTagSavesItOnce() throws Exception {
        openWhileTwoTagsAdvertise();
        View add = list.getChildAt(0).findViewById(R.id.rl_add);
        add.performClick();
        // The second click must not save a duplicate, which the size 1 query checks.
        add.performClick();

        assertEquals(1, DeviceDao.queryByMac(NEAR).size());
        DeviceInfo saved = DeviceDao.findByMac(NEAR);
        assertEquals("JW1300", saved.model);
        // A newly added tag gets an alert distance of 2.
        assertEquals(2, DistanceDao.findByMac(NEAR).alertDistance);
        assertEquals("The tag is added.", ShadowToast.getTextOfLatestToast());
        idle();
        // After idle the added tag has left the list, leaving one row.
        assertEquals(1, list.getAdapter().getCount());

        // advertising on, the saved tag is not listed again
        Tags.advertise(NEAR, "SDA", -60, Tags.sdaRecord(Tags.sdaData(1, 0, 90, true)));
        Tags.advertise(FAR, "SDA", -85, Tags.sdaRecord(Tags.sdaData(1002, 0, 50, true)));
        Thread.sleep(2500); // a merge of the screen's scan timer
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // NEAR advertises again but is already saved, so only FAR is listed.
        assertEquals(FAR, ((DeviceInfo) list.getAdapter().getItem(0)).mac);
    }
}
