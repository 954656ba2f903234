// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves here:
// hits are logged, not sent. Like the library, it installs an ExceptionReporter as the default
// uncaught-exception handler when the app's bool ga_reportUncaughtExceptions is true.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;

    private EasyTracker(Context context) {
        int id = context.getResources().getIdentifier("ga_reportUncaughtExceptions", "bool",
                context.getPackageName());
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (id != 0 && context.getResources().getBoolean(id) && !(current instanceof ExceptionReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(current));
        }
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d("GAV3", "activity start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("GAV3", "activity stop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> params) {
        Log.d("GAV3", "hit " + params);
    }
}
