// Stand-in for the Google Analytics v3 Android SDK's Logger: only keeps the log level.
package com.google.analytics.tracking.android;

public class Logger {
    public enum LogLevel {
        VERBOSE
    }

    LogLevel logLevel;

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
