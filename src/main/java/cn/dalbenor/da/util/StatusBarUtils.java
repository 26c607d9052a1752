/*
 * Sets an activity's status bar to a colour resource.
 */
package cn.dalbenor.da.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {
    public static void setStatusBarColor(Activity activity, int colorResId) {
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only while the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorResId));
    }
}
