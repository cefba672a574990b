/*
 * Reports whether one of the app's tasks has the SAMP activity on top. Any state it can't read
 * counts as gameplay in the foreground.
 */
package com.norrevik.mobile.launcher.modifieddata;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.norrevik.mobile.game.SAMP;

import java.util.List;

public final class ModifiedDataGameplayState {
    private ModifiedDataGameplayState() { }

    public static boolean isGameplayForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return true; // unknown state is fail-closed.
        // getAppTasks lists only this app's own tasks.
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        if (tasks == null) return true;
        String gameplayActivity = SAMP.class.getName();
        for (ActivityManager.AppTask task : tasks) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            // A task without info or without a top activity is skipped, not counted as gameplay.
            ComponentName top = info == null ? null : info.topActivity;
            if (top != null && gameplayActivity.equals(top.getClassName())) return true;
        }
        return false;
    }
}
