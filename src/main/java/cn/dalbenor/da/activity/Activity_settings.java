/*
 * Shows and edits the settings of one tag, identified by the MAC passed in the intent. Commands go
 * out through BleFacade. The tag's replies arrive in onReadData, where the first byte picks the
 * result and each UI change is posted to the main looper. The name, alert flag and alert distance
 * are stored through DeviceDao and DistanceDao, and the name is saved in onStop. While the screen
 * exists, the tag is enabled and the alert manager is paused; onDestroy reverses both. Group IDs
 * are 32-bit values sent and received as four bytes, most significant first.
 */
package cn.dalbenor.da.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ByteUtils;
import app.ble.BleFacade;
import app.ble.ConnectionState;
import app.util.soap.OnSoapResultListener;
import app.util.soap.SoapClient;

import cn.dalbenor.device.DeviceAlertManager;
import cn.dalbenor.device.DistanceAlarmApplication;
import cn.dalbenor.device.R;
import cn.dalbenor.da.model.DeviceCommand;
import cn.dalbenor.da.model.DeviceInfo;
import cn.dalbenor.da.model.DeviceSettings;
import cn.dalbenor.da.store.DeviceDao;
import cn.dalbenor.da.store.DistanceDao;
import cn.dalbenor.da.util.AlertDistance;
import cn.dalbenor.da.util.UiUtils;
import cn.dalbenor.da.widget.MessageBoxDialog;

import java.io.File;
import java.util.Locale;

public class Activity_settings extends BaseActivity implements View.OnClickListener {
    Context context = this;
    /**
     * Stays empty unless the intent carries KEY_TAG_MAC. Every lookup, command and file name here
     * uses it.
     */
    String tagMac = "";
    String tagName = "";
    EditText nameEdit;
    RelativeLayout alertEnabledLayout;
    RelativeLayout alertSensitivityLayout;

    ImageView alertSwitch;
    TextView alertStateText;
    TextView sensitivityValueText;
    SeekBar sensitivitySeekBar;

    EditText groupIdEdit;
    Button groupIdSetButton;
    Button groupIdNewButton;
    RelativeLayout groupIdLayout;
    MessageBoxDialog deleteDialog;
    TextView stateText;

    /**
     * Hides the soft keyboard for the window that holds edt.
     */
    public static void hideKeyboard(Context ctx, EditText edt) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }

    @Override
    public void onStateChanged(String mac, ConnectionState prevState, ConnectionState newState) {
        super.onStateChanged(mac, prevState, newState);
        // On connecting, a one-byte hold-connection command is sent. The tag's accept reply,
        // handled in onReadData, is what switches the screen to the connected state.
        if (newState == ConnectionState.Connected) {
            byte[] command = new byte[1];
            command[0] = DeviceCommand.CC_HoldConnection.getCode();
            BleFacade.sendData(tagMac, command);
        } else if (newState == ConnectionState.Disconnected) {
            //should enable notification now
            BleFacade.setTagEnabled(tagMac, true);
        }
    }

    @Override
    public void onReadData(String mac, byte[] data, String text) {
        super.onReadData(mac, data, text);
        // Null or empty payloads are ignored, because data[0] selects the branch below.
        if (data == null || data.length == 0){
            return;
        }
        // Each branch posts its view changes to the main looper, so widgets are only touched on
        // the main thread.
        if (data[0] == DeviceCommand.CC_HoldConnectionResult_Accept.getCode()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showConnectedState();
                }
            });
        } else if (data[0] == DeviceCommand.CC_EnableAlertResult_Succeed.getCode()) {
            //update database
            DeviceInfo tagObject = DeviceDao.findByMac(tagMac);
            // The stored alert flag is updated only when the tag confirms the change; without a
            // stored record, only the switch changes.
            if(tagObject != null){
                tagObject.needAlert = true;
                DeviceDao.update(tagObject);
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    alertStateText.setText(R.string.settings_alert_enabled);
                    alertSwitch.setSelected(true);
                    alertSwitch.setImageResource(R.drawable.kaiguan_open);
                }
            });
        } else if (data[0] == DeviceCommand.CC_DisableAlertResult_Succeed.getCode()) {
            //update database
            DeviceInfo tagObject = DeviceDao.findByMac(tagMac);
            if(tagObject != null){
                tagObject.needAlert = false;
                DeviceDao.update(tagObject);
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    alertStateText.setText(R.string.settings_alert_disabled);
                    alertSwitch.setSelected(false);
                    alertSwitch.setImageResource(R.drawable.kaiguan_close);
                }
            });
        } else if (data[0] == DeviceCommand.CC_SetAlertSensitivityResult_Succeed.getCode()) {
            // The reply's second byte is the distance the tag accepted. It is stored and also set
            // on the seek bar, so the UI follows the tag rather than the drag.
            final byte distance = data[1];
            DeviceSettings tagObject = DistanceDao.findByMac(tagMac);
            if(tagObject != null){
                tagObject.alertDistance = distance;
                DistanceDao.update(tagObject);
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sensitivitySeekBar.setProgress(distance);
                    Toast.makeText(Activity_settings.this, "Alert Sensitivity is changed to " + distance,Toast.LENGTH_LONG).show();
                }
            });
        } else if (data[0] == DeviceCommand.CC_SetAlertSensitivityResult_Failed.getCode()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Activity_settings.this, "Alert Sensitivity is NOT changed.",Toast.LENGTH_LONG).show();
                }
            });
        } else if (data[0] == DeviceCommand.CC_SetGroupIDResult_Done.getCode()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Bytes 1 to 4 are joined most significant first. For example, 00 00 01 02
                    // gives 1<<8 | 2 = 258. Masking with 0xFF keeps bytes above 0x7F from
                    // sign-extending, so FF FF FF FF reads as 4294967295.
                    long gid = (((long)(data[1] & 0xFF)) << 24)
                            |(((long)(data[2] & 0xFF)) << 16)
                            |(((long)(data[3] & 0xFF)) << 8)
                            |(((long)(data[4] & 0xFF)) << 0);
                    Toast.makeText(Activity_settings.this, "Group ID is set to '"+gid+"' successfully.",Toast.LENGTH_LONG).show();
                }
            });
        }else if (data[0] == DeviceCommand.CC_GetGroupIDResult.getCode()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    long gid = (((long)(data[1] & 0xFF)) << 24)
                            |(((long)(data[2] & 0xFF)) << 16)
                            |(((long)(data[3] & 0xFF)) << 8)
                            |(((long)(data[4] & 0xFF)) << 0);
                    // Puts the group ID read from the tag into the edit box, replacing whatever
                    // was typed.
                    groupIdEdit.setText(""+gid);
                }
            });
        }
    }

    @SuppressLint("CutPasteId")
    void initViews() {

        nameEdit = findViewById(R.id.et_setting_name_value);
        String originName = DeviceDao.getDeviceName(tagMac);

        nameEdit.setText(originName);
        //enable alert;
        alertStateText = findViewById(R.id.tv_alert_enabled);

        alertSwitch = findViewById(R.id.iv_settings_alertSwitch);
        // With no stored record, the switch starts out showing alerts as enabled.
        DeviceInfo info = DeviceDao.findByMac(this.tagMac);
        if(info != null){
            alertSwitch.setSelected(info.needAlert);
            alertSwitch.setImageResource(info.needAlert ? R.drawable.kaiguan_open : R.drawable.kaiguan_close);
        }else{
            alertSwitch.setSelected(true);
            alertSwitch.setImageResource(R.drawable.kaiguan_open);
        }
        alertSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip is applied to the switch and the database at once, before the tag
                // answers. The enable or disable result in onReadData then sets the same state
                // again.
                boolean shouldEnabled = !alertSwitch.isSelected();
                alertSwitch.setSelected(shouldEnabled);
                DeviceInfo tagObject = DeviceDao.findByMac(tagMac);
                if(tagObject != null){
                    tagObject.needAlert = shouldEnabled;
                    DeviceDao.update(tagObject);
                }
                alertSwitch.setImageResource(shouldEnabled ? R.drawable.kaiguan_open : R.drawable.kaiguan_close);

                byte[] command = new byte[1];
                command[0] = shouldEnabled ? DeviceCommand.CC_EnableAlert.getCode() : DeviceCommand.CC_DisableAlert.getCode();
                BleFacade.sendData(tagMac, command);
            }
        });

        sensitivityValueText = findViewById(R.id.tv_alert_sensitivity_value);
        sensitivitySeekBar = findViewById(R.id.seekbar);
        // A range of 0 to 70 fits in the single signed byte sent as command[1].
        sensitivitySeekBar.setMax(70);
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The label follows every change, including the setProgress calls made from code
                // in refreshSensitivity and onReadData.
                int progress_value = seekBar.getProgress();
                sensitivityValueText.setText(progress_value + " ");
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is stored and sent only when the thumb is released, and only if
                // DistanceDao has a record for the tag; without one, dragging changes only the
                // label.
                int progress_value = seekBar.getProgress();
                DeviceSettings tagObject = DistanceDao.findByMac(tagMac);
                if(tagObject != null){
                    tagObject.alertDistance = progress_value;
                    DistanceDao.update(tagObject);
                    byte[] command = new byte[2];
                    command[0] = DeviceCommand.CC_SetAlertSensitivity.getCode();
                    command[1] = (byte)progress_value;
                    BleFacade.sendData(tagMac, command);
                }
            }
        });
        //del this tag
        findViewById(R.id.rl_left).setOnClickListener(this);
        findViewById(R.id.rl_del_this_tag).setOnClickListener(this);

        stateText = findViewById(R.id.tv_setting_state);

        alertEnabledLayout = findViewById(R.id.rl_setting_alert_enabled);
        // Both layouts stay disabled until showConnectedState enables them.
        alertEnabledLayout.setEnabled(false);
        alertSensitivityLayout = findViewById(R.id.rl_setting_alert_sensitivity);
        alertSensitivityLayout.setEnabled(false);

        groupIdEdit = findViewById(R.id.et_group_id);
        groupIdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });
        groupIdSetButton = findViewById(R.id.bn_group_id_set);
        groupIdSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGroupId();
                hideKeyboard(Activity_settings.this, groupIdEdit);
            }
        });
        groupIdNewButton = findViewById(R.id.bn_group_id_new);
        groupIdNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewGroup();
            }
        });
        groupIdLayout = findViewById(R.id.rl_group_id);
        // The group ID row is shown only for tags with a full record. INVISIBLE keeps its space in
        // the layout.
        groupIdLayout.setVisibility(DeviceAlertManager.hasFullRecord(tagMac) ? View.VISIBLE : View.INVISIBLE);

        // Covers a tag that is already connected when the screen opens, since no Connected state
        // change will arrive for it.
        if (BleFacade.isConnected(tagMac)) {
            showConnectedState();
        }
    }

    @SuppressLint("SetTextI18n")
    void refreshSensitivity() {
        // The label and the seek bar both start from the distance AlertDistance reports for this
        // tag.
        int distance = AlertDistance.findAlertDistance(tagMac);
        sensitivityValueText.setText(""+distance);
        sensitivitySeekBar.setProgress(distance);
    }

    /**
     * Asks the SOAP service's DeviceGroup_Create operation for a new group. The answer only fills
     * the edit box; setGroupId must still be pressed to send it to the tag.
     */
    void createNewGroup() {
        SoapClient.call(this, "http://service.example/default.asmx?wsdl", "DeviceGroup_Create",
                new OnSoapResultListener() {
                    @Override
                    public void onResult(String result) {
                        // A null result returns quietly, with no toast.
                        if (null == result) {
                            return;
                        }
                        // Only a result greater than zero counts as a new group. Zero or a
                        // negative value is reported as a failure.
                        // A result that is not a number is a failure too.
                        Integer new_gid = ByteUtils.parseIntOrNull(result);
                        if(new_gid != null && new_gid > 0){
                            String strText = "New Group ID is '"+new_gid+"'.";
                            Toast.makeText(Activity_settings.this, strText,Toast.LENGTH_LONG).show();
                            groupIdEdit.setText(""+new_gid);
                        }else{
                            Toast.makeText(Activity_settings.this, "Failed to create new Group ID.",Toast.LENGTH_LONG).show();
                        }
                    }
                }, "uid", "sample_user", "pwd", "YOUR_PASSWORD", "groupPassword", "YOUR_GROUP_PASSWORD");
    }

    /**
     * Parses the edit box, checks the range 0 to 0xFFFFFFFF and sends CC_SetGroupID followed by
     * the four ID bytes. Success is reported when CC_SetGroupIDResult_Done comes back in
     * onReadData. Zero is accepted, which the prompt describes as disabling the group.
     */
    public void setGroupId() {
        long new_gid;
        try {
            // Empty text, non-numeric text or a value beyond the long range throws, which shows
            // the prompt.
            new_gid = Long.parseLong(groupIdEdit.getText().toString());
        }catch (Exception e){
            Toast.makeText(Activity_settings.this, "Please input a positive number as Group ID, or ZERO to disable group.",Toast.LENGTH_LONG).show();
            return;
        }
        if(new_gid < 0){
            Toast.makeText(Activity_settings.this, "Please input a positive number as Group ID, or ZERO to disable group.",Toast.LENGTH_LONG).show();
            return;
        }
        if(new_gid > 0xFFFFFFFFL){
            Toast.makeText(Activity_settings.this, "Group ID should be less than 4294967296.",Toast.LENGTH_LONG).show();
            return;
        }
        byte[] command;
        // For each byte, the left shift drops the higher bytes and >>24 brings the wanted byte to
        // the bottom. For example, 0x01020304 gives 01, 02, 03, 04, which matches the decoding in
        // onReadData.
        command = new byte[]{
                DeviceCommand.CC_SetGroupID.getCode(),
                (byte)(new_gid<<0>>24),
                (byte)(new_gid<<8>>24),
                (byte)(new_gid<<16>>24),
                (byte)(new_gid<<24>>24),
        };
        BleFacade.sendData(tagMac, command);
    }

    void showDeleteDialog() {
        String message = getString(R.string.delete_this_tag_confirm_dialog_title);
        // The confirm title is a format string that takes the tag name.
        message = String.format(Locale.US, message, tagName);
        // Dismisses any earlier dialog so only one delete prompt is open at a time.
        if(null != deleteDialog){
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        deleteDialog = new MessageBoxDialog(this, new MessageBoxDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean deleteData) {
                // The device record is always removed. The distance settings and the cropped photo
                // <mac>.jpg are removed only when deleteData is checked.
                DeviceDao.deleteByMac(tagMac);
                if (deleteData) {
                    DistanceDao.deleteByMac(tagMac);
                    try{
                        String file = UiUtils.getStorageDir(Activity_settings.this, "CropPhoto");
                        String path = file + "/"+tagMac+".jpg";
                        File file_to_del = new File(path);
                        if(file_to_del.exists() && file_to_del.isFile()){
                            file_to_del.delete();
                        }
                    }catch (Exception e){
                    }
                }
                String confirm_message = String.format(Locale.US, getString(R.string.tag_is_deleted), tagName);
                UiUtils.showToast(context, confirm_message);
                //finish activity
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(66);
                        finish();
                    }
                }, 200);
            }
        }, R.style.my_dialog);
        deleteDialog.setWidth(UiUtils.getDialogWidth(this));
        deleteDialog.setDeleteDataVisible(true);
        deleteDialog.setMessage(getString(R.string.settings_delete_this_tag), message);
        deleteDialog.setIconResource(R.drawable.ic_warning);
        deleteDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Without a DistanceDao record for the tag, both the back and the delete clicks do
        // nothing.
        DeviceSettings tagObject = DistanceDao.findByMac(tagMac);
        if(tagObject == null){
            return;
        }
        switch (v.getId()) {
            case R.id.rl_del_this_tag:
                showDeleteDialog();
                break;
            case R.id.rl_left:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getIntent().hasExtra("KEY_TAG_MAC")) {
            tagMac = getIntent().getStringExtra("KEY_TAG_MAC");
        }
        if (getIntent().hasExtra("KEY_TAG_NAME")) {
            tagName = getIntent().getStringExtra("KEY_TAG_NAME");
        }

        initViews();

        refreshSensitivity();

        BleFacade.setTimeout(0);//clear timeout

        //should enable notification now
        BleFacade.setTagEnabled(tagMac, true);
        // Stays paused until onDestroy, so it also stays paused while the screen is only stopped.
        DistanceAlarmApplication.getInstance().getAlertManager().setPaused(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BleFacade.setTagEnabled(tagMac, false);
        DistanceAlarmApplication.getInstance().getAlertManager().setPaused(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The name from the edit box is saved on every stop, even if unchanged. The tag list is
        // refreshed through its static instance when that instance exists.
        DeviceInfo tagObject = DeviceDao.findByMac(this.tagMac);
        if (tagObject != null) {
            String strName = nameEdit.getText().toString();
            tagObject.name = strName;
            DeviceDao.update(tagObject);
            //refresh now
            if(Activity_tagList.instance != null){
                Activity_tagList.instance.refreshList();
            }
        }
    }

    void showConnectedState() {
        stateText.setText(R.string.settings_state_connected);
        // The state text turns green to mark the connection.
        stateText.setTextColor(Color.rgb(0x0, 0xB4, 0x0));
        alertEnabledLayout.setEnabled(true);
        alertSensitivityLayout.setEnabled(true);
    }
}
