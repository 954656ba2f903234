// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves here:
// logs the parser's description of an uncaught exception, then hands it on to the earlier handler.
package com.google.analytics.tracking.android;

import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;
    private ExceptionParser parser;

    public ExceptionReporter(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = parser == null ? String.valueOf(throwable)
                : parser.getDescription(thread.getName(), throwable);
        Log.e("GAV3", "uncaught exception: " + description);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
