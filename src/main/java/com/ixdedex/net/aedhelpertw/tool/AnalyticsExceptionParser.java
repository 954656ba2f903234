package com.ixdedex.net.aedhelpertw.tool;

import com.google.analytics.tracking.android.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Reports an uncaught exception with its whole stack trace and the thread it happened on. */
public class AnalyticsExceptionParser implements ExceptionParser {
    @Override
    public String getDescription(String threadName, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        return "Thread: " + threadName + ", Exception: " + trace;
    }
}
