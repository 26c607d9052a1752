/*
 * Loading this class builds a Handler on the main thread's Looper; init has an empty body.
 */
package cn.dalbenor.da.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    static {
        Looper mainLooper = Looper.getMainLooper();
        new Handler(mainLooper);
    }

    public static void init(Context context) {

    }
}
