package sdk.core.internal.config;

import com.qn.device.out.QNConfig;

/**
 * Holds the one QNConfig that QNBleApi and the scan service read.
 */
public class QNConfigManager {
    private static final QNConfigManager instance = new QNConfigManager();
    private QNConfig config;

    public static QNConfigManager getInstance() {
        return instance;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }
}
