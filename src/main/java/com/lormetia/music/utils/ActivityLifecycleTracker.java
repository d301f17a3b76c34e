/*
 * Keeps the activities that have been created and not yet destroyed, in creation order, and counts
 * resume and pause events to judge whether any activity is in the foreground. finishAll and
 * exitApp use that list to close every tracked activity, and exitApp then ends the process. The
 * counters rise and fall together with activeCount, so activeCount always equals resumedCount
 * minus pausedCount.
 */
package com.lormetia.music.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 这是一个应用前后台切换状态监听器
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private String logTag = "LifeCycleHandler"; // 日志标签
    private int resumedCount = 0; // 应用开始激活次数
    private int pausedCount = 0; // 应用开始停止次数
    /**
     * Holds activities from onActivityCreated until onActivityDestroyed; copy-on-write lets
     * finishAll remove entries while it iterates.
     */
    private CopyOnWriteArrayList<Activity> activities = new CopyOnWriteArrayList<>(); // 应用按序放置的Activity
    private int activeCount = 0;

    @Override
    // 创建Activity
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.log(logTag, activity.getClass().getSimpleName() + "  is created");
        activities.add(activity);
    }

    @Override
    // 启动Activity
    public void onActivityStarted(Activity activity) {
    }

    @Override
    // 激活Activity
    public void onActivityResumed(Activity activity) {
        resumedCount++;
        activeCount++;
    }

    @Override
    // 暂停Activity
    public void onActivityPaused(Activity activity) {
        pausedCount++;
        activeCount--;
    }

    @Override
    // 停止Activity
    public void onActivityStopped(Activity activity) {
    }

    @Override
    // Activity状态保持
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.log(logTag, activity.getClass().getSimpleName() + "  is destroyed");
        activities.remove(activity);
    }

    // 退出应用
    public void exitApp() {
        finishAll();
        // finish only requests teardown, and the process ends here without waiting for those
        // activities to be destroyed.
        System.exit(0);
    }

    // 结束所有Activity
    public void finishAll() {
        // The for-each walks a snapshot of the list, so removing inside the loop neither throws
        // nor skips entries; clear then drops anything added meanwhile.
        for (Activity act : activities) {
            act.finish();
            activities.remove(act);
            Logger.log(logTag, "finish -->" + act.getClass().getSimpleName());
        }
        activities.clear();
    }

    // 判断应用运行状态
    public boolean isForeground() {
        // When one activity opens another, the first is paused before the second resumes, so this
        // briefly reports false between them.
        return resumedCount > pausedCount;
    }

    public int getActiveCount(){
        return this.activeCount;
    }

    /**
     * Restarts both counters from the current balance, so isForeground and getActiveCount give the
     * same answers as before.
     */
    public void reset() {
        resumedCount = activeCount;
        pausedCount = 0;
    }
}
