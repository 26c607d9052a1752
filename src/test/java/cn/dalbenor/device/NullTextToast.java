package cn.dalbenor.device;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android makes a toast with no text yet (the text set after); Robolectric's own shadow fails on
 * that, so the host is made to take it as Android does.
 */
@Implements(Toast.class)
public class NullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // A null text becomes empty text, and the caller sets the real text afterwards.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
