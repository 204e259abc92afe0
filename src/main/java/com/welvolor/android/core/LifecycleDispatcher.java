/*
 * Process-wide singleton that tracks live activities and fans lifecycle callbacks out to
 * registered BRLifecycleListener objects. It keeps activities in the order they were first seen.
 * currentActivity follows the latest created, started or resumed one, falling back to the newest
 * survivor when the current one is destroyed. Every dispatch loop catches and logs each listener's
 * Throwable, so one failing listener does not stop the rest. Both lists are copy-on-write, so a
 * listener may add or remove listeners mid-dispatch; the loop still walks the list as it was when
 * iteration began. getCurrentActivity registers the dispatcher with the Application whenever no
 * current activity is recorded.
 */
package com.welvolor.android.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvolor.android.event.BRLifecycleListener;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleDispatcher implements BRLifecycleListener {

    private final List<Activity> activities;
    private Activity currentActivity;
    private final List<BRLifecycleListener> lifecycleListeners;
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static LifecycleDispatcher instance = new LifecycleDispatcher();

    private LifecycleDispatcher() {
        this.activities = new CopyOnWriteArrayList<>();
        this.lifecycleListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns the first tracked activity whose runtime class name equals className exactly, e.g.
     * "com.example.MainActivity". With no match it falls back to getCurrentActivity, so the result
     * may belong to another class.
     */
    public static Activity findActivity(final String className) {
        for (Activity activity : LifecycleDispatcher.getInstance().activities) {
            if (TextUtils.equals(activity.getClass().getName(), className)) {
                return activity;
            }
        }
        return LifecycleDispatcher.getCurrentActivity();
    }

    public static LifecycleDispatcher getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        // 尚未记录当前 Activity 时，取栈顶 Activity 并注册生命周期回调
        if (BRUtils.isEmpty(getInstance().currentActivity)) {
            Activity activity = BRUtils.getTopActivity();
            // The two calls replay created and resumed for the top activity, using an empty Bundle
            // as saved state. The activity thus enters the list and reaches the listeners before
            // the registered callbacks start arriving.
            getInstance().onActivityCreated(activity, new Bundle());
            getInstance().onActivityResumed(activity);
            activity.getApplication().registerActivityLifecycleCallbacks(getInstance());
        }
        return getInstance().currentActivity;
    }

    public final void addListener(BRLifecycleListener listener) {
        // Listeners rejected by BRUtils.isNotEmpty, and ones already present by equals, are
        // ignored, so registering twice still yields one callback per event.
        if (BRUtils.isNotEmpty(listener) && !lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public final void removeListener(BRLifecycleListener listener) {
        // Removing a listener that was never added changes nothing.
        lifecycleListeners.remove(listener);
    }

    public void finishAll() {
        // Each tracked activity is asked to finish. Activities leave the list only when
        // onActivityDestroyed runs for them, not here.
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        BRLogger.d("%s: %s", activity, savedInstanceState);
        // The activity's base resources are switched to the locale from BRUtils.getLocale before
        // it is recorded, so its resources follow the same locale that onAttach gave the
        // Application.
        Resources res = activity.getBaseContext().getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(BRUtils.getLocale(activity));
        config.locale = BRUtils.getLocale(activity);
        res.updateConfiguration(config, res.getDisplayMetrics());
        this.currentActivity = activity;
        // The contains check keeps each activity once, even when getCurrentActivity has already
        // replayed its creation and the platform then reports it again.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onActivityCreated(activity, savedInstanceState);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        BRLogger.d("%s", activity);
        // A destroyed current activity gives way to the newest one still alive, or to none.
        activities.remove(activity);
        if (currentActivity == activity) {
            currentActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onActivityDestroyed(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        BRLogger.d("%s", activity);
        // Pausing leaves currentActivity alone; only create, start, resume and destroy change it.
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onActivityPaused(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is not a platform callback: BRSdkApi.onActivityResult forwards activity results
        // here, and they reach listeners unchanged.
        for (BRLifecycleListener listener : lifecycleListeners) {
            try {
                listener.onActivityResult(requestCode, resultCode, data);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        BRLogger.d("%s", activity);
        // Resume marks this activity as current again, so after returning from another screen the
        // activity in front is current once more.
        this.currentActivity = activity;
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onActivityResumed(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        BRLogger.d("%s: %s", activity, outState);
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onActivitySaveInstanceState(activity, outState);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        BRLogger.d("%s", activity);
        // Start also makes the activity current, ahead of its resume.
        this.currentActivity = activity;
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onActivityStarted(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        BRLogger.d("%s", activity);
        // Stopping, like pausing, only notifies listeners; the activity stays in the list until it
        // is destroyed.
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onActivityStopped(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onConfiguration(Configuration config) {
        // Only relays the configuration to listeners. Unlike onActivityCreated, it applies no
        // locale change itself.
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onConfiguration(config);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Fed by BRSdkApi.onRequestPermissionsResult, which passes the platform arrays through
        // unchanged.
        for (BRLifecycleListener l : lifecycleListeners) {
            try {
                l.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    /**
     * Empty bodies for the listener callbacks, so a subclass can override only the events it
     * needs.
     */
    public static class EmptyLifecycleListener implements BRLifecycleListener {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onConfiguration(Configuration config) {

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        }
    }
}
