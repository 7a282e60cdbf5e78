package com.test.rebuilttool.logger;

public class LoggerHelper {
    private static final LoggerHelper ourInstance = new LoggerHelper();

    /**
     * Set by {@code AdbUtils} while a job's output should be shown in the UI.
     */
    public boolean outLogInUI = false;

    public static LoggerHelper getInstance() {
        return ourInstance;
    }

    private LoggerHelper() {

    }
}
