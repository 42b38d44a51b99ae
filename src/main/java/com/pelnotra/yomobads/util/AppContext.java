/*
 * Gives SDK code the foreground activity and the application without the host passing them in.
 * setCurrentActivity fills a weak activity reference and a strong application reference. When the
 * activity cache is empty, getCurrentActivity reads the framework's ActivityThread by reflection
 * and caches what it finds through setCurrentActivity, which also fills the application.
 * getApplication uses the cached application when present and otherwise asks ActivityThread
 * directly. runOnMainThread runs a task at once when already on the main thread and posts it there
 * otherwise.
 */
package com.pelnotra.yomobads.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class AppContext {

    /**
     * Weak, so a finished activity can still be garbage collected. A cleared reference makes the
     * next getCurrentActivity call look the activity up again.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Written only in setCurrentActivity. getApplication reads it but never stores its reflective
     * result here.
     */
    private static Application application;

    /**
     * Get current activity from ActivityThread
     *
     * @return Activity
     */
    public static Activity getCurrentActivity() {
        // Fast path that skips reflection while the cached activity is still alive.
        if (currentActivity != null && currentActivity.get() != null) {
            return currentActivity.get();
        }
        Activity activity = null;
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method getActivityThread = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = getActivityThread.invoke(null);
            // mActivities is the framework's private map of activity records. It is read by field
            // name, so if it is not found the call lands in the catch blocks and returns null.
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            @SuppressWarnings("unchecked") Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(
                    activityThread);
            if (activities == null) {
                return null;
            }
            // Takes the first record whose paused flag is false as the foreground activity. The
            // map's iteration order decides the result when several records are unpaused; if every
            // record is paused, the result stays null.
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                    setCurrentActivity(activity);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity;
    }

    /**
     * Use weak reference to store the current activity
     *
     * @param activity Current activity
     */
    public static void setCurrentActivity(Activity activity) {
        // Null is ignored, so a stale cached activity is kept rather than cleared.
        if (activity != null) {
            currentActivity = new WeakReference<Activity>(activity);
            application = activity.getApplication();
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Runs the task synchronously when the caller is already on the main thread; otherwise it
        // is queued on the main looper and runs later.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Get the principal global application state that the program hosts. Returns the stored application reference,
     * or gets it from the ActivityThread by reflection when none is stored
     *
     * @return Application
     */
    public static Application getApplication() {
        // Prefers the application saved by setCurrentActivity. Otherwise it calls
        // ActivityThread.currentActivityThread().getApplication() by reflection and returns null
        // on any failure.
        Application application = null;
        if (AppContext.application != null) {
            application = AppContext.application;
        } else {
            try {
                @SuppressLint("PrivateApi")
                Class clazz = Class.forName("android.app.ActivityThread");
                Method getActivityThreadMethod = clazz.getMethod("currentActivityThread");
                Object activityThreadInstance = getActivityThreadMethod.invoke(null);
                Method getApplicationMethod = clazz.getMethod("getApplication");
                Object applicationObject = getApplicationMethod.invoke(activityThreadInstance);
                if (applicationObject != null) {
                    application = (Application) applicationObject;
                    return application;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return application;
    }
}
