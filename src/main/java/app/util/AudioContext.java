/*
 * Keeps one static Context, replaced on each initContext call, for other code in this package.
 */
package app.util;

import android.content.Context;

public class AudioContext {

    static Context context;

    public static void initContext(Context context)
    {
        AudioContext.context = context;
    }
}
