package com.test.rebuilttool.listener;

/**
 * Handed in by the caller through {@code DirManager.setLoggerListener} to show the library's log lines.
 */
public interface MainLoggerListener {
    void updateLog(String msg);
}
