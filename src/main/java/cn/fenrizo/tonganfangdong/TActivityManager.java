/*
 * Keeps a process-wide list of activities in the order they were added, so the last one is the
 * newest. BKWebViewActivity adds itself in onCreate and removes itself in onDestroy.
 * currentActivity answers the newest or null, and finishAllActivity finishes every listed page.
 */
package cn.fenrizo.tonganfangdong;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open BKWebViewActivity pages, oldest first. MainActivity is not among them.
 */
public class TActivityManager {
    private static TActivityManager instance = new TActivityManager();
    private List<Activity> activities = new ArrayList<Activity>();

    public static TActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public Activity currentActivity() {
        if (activities.isEmpty()) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }

    public void finishAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // The list is emptied at once; the removeActivity calls that follow in each onDestroy then
        // find nothing to remove.
        activities.clear();
    }
}
