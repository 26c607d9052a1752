package cn.dalbenor.device;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open activities in the order they were created, and how many are in the
 * foreground.
 */
public class AppManager {
    static AppManager instance;
    List<Activity> activities = new ArrayList<>();
    int resumedCount = 0;

    /**
     * synchronized so two threads cannot make two instances.
     */
    public static synchronized AppManager getInstance() {
        if (instance == null)
            instance = new AppManager();
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void changeResumedCount(int delta) {
        resumedCount += delta;
    }

    /**
     * The activity created last that is still open, or null when none is.
     */
    public Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public void exitApp() {
        // Iterates a copy, since finishing may lead to removeActivity on the list.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // Cleared at once rather than as each activity goes.
        activities.clear();
    }
}
