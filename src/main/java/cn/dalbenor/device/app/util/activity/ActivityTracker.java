package cn.dalbenor.device.app.util.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks a screen for the permissions the app lacks, and opens the app's permission settings.
 */
public class ActivityTracker {
    /**
     * The permissions asked for last, those that were not granted then.
     */
    public static String[] permissions = new String[0];

    /**
     * Asks the screen again for the permissions that the last request did not get.
     */
    public static void track(Activity activity) {
        // Always request code 0, whatever code the first request used.
        requestPermissions(activity, permissions, 0);
    }

    /**
     * Requests those of the given permissions that are not granted yet; asks nothing when all are.
     */
    public static void requestPermissions(Activity activity, String[] wanted, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // Overwritten on every call, so it is empty when the last request found everything
        // granted.
        permissions = missing.toArray(new String[0]);
        // With nothing missing no request is made, so the screen gets no result callback.
        if (permissions.length > 0)
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void openPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Required when context is not an Activity, e.g. the Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
