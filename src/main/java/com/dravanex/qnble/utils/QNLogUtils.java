/*
 * Formats log lines for the SDK. Each public call joins its parts with spaces. Apart from
 * companyLog, each call writes the line to logcat at a fixed priority under one tag and passes the
 * same line to the external listener when one is registered.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * SDK logging: every line goes to android.util.Log and to the external log listener.
 */
public class QNLogUtils {
    private static final String TAG = "QNBle";

    public static void log(String... msg) {
        write(Log.DEBUG, msg);
    }

    public static void logAndWrite(String... msg) {
        write(Log.INFO, msg);
    }

    public static void error(String... msg) {
        write(Log.ERROR, msg);
    }

    /**
     * Internal lines (decrypted file contents) stay in logcat and are not handed to the app.
     */
    public static void companyLog(String... msg) {
        Log.v(TAG, join(msg));
    }

    /**
     * Puts one space between parts and none before the first; no parts give an empty line.
     */
    private static String join(String... msg) {
        StringBuilder line = new StringBuilder();
        for (String part : msg) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        return line.toString();
    }

    private static void write(int priority, String... msg) {
        String line = join(msg);
        Log.println(priority, TAG, line);
        QNExternalLogListener listener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (listener != null) {
            listener.onExternalLog(line);
        }
    }

    /**
     * Two upper-case hex digits per byte, separated by spaces: {0x1F, (byte) 0xA0} gives "1F A0".
     * Null gives an empty string.
     */
    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
