package com.qn.device.listener;

/**
 * Receives every SDK log line.
 */
public interface QNLogListener {
    void onLog(String log);
}
