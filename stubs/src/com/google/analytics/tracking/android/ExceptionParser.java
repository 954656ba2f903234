// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves here.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
