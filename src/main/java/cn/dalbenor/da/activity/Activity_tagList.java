/*
 * Shows the saved tags in a searchable list, reports alert-manager events in a dismissable yellow
 * banner, and routes taps to the about, add-tag and per-tag settings screens. Only an instance
 * that is the task root sets itself up: it builds the views, starts the application's alert
 * manager and registers as its listener, and that same instance unregisters when destroyed. The
 * list data comes through refreshList, which replaces the adapter's tags with a fresh store query
 * and reapplies the search text. While the screen is resumed, a one-second timer only asks the
 * adapter to redraw, so the live readings in each row stay current. Permissions are requested on
 * every start, and a denied first result leads to an explanatory dialog.
 */
package cn.dalbenor.da.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.device.app.util.activity.ActivityTracker;

import cn.dalbenor.device.AlertListener;
import cn.dalbenor.device.DistanceAlarmApplication;
import cn.dalbenor.device.R;
import cn.dalbenor.da.adapter.TagListAdapter;
import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.util.UiUtils;
import cn.dalbenor.da.widget.ExitConfirmDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity listing the saved tags.
 */
public class Activity_tagList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AlertListener {

    /**
     * Set in onCreate only when this instance is the task root, and cleared when that instance is
     * destroyed.
     */
    static Activity_tagList instance;

    LinearLayout yellowBar;
    TextView yellowBarText;
    EditText searchInput;
    ListView deviceList;
    /**
     * Starts null and is built in initViews; refreshList, the search watcher and the refresh timer
     * all use it, so none of them may run before onCreate has called initViews.
     */
    TagListAdapter adapter = null;
    BroadcastReceiver receiver;
    ExitConfirmDialog exitDialog;
    Context context = this;
    /**
     * Non-null only between onResume and onPause; onPause cancels it and clears the field because
     * a cancelled java.util.Timer cannot accept new tasks.
     */
    Timer refreshTimer;
    /**
     * Created in onCreate after initViews and bound to the yellow bar; the alert callbacks below
     * post their text through it.
     */
    MessageBanner alertBanner;

    Switch reportAlertSwitch;
    Switch dfuMyDevicesSwitch;
    Switch dfuOtherDevicesSwitch;

    /**
     * A changed firmware version reloads the list from the store so the row's version field
     * updates.
     */
    @Override
    public void onVersionChanged(String mac, int version) {
        refreshList();
    }

    /**
     * Reports a finished upload in the banner for 5 banner ticks, which are one second apart,
     * using the name the store holds for the MAC.
     */
    @Override
    public void onRecordsUploaded(String mac) {
        String deviceName = DeviceDao.getDeviceName(mac);
        String text = "'" + deviceName + "'" + " has uploaded alert records successfully.";
        alertBanner.show(text, 5);
    }

    /**
     * Reloads the list before announcing, so the row already shows the updated device, then shows
     * the message for 5 seconds.
     */
    @Override
    public void onDfuCompleted(String mac) {
        refreshList();
        String deviceName = DeviceDao.getDeviceName(mac);
        String text = "'" + deviceName + "'" + " has been updated successfully.";
        alertBanner.show(text, 5);
    }

    /**
     * This message stays for 30 ticks, six times as long as the others, while the update the text
     * describes runs.
     */
    @Override
    public void onFileDownloaded(String mac) {
        refreshList();
        String deviceName = DeviceDao.getDeviceName(mac);
        String text = "'" + deviceName + "'" + " is updating. Put it close to phone, do not quit app until finished. You can check the detail progress in system notification";
        alertBanner.show(text, 30);
    }

    /**
     * Initializes the activity UI
     */
    void initViews() {
        // Both header buttons go to onClick, which tells them apart by view id.
        findViewById(R.id.rl_left).setOnClickListener(this);
        findViewById(R.id.rl_right).setOnClickListener(this);

        yellowBar = findViewById(R.id.ll_taglist_yellowbar);
        yellowBarText = findViewById(R.id.tv_taglist_yellowbar);
        // The bar starts hidden; MessageBanner shows it only when it has text to display.
        yellowBar.setVisibility(View.GONE);
        yellowBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping hides and clears the bar, but messages the banner still holds come back
                // at its next render, for example when another message expires.
                yellowBar.setVisibility(View.GONE);
                yellowBarText.setText("");
            }
        });

        searchInput = findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // The key is trimmed and lowercased here; filter normalises it again, so either
                // path gives the same match.
                String key = searchInput.getText().toString().trim().toLowerCase();
                adapter.filter(key);
            }
        });

        deviceList =  findViewById(R.id.lv_devices);

        // The adapter starts with an empty list, so the list stays blank until refreshList loads
        // the stored tags in onResume.
        ArrayList<DeviceInfo> safeList = new ArrayList<DeviceInfo>();
        adapter = new TagListAdapter(safeList, context);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(this);

        reportAlertSwitch = findViewById(R.id.sw_taglist_report_alert_records);
        dfuMyDevicesSwitch = findViewById(R.id.sw_taglist_dfu_my_devices);
        dfuOtherDevicesSwitch = findViewById(R.id.sw_taglist_dfu_other_devices);

        // Each switch writes its new state straight to the alert manager on every change; the
        // activity keeps no copy of it.
        reportAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                DistanceAlarmApplication.getInstance().getAlertManager().setAlertReportEnabled(checked);
            }
        });

        dfuMyDevicesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                DistanceAlarmApplication.getInstance().getAlertManager().setMineDfuEnabled(checked);
            }
        });

        dfuOtherDevicesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                DistanceAlarmApplication.getInstance().getAlertManager().setNotMineDfuEnabled(checked);
            }
        });

    }

    /**
     * Refreshes the tag list
     */
    public void refreshList() {
        // Replaces the adapter's whole source list with a fresh query, then reapplies the current
        // search text; without the filter call the list, which shows only filtered entries, would
        // keep drawing the old objects.
        adapter.tags = DeviceDao.queryAll();
        String text = searchInput.getText().toString().toLowerCase();
        adapter.filter(text);
    }

    // Opens the about page (left button) or the add tag page (right button)
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Both targets use FLAG_ACTIVITY_SINGLE_TOP, so a target already at the top of the stack
        // receives the intent instead of a second copy being created.
        switch (v.getId()){
            case R.id.rl_left:
                intent.setClass(context, Activity_about.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            case R.id.rl_right:
                intent.setClass(context, Activity_addTag.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second instance launched into an existing task closes at once and skips all setup; its
        // onDestroy then finds instance != this and leaves the first instance's listener
        // registration alone.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // keep a static reference to the running instance
        instance = this;
        // load layout
        setContentView(R.layout.activity_tag_list);

        initViews();

        // The alert manager is started before this activity registers as its listener; those
        // callbacks drive the list refresh and the banner.
        DistanceAlarmApplication app = DistanceAlarmApplication.getInstance();
        app.startAlertManager(this);
        app.getAlertManager().setListenerEnabled(this, true);

        alertBanner = new MessageBanner();
        alertBanner.bind(yellowBarText, yellowBar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only unregisters when a receiver has been set, so unregisterReceiver is never called
        // with null.
        if (null != receiver) {
            unregisterReceiver(receiver);
        }

        // The screen that set itself up in onCreate lets go of the alert manager and the static.
        if (instance == this) {
            instance = null;
            DistanceAlarmApplication.getInstance().getAlertManager().setListenerEnabled(this, false);
        }
    }

    // Opens the settings page of the clicked tag
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any exception during lookup or launch is caught and dropped, leaving the screen
        // unchanged.
        try{
            // Reads from the clicked list's own adapter, whose positions index the filtered rows,
            // so the tag opened matches the row the user sees under the current search.
            TagListAdapter adapter = ((TagListAdapter)parent.getAdapter());
            DeviceInfo info = (DeviceInfo) adapter.getItem(position);
            if( info != null ) {
                // The settings screen receives the tag's MAC and name as extras under these two
                // keys.
                Intent intent = new Intent(context, Activity_settings.class);
                intent.putExtra("KEY_TAG_MAC", info.mac);
                intent.putExtra("KEY_TAG_NAME", info.name);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        catch(Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Any older dialog is dismissed first, so repeated back presses keep at most one
            // dialog open.
            if (this.exitDialog != null) {
                this.exitDialog.dismiss();
                this.exitDialog = null;
            }

            this.exitDialog = new ExitConfirmDialog(this, R.style.my_dialog, new ExitConfirmDialog.ExitListener() {
                @Override
                public void onRunInBackground() {
                    // Closes only this screen, whose onDestroy then unregisters it from the alert
                    // manager; the process keeps running.
                    finish();
                }

                @Override
                public void onExit() {
                    finish();
                    // System.exit(0) ends the whole process after finishing, stopping everything
                    // the application started.
                    System.exit(0);
                }
            });

            // The width comes from UiUtils and is applied before show.
            int width = UiUtils.getDialogWidth(this);
            exitDialog.setWidth(width);
            exitDialog.show();
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles the results of the request that onStart makes with code 100.
        if (requestCode == 100) {
            // The rationale flag is read for the first entry of ActivityTracker.permissions, not
            // for the array passed to this callback.
            boolean bShouldShowDialog = ActivityCompat.shouldShowRequestPermissionRationale(Activity_tagList.this, ActivityTracker.permissions[0]);
            // Only the first grant result is checked; an empty result array, which Android can
            // deliver when the request is interrupted, does nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Android reports no rationale after the user has chosen not to be asked again, so
                // that case opens the permission dialog instead of the explanatory message.
                if (bShouldShowDialog) {
                    UiUtils.showMessageBox(Activity_tagList.this, getString(R.string.need_set_permissions_main_hint), getString(R.string.location_permission_denied), R.drawable.ic_warning);
                } else {
                    UiUtils.showPermissionDialog(context, permissions, getString(R.string.can_not_connect));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from the store on every resume, so tags added or edited in other screens appear
        // on return.
        refreshList();

        // periodically refresh the list

        if (null == refreshTimer) {
            // The timer thread cannot touch views, so each one-second tick, the first at once,
            // posts notifyDataSetChanged to the main looper; this redraws rows with current
            // signal, battery and distance without querying the store again.
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // force the main thread to execute GUI update
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Requests application permission list
        String [] listPermissions = new String [] {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET,
        };
        // Runs on every start; the result comes back to onRequestPermissionsResult under request
        // code 100.
        ActivityTracker.requestPermissions(this, listPermissions, 100);
    }
}
