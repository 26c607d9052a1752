/*
 * Scans for nearby tags while the screen is in the foreground and lists those not yet stored. BLE
 * callbacks append events to foundDevices. A Timer started in onResume waits one second and then
 * fires every two seconds. Each run posts to the main looper, replays the queued events through
 * updateTagList, clears the queue and refreshes the adapter. onPause cancels that timer and shows
 * the idle state, so each onPause relies on a timer created by the onResume before it. The search
 * button only switches the radar and notice layouts; it neither starts nor stops the timer.
 */
package cn.dalbenor.da.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.BleFacade;
import app.ble.DeviceEvent;
import cn.dalbenor.device.app.util.activity.ActivityTracker;

import cn.dalbenor.device.DeviceAlertManager;
import cn.dalbenor.device.R;
import cn.dalbenor.da.adapter.SearchTagAdapter;
import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.widget.RadarView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_addTag extends BaseActivity implements View.OnClickListener {

    Context context = this;
    /**
     * The list shown by SearchTagAdapter. updateTagList changes it in place, and the timer task
     * notifies the adapter after each merge.
     */
    List<DeviceInfo> tagList = new ArrayList<DeviceInfo>();
    SearchTagAdapter adapter = null;
    /**
     * Queue filled by onDeviceEvent and emptied by the timer task after every merge.
     */
    ArrayList<DeviceEvent> foundDevices;

    //rl_notice_start
    //rl_notice_end
    //tv_start_search
    //tv_search_number
    TextView startSearchText;
    TextView searchNumberText;
    RelativeLayout startNoticeLayout;
    RelativeLayout endNoticeLayout;
    RadarView radarView;

    ListView listView;
    Button searchButton;
    Timer scanTimer;

    public Activity_addTag() {
        foundDevices = new ArrayList<>();
    }

    /**
     * Every event is queued for the next merge. A seen event whose RSSI is below -100 is
     * queued as unseen, so the merge drops that tag from the list.
     */
    @Override
    public void onDeviceEvent(DeviceEvent event) {
        if(event.seen){
            Log.d("DalbenorLog", "RSSI RAW VALUE = " + event.device.getRssi());
            // An RSSI of exactly -100 passes neither this test nor the one below, so such a seen
            // event is not queued at all.
            if (event.device.getRssi()>-100) {
                foundDevices.add(event);
            }else {
                if(event.device.getRssi()<-100) {
                    event.seen = false;
                    foundDevices.add(event);
                }
            }
        }else{
            foundDevices.add(event);
        }
    }

    /**
     * The visibility of startNoticeLayout set here and in showIdleState is what onClick reads to
     * tell which state is current.
     */
    void showSearchingState() {
        searchButton.setText(context.getResources().getString(R.string.add_tag_btn_search_stop));
        searchButton.setBackgroundResource(R.drawable.outer_radius02);
        searchButton.setTextColor(Color.BLACK);
        radarView.startScan();
        startNoticeLayout.setVisibility(View.GONE);
        endNoticeLayout.setVisibility(View.VISIBLE);
    }

    void showIdleState() {
        searchButton.setText(context.getResources().getString(R.string.add_tag_btn_search_start));
        searchButton.setBackgroundResource(R.drawable.outer_radius);
        searchButton.setTextColor(Color.WHITE);
        radarView.stopScan();
        startNoticeLayout.setVisibility(View.VISIBLE);
        endNoticeLayout.setVisibility(View.GONE);
    }

    /**
     * Seen events add a tag at most once and skip MACs already stored by DeviceDao.
     * Unseen events remove every list entry with that MAC. The count label is refreshed
     * after each change.
     */
    void updateTagList(DeviceEvent event) {
        if (event.seen) {
            if (DeviceDao.existsByMac(event.address)) {
                return;
            }
            boolean isInList = false;
            for (DeviceInfo found : tagList) {
                if (found.mac.equals(event.address)) {
                    isInList = true;
                    break;
                }
            }
            if (isInList == false) {
                // A new entry takes the current alarm name from BleFacade as its name and starts
                // with the two flags passed as true and false.
                String alarmName = BleFacade.getAlarmName();
                int publishId = DeviceAlertManager.getPublishId(event.device);
                String defaultModel = "";
                // Publish ids 0 and 1 map to one default model and 2 and 3 to the other. Any
                // other value leaves the model as an empty string.
                if (publishId== 0 || publishId== 1) {
                    defaultModel = "JW1300";
                }
                if (publishId== 2 || publishId== 3) {
                    defaultModel = "JW1409";
                }
                DeviceInfo info = new DeviceInfo(event.address, alarmName, defaultModel, true, false, publishId);
                tagList.add(info);
                searchNumberText.setText(String.valueOf(tagList.size()));
            }
        } else {
            Iterator<DeviceInfo> iter = tagList.iterator();
            while (iter.hasNext()) {
                DeviceInfo found = iter.next();
                if (found.mac.equals(event.address)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking tagList, and it lets duplicates with the same MAC all be dropped in
                    // one pass.
                    iter.remove();
                    searchNumberText.setText(String.valueOf(tagList.size()));
                }
            }
        }
    }

    void initViews() {
        startSearchText = findViewById(R.id.tv_start_search);
        searchNumberText = findViewById(R.id.tv_search_number);
        startNoticeLayout = findViewById(R.id.rl_notice_start);
        endNoticeLayout = findViewById(R.id.rl_notice_end);

        searchButton = findViewById(R.id.btn_search);
        radarView = findViewById(R.id.rv_radar_view);
        radarView.setDirection(-1);

        listView = findViewById(R.id.listview);
        // The adapter is given tagList itself, so later changes to the list appear after
        // notifyDataSetChanged.
        adapter = new SearchTagAdapter(tagList, context);
        listView.setAdapter(adapter);

        searchButton.setOnClickListener(this);
        // The list is empty here, so the count starts at 0.
        searchNumberText.setText(String.valueOf(tagList.size()));

        findViewById(R.id.rl_right).setOnClickListener(this);
        findViewById(R.id.rl_addtag_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                // A visible start notice means the screen is idle, so a press switches to the
                // searching look; otherwise the press returns to idle.
                if (startNoticeLayout.getVisibility() == View.VISIBLE) {
                    showSearchingState();
                } else {
                    showIdleState();
                }
                break;
            case R.id.rl_addtag_back:
            case R.id.rl_right:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        radarView.setup(this, 180);
        // startSearchText is enabled only when the device reports no Bluetooth adapter.
        if(BluetoothAdapter.getDefaultAdapter() == null){
            startSearchText.setEnabled(true);
        }else{
            startSearchText.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.track(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.showIdleState();
        //close timer
        scanTimer.cancel();
        scanTimer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.showSearchingState();
        //open timer
        this.scanTimer = new Timer();
        // The task runs on the Timer's own thread. The work is posted to the main looper because
        // it touches views and the adapter.
        scanTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        for (DeviceEvent event : foundDevices) {
                            updateTagList(event);
                        }
                        // Clearing after the loop empties the queue, so each queued event is
                        // merged once.
                        foundDevices.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, 1000, 2000);
    }
}
