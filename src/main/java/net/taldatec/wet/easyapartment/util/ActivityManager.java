package net.taldatec.wet.easyapartment.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开着的 Activity
 */
public class ActivityManager {
    /**
     * One shared instance, created eagerly. The list holds each activity until remove or exit is
     * called.
     */
    private static ActivityManager instance = new ActivityManager();
    private List<Activity> activityList = new ArrayList<Activity>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public List<Activity> getActivityList() {
        return activityList;
    }

    public void add(Activity activity) {
        activityList.add(activity);
    }

    public void remove(Activity activity) {
        activityList.remove(activity);
    }

    // 关闭该类的所有 Activity
    public void remove(Class<?> cls) {
        // Walks from the end so removing index i does not shift entries not yet visited. Only the
        // exact class matches, not subclasses.
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity activity = activityList.get(i);
            if (activity.getClass() == cls) {
                activityList.remove(i);
                activity.finish();
            }
        }
    }

    public void exit() {
        for (int i = activityList.size() - 1; i >= 0; i--) {
            activityList.get(i).finish();
        }
        // Cleared after the loop, so every entry gets finish() before the list empties.
        activityList.clear();
    }
}
