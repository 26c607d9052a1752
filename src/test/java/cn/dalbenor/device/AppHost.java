package cn.dalbenor.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: Robolectric hosts the app, the manifest's Application is created, and the
 * launcher activity is started as Android starts it; then what the screen shows is printed.
 * Run it alone: mvn -q test -Dtest=AppHost (not part of the test suite).
 */
public class AppHost extends AppTest {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line then fails on it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes its window
        // visible, so its views are shown before they are read.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        idle();
        System.out.println("== " + context.getClass().getSimpleName() + " started " + screen.getSimpleName());
        for (String line : shown(activity))
            System.out.println(line);
    }

    /** The texts that the screen shows, a line each. */
    public static List<String> shown(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    static void collect(View view, List<String> lines) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree adds
        // no lines.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over a hint. A view with empty text and no hint adds nothing.
            if (text.getText().length() > 0)
                lines.add(view.getClass().getSimpleName() + ": " + text.getText());
            else if (text.getHint() != null)
                lines.add(view.getClass().getSimpleName() + " (hint): " + text.getHint());
        }
        // Children are visited depth first, in child order, so lines follow the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), lines);
        }
    }
}
