package se.galdavel.epas.utils;

import se.galdavel.epas.services.ApiDefinitions.LogLevel;
import se.galdavel.epas.services.IClientApp;

/**
 * Passes the library's log lines to IClientApp.Log on the calling thread.
 */
public final class Logger {
    private Logger() {}

    private static volatile IClientApp mApp = null;

    public static void setApp(IClientApp app) {
        mApp = app;
    }

    /**
     * Nothing reaches the app after this until the next setApp.
     */
    public static void Stop() {
        mApp = null;
    }

    public static void Error(String message) {
        log(LogLevel.Error, message);
    }

    public static void Status(String message) {
        log(LogLevel.Status, message);
    }

    public static void Debug(String message) {
        log(LogLevel.Debug, message);
    }

    /**
     * One message in or out, prefixed with its direction.
     */
    public static void LogXml(String direction, String xml) {
        log(LogLevel.Debug, direction + " " + xml);
    }

    private static void log(LogLevel level, String message) {
        IClientApp app = mApp;
        if (app != null) {
            app.Log(level, message);
        }
    }
}
