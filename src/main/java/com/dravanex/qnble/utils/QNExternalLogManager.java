package com.dravanex.qnble.utils;

/**
 * Holds the one external log listener that QNLogUtils hands each line to.
 */
public class QNExternalLogManager {
    private static final QNExternalLogManager instance = new QNExternalLogManager();
    private QNExternalLogListener qnExternalLogListener;

    public static QNExternalLogManager getInstance() {
        return instance;
    }

    public void setQnExternalLogListener(QNExternalLogListener listener) {
        this.qnExternalLogListener = listener;
    }

    public QNExternalLogListener getQnExternalLogListener() {
        return qnExternalLogListener;
    }
}
