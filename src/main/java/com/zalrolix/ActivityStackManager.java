/*
 * A lazily made singleton keeps strong references to the activities that register, until
 * removeActivity or exit drops them.
 */
package com.zalrolix;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The MyDeals screens that are open, oldest first; exit() closes them all.
 */
public class ActivityStackManager {
    private static ActivityStackManager instance = null;

    private final List<Activity> activities = new ArrayList<>();

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        if (instance == null) {
            instance = new ActivityStackManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Registering twice leaves one entry.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every registered screen, newest first, and forgets them.
     */
    public void exit() {
        // Copied and cleared before finishing, so a removeActivity reached during the loop cannot
        // disturb the walk.
        List<Activity> open = new ArrayList<>(activities);
        activities.clear();
        for (int i = open.size() - 1; i >= 0; i--) {
            // Activities already finishing are skipped, not finished again.
            if (!open.get(i).isFinishing()) {
                open.get(i).finish();
            }
        }
    }
}
