package com.dravanex.qnble.utils;

/**
 * Receives the SDK's log lines outside the SDK.
 */
public interface QNExternalLogListener {
    int maxFileSave();

    void onExternalLog(String log);
}
