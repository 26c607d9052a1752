/*
 * Static helpers for message dialogs, toasts, dialog sizing and a storage path. Both message
 * dialogs size themselves with getDialogWidth. showMessageBox builds a new dialog on each call.
 * showPermissionDialog keeps its dialog in a static field, so a newer call dismisses and replaces
 * the older one, and that dialog clears the field when it leaves the window.
 */
package cn.dalbenor.da.util;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import cn.dalbenor.device.R;
import cn.dalbenor.da.widget.MessageBoxDialog;
import cn.dalbenor.device.app.util.activity.ActivityTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UiUtils {

    /**
     * The tracked permission dialog, set only by showPermissionDialog and cleared by that dialog
     * itself on detach.
     */
    static MessageBoxDialog dialog;

    public static int getDialogWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Multiplying before dividing keeps precision, since 7 / 8 alone is 0 in integer math: a
        // 1080-pixel-wide display gives 1080 * 7 / 8 = 945.
        return dm.widthPixels * 7 / 8;
    }

    public static String getStorageDir(Context context, String category) {
        String dir;
        // App-specific external storage is tried when media is mounted or the storage is built in;
        // getExternalFilesDir can still return null, so both branches fall back to the internal
        // files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File file = context.getExternalFilesDir(category);
            if (file != null) {
                dir = file.getAbsolutePath();
            } else {
                dir = context.getFilesDir().getAbsolutePath();
            }
        } else {
            dir = context.getFilesDir().getAbsolutePath();
        }
        File file = new File(dir);
        if (!file.exists()) {
            // The result of mkdirs is not checked, so the path is returned either way.
            file.mkdirs();
        }
        return dir;
    }

    /**
     * Each call makes a new dialog without a listener, so its cancel button is hidden, and no
     * reference is kept, so repeated calls can stack dialogs.
     */
    public static void showMessageBox(Context activity, String mainMsg, String detailMsg, int resId) {
        MessageBoxDialog dialog = new MessageBoxDialog(activity, R.style.my_dialog);
        dialog.setMessage(mainMsg, detailMsg);
        dialog.setIconResource(resId);
        dialog.setWidth(UiUtils.getDialogWidth(activity));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static void showPermissionDialog(Context context, String[] permissions, String title) {
        // Turns the requested permissions into readable labels, with both location permissions,
        // both storage permissions and both Bluetooth permissions sharing one label; the contains
        // checks keep each label once, and other permissions add nothing.
        List<String> deniedPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.CAMERA:
                    if (!deniedPermissionList.contains(context.getString(R.string.camera_permission))) {
                        deniedPermissionList.add(context.getString(R.string.camera_permission));
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    if (!deniedPermissionList.contains(context.getString(R.string.read_phone_state_permission))) {
                        deniedPermissionList.add(context.getString(R.string.read_phone_state_permission));
                    }
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    if (!deniedPermissionList.contains(context.getString(R.string.location_permission))) {
                        deniedPermissionList.add(context.getString(R.string.location_permission));
                    }
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    if (!deniedPermissionList.contains(context.getString(R.string.record_audio_permission))) {
                        deniedPermissionList.add(context.getString(R.string.record_audio_permission));
                    }
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if (!deniedPermissionList.contains(context.getString(R.string.read_write_permisson))) {
                        deniedPermissionList.add(context.getString(R.string.read_write_permisson));
                    }
                    break;
                case Manifest.permission.BLUETOOTH:
                case Manifest.permission.BLUETOOTH_ADMIN:
                    if (!deniedPermissionList.contains(context.getString(R.string.bluetooth_permission))) {
                        deniedPermissionList.add(context.getString(R.string.bluetooth_permission));
                    }
                default:
                    break;
            }
        }
        // Joins labels with newlines and none before the first, so labels A then B give A,
        // newline, B; with no labels msg stays empty.
        String msg = "";
        for (String permissionStr : deniedPermissionList) {
            if (!msg.equals("")) {
                msg += "\n" + permissionStr;
            } else {
                msg += permissionStr;
            }
        }
        // Only one permission dialog is shown at a time: a previous one still tracked is dismissed
        // before the field is replaced.
        if (UiUtils.dialog != null) {
            UiUtils.dialog.dismiss();
        }
        UiUtils.dialog = new MessageBoxDialog(context, new MessageBoxDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean deleteData) {
                // Reached only through OK, since cancel just dismisses; the checkbox flag passed
                // in is not used.
                ActivityTracker.openPermissionSettings(context);
            }
        }, R.style.my_dialog) {
            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Dismissed, or its activity is gone: the dialog is let go and not dismissed again.
                if (UiUtils.dialog == this) {
                    UiUtils.dialog = null;
                }
            }
        };
        UiUtils.dialog.setIconResource(R.drawable.ic_warning);
        // Detail text is the label list, a blank line, then the caller's title.
        UiUtils.dialog.setMessage(context.getString(R.string.need_set_permissions_main_hint), msg + "\n\n" + title);
        UiUtils.dialog.setWidth(UiUtils.getDialogWidth(context));
        UiUtils.dialog.show();
    }

    public static void showToast(Context context, CharSequence msg) {
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }
}
