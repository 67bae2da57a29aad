/*
 * Decrypts and checks an init file against the caller's appId and package, then starts scale
 * scans, connections and listeners for the app through one shared instance. Initialization flows
 * from initSdk through InitFileTask, loadFirstDataFile, decodeFileData and, when online checking
 * applies, fetchRemoteFileData. It ends in verifyPackageName, which sets the static sdkInitialized
 * flag that many later calls check first. Results go to a QNResultCallback, and the static
 * lastStatus keeps the latest status. Listener setters register LocalBroadcastManager receivers;
 * the connect methods then hand those receivers the chosen device and user, start a service picked
 * by device type, and disconnectByMac stops it again.
 */
package com.qn.device.out;

import sdk.core.internal.config.QNConfigManager;
import sdk.core.internal.config.UnitTypeConverter;
import sdk.core.internal.receiver.BleStateReceiver;
import sdk.core.internal.receiver.ConnectionReceiver;
import sdk.core.internal.receiver.DiscoveryReceiver;
import sdk.core.internal.util.AlgorithmMatcher;
import sdk.core.internal.util.AppConstants;
import sdk.core.internal.util.BaseAsyncTask;
import sdk.core.internal.util.CoordinateUtils;
import sdk.core.internal.util.DataFileUtils;
import sdk.core.internal.util.DateUtils;
import sdk.core.internal.util.FileDataParser;
import sdk.core.internal.util.RequestUtils;
import sdk.core.internal.util.ScanResultFilter;
import sdk.core.internal.util.SharedStore;
import sdk.core.internal.util.WeightFormatter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements QNUnit so its unit constants, such as UNIT_KG used as the fallback unit in the
 * connect paths, are in scope without a prefix.
 */
public class QNBleApi implements QNUnit {

    /**
     * Set true only by verifyPackageName after an OK check. It is static, so it is shared by every
     * caller. checkAppIdAndPackage clears it before each check, so a later initSdk that fails
     * switches off calls that worked before.
     */
    static boolean sdkInitialized;
    /**
     * Overwritten by most public methods before they report to a callback. stopBleDeviceDiscovery,
     * and setNotificationInfo when not initialized, read it back and so repeat whatever an earlier
     * call left. It starts as ERROR_NOT_INIT_SDK, so such reads before any init report that code.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * 扫描ID
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * 包名路径数组
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * 数据上传成功的mac记录
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Set once by the constructor from getApplicationContext, so the long-lived instance holds the
     * application context rather than an Activity.
     */
    private Context context;
    /**
     * Built in the constructor with the no-argument Handler constructor, so it binds to the Looper
     * of the thread that first calls getInstance. disconnectByMac posts its delayed completion
     * here, and DiscoveryReceiver is given it too.
     */
    private WeakContextHandler handler;
    /**
     * Stores, under the appId string, the time in milliseconds of the last successful online
     * fetch; fetchRemoteFileData reads it to throttle requests.
     */
    private SharedStore cacheStore;
    /**
     * The callback InitFileTask reports to. The initSdk overloads set it before starting the task,
     * and the task's clearInitCallback hook sets it back to null.
     */
    private QNResultCallback initCallback;
    /**
     * appId
     */
    private String appId;

    /**
     * Kept when setBleDeviceDiscoveryListener(null) clears only discoveryReceiver.
     * startBleDeviceDiscovery needs both to be non-null, and stopBleDeviceDiscovery calls
     * onStopScan on this listener directly for some device types.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Created once by registerBleReceivers during initSdk. The connect methods and
     * setBleConnectionChangeListener update it only when it exists. It also carries the WiFi
     * config from connectDeviceSetWiFi to connectDevice.
     */
    private ConnectionReceiver connectionReceiver;
    /**
     * Registered with Context rather than LocalBroadcastManager because it listens for the system
     * adapter STATE_CHANGED broadcast; setBleStateListener can drop it and create it again.
     */
    private BleStateReceiver bleStateReceiver;
    /**
     * Created together with scaleEventReceiver by setDataListener. connectDevice, connectWspDevice
     * and buildProtocolHandler refuse with ERROR_MISS_DATA_LISTENER while either one is null.
     */
    private ScaleDataReceiver scaleDataReceiver;
    /**
     * Set by setKitchenDataListener; connectBleKitchenDevice refuses to run while it is null.
     */
    private KitchenDataReceiver kitchenDataReceiver;
    /**
     * Set by setQNBleOTAListener; of the connect methods, only connectWspDevice requires it.
     */
    private OtaReceiver otaReceiver;
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * Device of the last connectDevice, connectWspDevice or buildProtocolHandler call.
     * disconnectByMac compares the given mac with it and clears it in its delayed step, and
     * stopBleDeviceDiscovery branches on its type.
     */
    private QNBleDevice currentDevice;
    /**
     * Set only by connectBleKitchenDevice. While it is non-null, disconnectByMac always stops the
     * kitchen connection, without comparing the mac, and clears it.
     */
    private QNBleKitchenDevice currentKitchenDevice;
    /**
     * User of the last connect call. setDataListener passes it to the new receivers, so a listener
     * set after connecting still gets the user.
     */
    private QNUser currentUser;

    /**
     * Last WiFi settings built by connectWspDevice from a validated QNWspConfig; replaced by each
     * such call that carries a WiFi config.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Holds the single QNBleApi. The lint suppression covers the static field pointing at an
     * object that keeps a Context; the Context it keeps is the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {

        private static QNBleApi instance;

        /**
         * Creates the instance on the first call only; the contexts passed on later calls are
         * ignored.
         */
        private static void initInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }


    /**
     * Runs once per process through InstanceHolder. It installs a fresh default QNConfig in
     * QNConfigManager, so a config put there before the first getInstance call is replaced.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        handler = new WeakContextHandler(context.getApplicationContext());
        cacheStore = SharedStore.getInstance(context.getApplicationContext());
        QNConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * The first call must come from a thread that has a Looper, such as the main thread, because
     * the constructor builds the handler on it; later calls only return the stored instance.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.initInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Keeps only a weak reference to the context, and handleMessage returns early once it has been
     * collected. Runnables posted with postDelayed, as in disconnectByMac, run on its Looper
     * without passing through handleMessage.
     */
    private static class WeakContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        public WeakContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }

    private static final String TAG = "QNBleApi-qnsdkX-2.5.3-beta.1";

    /**
     * Calls loadFirstDataFile with isLocal false for the path given as the first execute argument,
     * reporting to the api's initCallback. BaseAsyncTask hands the QNBleApi passed to the
     * constructor to each hook.
     */
    private static class InitFileTask extends BaseAsyncTask<QNBleApi, String, Void> {

        public InitFileTask(QNBleApi sdkApi) {
            super(sdkApi);
        }

        @Override
        protected void handleCancelled(QNBleApi sdkApi) {
            //do nothing
        }

        @Override
        protected Void loadFileInBackground(QNBleApi sdkApi, String... args) {
            String filePath = args[0];
            // Both the path and initCallback must be present; otherwise only a log line is written
            // and the caller gets no result from this task.
            if (!TextUtils.isEmpty(filePath) && sdkApi.initCallback != null) {
                sdkApi.loadFirstDataFile(filePath, false, sdkApi.initCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
            }
            return null;
        }

        /**
         * Dropping initCallback lets the caller's callback be released. Another initSdk sets it
         * again before starting a new task.
         */
        @Override
        protected void clearInitCallback(QNBleApi sdkApi, Void result) {
            sdkApi.initCallback = null;//清空引用
        }
    }

    /**
     * 注册蓝牙连接监听
     */
    private void registerBleReceivers() {
        // A later initSdk keeps the receivers registered first, and the listeners set on them.
        if (connectionReceiver != null) {
            return;
        }
        //蓝牙连接相关
        connectionReceiver = new ConnectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("com.dravanex.ble.DEVICE_READY");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        // Only broadcasts sent through LocalBroadcastManager in this process reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, filter);
        //系统蓝牙开关
        bleStateReceiver = new BleStateReceiver();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // LocalBroadcastManager never delivers system broadcasts such as the adapter STATE_CHANGED
        // action, so this receiver goes through Context.registerReceiver and must be unregistered
        // the same way, as setBleStateListener does.
        context.registerReceiver(bleStateReceiver, actionFilter);
    }

    /**
     * 数据接收
     */
    private void registerScaleReceivers() {
        //过滤监听
        IntentFilter filter = new IntentFilter();
        // Registers whatever scaleDataReceiver holds, so setDataListener must assign it first. The
        // connection-state action is included so this receiver also sees connects and disconnects
        // next to real-time, stored and battery data.
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleDataReceiver, filter);
    }

    /**
     * 注册wsp秤事件
     */
    private void registerWspReceivers() {
        //蓝牙连接相关
        IntentFilter filter = new IntentFilter();

        // Same precondition for scaleEventReceiver. Besides connection state it receives the user
        // register, delete, custom delete, visit and sync-complete events and the BOW location and
        // SN events.
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        //用户指令广播
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");

        LocalBroadcastManager.getInstance(context).registerReceiver(scaleEventReceiver, filter);
    }

    /**
     * 读取第一个文件的数据
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        // A path that fails isFileValid ends with ERROR_FIRST_DATA_FILE_URI before anything is
        // read. Newlines are stripped and the ends trimmed so the encrypted text decodes as one
        // string, and an empty result gets the same error. InitFileTask calls this with isLocal
        // false; fetchRemoteFileData calls it with true for the cached file.
        if (!DataFileUtils.isFileValid(context, firstDataFilePath)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String contentStr = DataFileUtils.readFile(context, firstDataFilePath).replaceAll("\\n", "").trim();
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + contentStr + "；isLocal：" + isLocal);
        if (contentStr == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (contentStr.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            decodeFileData(contentStr, isLocal, callback);
        }
    }

    /**
     * Decrypts and parses the text; a null parse result is reported as ERROR_INIT_FILE. A cached
     * file whose update stamp is older than AppConstants.updateTimeStamp, or whose appId differs
     * from AppConstants.appId, is not applied; verification then runs on what AppConstants and
     * packageNames already hold.
     */
    private void decodeFileData(String dataStr, boolean isLocal, QNResultCallback callback) {
        String decryStr = EncryptUtils.decrypt(dataStr);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + decryStr);
        FileData fileData = FileDataParser.parse(decryStr);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decryStr);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);
            //加载本地数据的合法性检查：版本不低于内置文件且appId一致
            if (isLocal && (AppConstants.updateTimeStamp > fileData.getUpdateTimeStamp() || !AppConstants.appId.equals(fileData.getAppId()))) {
                // Returns without storing this file's data or rebuilding packageNames, so
                // checkAppIdAndPackage uses the values from the earlier accepted file.
                verifyPackageName(callback);
                return;
            }
            // The appId comparison here ignores case, while checkAppIdAndPackage compares the same
            // appId with AppConstants.appId exactly.
            if (!appId.equalsIgnoreCase(fileData.getAppId())) {//appId不正确
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                //保存到AppConstants中
                AppConstants.setFileData(fileData);
                // Online checking happens only for server type 0 on a non-cached file. The cached
                // file comes back through here with isLocal true, so it never fetches again, and
                // the chain ends after one round.
                boolean isNeedCheckOnline = fileData.getServerType() == 0 && !isLocal;
                // Rebuilt from each accepted file, so checkAppIdAndPackage tests the exact entries
                // of the latest file.
                packageNames.clear();
                if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
                    packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
                }
                if (isNeedCheckOnline) {
                    QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                    // The callback gets the result of this first verification before the fetch.
                    // Every path in fetchRemoteFileData then reports again, so on this path the
                    // caller receives two results.
                    verifyPackageName(callback);
                    fetchRemoteFileData(appId, callback);
                } else {
                    verifyPackageName(callback);
                    QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
                }
            }
        }
    }

    //验证包名
    private void verifyPackageName(QNResultCallback callback) {
        // Turns the appId and package check into sdkInitialized and a callback result. On OK it
        // also installs a ScanConfig built with no options, replacing any earlier one, before
        // reporting.
        checkAppIdAndPackage(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfig scanConfig = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(scanConfig);
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());//包名校验成功
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());//包名校验失败
            }
            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 获取服务器上的配置文件信息
     */
    private void fetchRemoteFileData(String appId, QNResultCallback callback) {
        // Throttles requests per appId: 30 * 60 * 1000 = 1,800,000 ms. If the last success was 10
        // minutes ago, 600,000 ms is below that limit, so the cached file is loaded instead. An
        // appId never fetched reads 0 and always makes the request.
        long lastRequestTime = cacheStore.getLong(appId, 0L);
        if ((System.currentTimeMillis() - lastRequestTime) < 30 * 60 * 1000) {//半小时内
            String dataFilePath = DataFileUtils.getLocalFilePath(context);
            loadFirstDataFile(dataFilePath, true, callback);
            return;
        }
        try {
            // requestFileData returns the response text directly, so this method waits for the
            // request before continuing.
            String dataStr = RequestUtils.requestFileData(appId);
            String decryStr = EncryptUtils.decrypt(dataStr);
            QNLogUtils.companyLog(TAG, "请求结果:", decryStr);
            JSONObject jsonObject = new JSONObject(decryStr);
            // The code field is read as a string. 50000 rejects the appId, 20001 is thrown and
            // handled like a failed write, and any other value is accepted.
            String codeStr = jsonObject.getString("code");
            if (codeStr.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (codeStr.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                //联网检查后记录日期
                cacheStore.putLong(appId, System.currentTimeMillis());
                // The still-encrypted response is saved rather than the decrypted text, because
                // loadFirstDataFile decrypts whatever it reads.
                boolean isSuc = DataFileUtils.writeLocalFile(context, dataStr);//保存到本地
                if (!isSuc) {
                    QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                } else {
                    //在线获取成功,重新对文件进行校验
                    String dataFilePath = DataFileUtils.getLocalFilePath(context);
                    loadFirstDataFile(dataFilePath, true, callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            // After any failure a cached file is used if one exists, however old. Without one,
            // verification uses what decodeFileData already stored from the file it just accepted.
            if (!DataFileUtils.hasLocalFile(context)) {
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);//内置文件不存在直接按内置进行设备包名验证返回
            } else {
                String dataFilePath = DataFileUtils.getLocalFilePath(context);
                loadFirstDataFile(dataFilePath, true, callback);
            }
        }
    }

    //校验appId和包名
    private void checkAppIdAndPackage(String givenAppId) {
        // Clears sdkInitialized first, so the flag stays false for the whole check. A null appId,
        // or one not exactly equal to AppConstants.appId, gives ERROR_INVALIDATE_APP_ID. Otherwise
        // an empty packageNames accepts any app, and a non-empty one needs an entry exactly equal
        // to context.getPackageName().
        sdkInitialized = false;
        String internalAppId = AppConstants.appId;//从内部获取appId

        if (givenAppId != null && givenAppId.equals(internalAppId)) {
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
                return;
            }
            String realPackageName = context.getPackageName();
            for (String packName : packageNames) {
                if (packName.equals(realPackageName)) {
                    lastStatus = CheckStatus.OK;
                    return;
                }
            }
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    //开启增强广播
    private void startEnhancedAdvertise(QNConfig qnConfig) {
        // Skipped below API 21, where BLE advertising APIs do not exist. Both status callbacks
        // ignore the outcome, so a failed advertise does not stop the scan or connect that
        // follows. The advertised unit comes from the config, converted by UnitTransform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    //关闭增强广播
    private void stopEnhancedAdvertise() {
        // Called from stopBleDeviceDiscovery only when the config asks for enhanced broadcast; it
        // is limited to API 21 and above like the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(context);
        }
    }

    /**
     * Reports the first failing check to the callback and returns false, so callers just return.
     * The order is BLE support, adapter on, then location permission unless QNConfig turns GPS
     * checks off. Location switched off is only logged and still passes. With no config installed,
     * the location checks run.
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig config = QNConfigManager.getInstance().getConfig();
        boolean isNotCheckGPS = config != null && config.isNotCheckGPS();
        if (!isNotCheckGPS) {
            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(context)) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }


    /**
     * The service stopped depends on currentDevice's type, and its mac must equal the given mac
     * exactly, including case. Any other mac gives ERROR_ILLEGAL_ARGUMENT without stopping
     * anything. The kitchen branch and the device branch both end in the same delayed step.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {

        if (currentKitchenDevice != null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            currentKitchenDevice = null;
        } else {
            // With nothing connected the call reports OK at once, without the delay, and stops no
            // service.
            if (currentDevice == null) {
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                return;
            }
            if (!mac.equals(currentDevice.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }

            // Types 120, 140 and 160 stop the services connectDevice starts for them. Any other
            // type may have been started through ScaleBroadcastService, as broadcast scales are,
            // or through ScaleBleService, so both are stopped, plus the kitchen manager.
            if (currentDevice.getDeviceType() == 120) {
                ScaleBroadcastService.stop(context);
            } else if (currentDevice.getDeviceType() == 140) {
                ScaleWspBleService.stop(context);
            } else if (currentDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(context);
            } else {
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
        }

        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");

        // The result is reported 200 ms later on the handler's thread, and currentDevice is
        // cleared only then. A connect made within those 200 ms has its currentDevice cleared by
        // this runnable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentDevice = null;

                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }


    // ******************** 外部接口 ********************


    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {
        // Checks run in the order callback, appId, path, BLE support; a null callback is only
        // logged. InitFileTask reads the file and reports through initCallback, so the result
        // comes from the task, not from this method.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            initCallback = callback;
            new InitFileTask(this).execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Runs even when starting the task threw. The connection and adapter-state receivers
        // therefore exist for the listener setters that follow.
        this.registerBleReceivers();
    }

    /**
     * Same flow as the path overload. new File(URI) throws for a URI that is not an absolute,
     * hierarchical file URI, and that is reported as ERROR_ILLEGAL_ARGUMENT.
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFileUri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            File file = new File(firstDataFileUri);
            String path = file.getAbsolutePath();
            initCallback = callback;
            new InitFileTask(this).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        this.registerBleReceivers();
    }

    /**
     * Takes the encrypted file content itself instead of a path. It decodes and checks it on the
     * calling thread, then reports through verifyPackageName, and it never goes online.
     */
    public void initSdk(String appId, String fileStr, boolean isLocal, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileStr)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        initCallback = callback;
        // Newlines are removed and the ends trimmed before decrypting, the same preparation
        // loadFirstDataFile applies.
        String decryStr = EncryptUtils.decrypt(fileStr.replaceAll("\\n", "").trim());
        QNLogUtils.log(TAG, "decodeFileData：" + decryStr);
        FileData fileData = FileDataParser.parse(decryStr);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decryStr);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {//appId不正确
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //检测包名是否在合法范围内
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //保存到AppConstants中
        AppConstants.setFileData(fileData);
        verifyPackageName(callback);
        // Receivers are registered only after the content passes every check, unlike in the two
        // path-based overloads.
        this.registerBleReceivers();
    }


    /**
     * Needs an initialized SDK and a listener already set through setBleDeviceDiscoveryListener,
     * then a passing checkBleEnvironment. The scan is started under SCAN_ID.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBleEnvironment(callback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        boolean isNotCheckGPS = false;
        QNConfig qnConfig = QNConfigManager.getInstance().getConfig();
        if (qnConfig != null) {
            isNotCheckGPS = qnConfig.isNotCheckGPS();
            // Enhanced advertising starts before the scan when the config asks for it;
            // stopBleDeviceDiscovery stops it.
            if (qnConfig.isEnhanceBleBroadcast()) {
                startEnhancedAdvertise(qnConfig);
            }
        }
        // The three-argument startScan is used only when GPS checks are off, and it passes true.
        if (isNotCheckGPS) {
            BleScanService.startScan(context, SCAN_ID, isNotCheckGPS);
        } else {
            BleScanService.startScan(context, SCAN_ID);
        }
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * A null listener stops the receiver's scan and unregisters it but keeps discoveryListener; a
     * missing receiver is enough for startBleDeviceDiscovery to refuse. A non-null listener
     * replaces any earlier receiver by unregistering it, without stopping its scan.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = listener;
        // The new receiver gets the handler and the context, and listens for the device-appear,
        // scan start, scan stop and scan fail actions.
        discoveryReceiver = new DiscoveryReceiver(listener, handler, context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, filter);
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }


    /**
     * Does not check sdkInitialized and does not change lastStatus, so the callback gets whatever
     * status the last call left. For a current device of type 120, 121, 123 or 124,
     * discoveryReceiver.stopScan is not called; the listener only gets onStopScan.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNConfig qnConfig = QNConfigManager.getInstance().getConfig();
        if (qnConfig != null && qnConfig.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }
        if (currentDevice != null && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
            if (discoveryListener != null) {
                discoveryListener.onStopScan();
            }
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
            }
            if (callback == null) {
                QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
            } else {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }
    }

    /**
     * Validates its inputs and works out the user, algorithm and scale category, then starts one
     * connection service chosen by device type. OK means the service was started; the connection's
     * progress arrives through the receivers.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            //默认用户的生日为30年前
            Calendar cale = Calendar.getInstance();
            cale.add(Calendar.YEAR, -30);
            user = new QNUser().build("123456789", 170, "male", cale.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + user);
        }
        if (scaleDataReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) return;
        // A null BleUser is reported as ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // From here the shared receivers point at this device and user, so the events they deliver
        // are tied to them.
        currentDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(currentDevice);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(currentDevice);
            scaleDataReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(currentUser);
        }
        QNConfig qnConfig = QNConfigManager.getInstance().getConfig();
        // UNIT_KG is used when no config is installed. The shared ScaleConfigManager config is
        // changed in place, so this unit also applies to later connections.
        int unit = qnConfig != null ? qnConfig.getUnit() : UNIT_KG;
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitTypeConverter.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        //数据对象
        BleScale bleScale = new BleScale();
        //算法
        int algorithmId = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        // -1 means the shape and goal have no matching algorithm. Results 0 and 10 are replaced by
        // the device's default algorithm; any other id is used as it is.
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + algorithmId);
        bleScale.setAlgorithm(algorithmId);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        //设置秤的类型
        if (device.getDeviceType() == 120) {
            if (device.isBroadcastVariant()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else {
            if (device.isBleBroadcastScale()) {
                bleScale.setScaleCategory(124);
            } else if (device.isSupportWifi()) {//wifi设备
                bleScale.setScaleCategory(130);
            } else if (device.isBleEightElectro()) {//八电极设备
                bleScale.setScaleCategory(127);
            } else {
                bleScale.setScaleCategory(100);
            }
        }
        // Type 120 and broadcast scales of any type go to ScaleBroadcastService. This test comes
        // before the type 140 test, so a type 140 device reporting isBleBroadcastScale takes this
        // branch.
        if (device.getDeviceType() == 120 || device.isBleBroadcastScale()) {
            boolean isNotCheckGPS = false;
            QNConfig config = QNConfigManager.getInstance().getConfig();
            if (config != null) {
                isNotCheckGPS = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(config);
                }
                // The change is made on the installed config object and stays after this call.
                config.setDuration(0);//连接的情况下扫描的时间不受时长限制;
            }
            ScaleBroadcastService.start(context, bleScale, bleUser, isNotCheckGPS);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            /* WiFi设备 */
            if (connectionReceiver != null) {
                QNWiFiConfig qnWiFiConfig = connectionReceiver.getWiFiConfig();
                if (qnWiFiConfig != null) {
                    QNWspConfig qnWspConfig = new QNWspConfig();
                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(qnWiFiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(qnWiFiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(qnWiFiConfig.getServeUrl());
                    wspWiFIInfo.setFotaUrl(qnWspConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(qnWspConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wspWiFIInfo);
                }
            }
            // The category chosen above is overwritten with 131 for type 140, and the algorithm is
            // remapped for the WSP protocol. Eight-electrode support then forces algorithm 7,
            // replacing that remap.
            bleScale.setScaleCategory(131);
            bleScale.setResistanceDisrupt(true);//不能进行阻抗的比较以及合法性检测
            bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithmId));//重新匹配算法
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            ScaleWspBleService.start(context, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isLefuScale()) {
            try {
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // Type 160 gets its own service, which disconnectByMac stops by the same type.
            HeightScaleBleService.start(context, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
        } else {
            //开启连接
            ScaleBleService.start(context, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK here means only that starting the service was requested.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Accepts only type 140 devices. Both setDataListener and setQNBleOTAListener must be called
     * first, and wspConfig.getDeleteUsers must not return null.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback callback) {
        // Checks run in the order callback, init, device, config, type, mode flags, the three
        // listeners, then the BLE environment; the first failure is reported.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (wspConfig == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Outside visitor mode, isChange and isRegist may not both be true. Visitor false with
        // both true is refused; visitor true with both true passes.
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        if (scaleDataReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (otaReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) return;
        QNUser user = wspConfig.getCurUser();
        BleUser bleUser;
        // With no user only network setup is done. The BleUser gets index and key -1, no sync, no
        // visitor mode and the current date as birthday, and a QNUser is rebuilt from it so the
        // code below has one to read.
        if (user == null) {
            //未设置用户信息的情况下
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            user = new QNUser();
            user.fromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user);
        }
        // Body-fat measuring and the indicator display are switched on only when the user's value
        // is exactly 1.
        bleUser.setMeasureBodyFat(user.getMeasureFat() == 1);
        bleUser.setShowIndicator(user.getIndicateDis() == 1);
        // Missing coordinates are only logged, and the connection continues without them; bad ones
        // are refused with ERROR_ILLEGAL_ARGUMENT.
        if (device.isSupportBow()) {
            //只有bow秤才对用户的经纬度做检测
            String longitude = wspConfig.getLongitude();
            String latitude = wspConfig.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                // CoordinateUtils decides which formats count as valid, and valid values are
                // reformatted before use.
                if (!CoordinateUtils.isValid(longitude) || !CoordinateUtils.isValid(latitude)) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                } else {
                    // The formatted values are written back into wspConfig, and bleScale reads them
                    // from there below.
                    wspConfig.setLongitude(CoordinateUtils.format(longitude));
                    wspConfig.setLatitude(CoordinateUtils.format(latitude));
                }
            }

        }
        // Receivers are updated before the remaining checks, and this includes the OTA receiver,
        // which connectDevice does not touch.
        currentDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(currentDevice);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(currentDevice);
            scaleDataReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(currentUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(currentDevice);
        }
        QNConfig qnConfig = QNConfigManager.getInstance().getConfig();
        // Same unit handling as connectDevice: kg when no config is installed, applied to the
        // shared scale config.
        int unit = qnConfig != null ? qnConfig.getUnit() : UNIT_KG;
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitTypeConverter.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        //数据对象
        BleScale bleScale = new BleScale();
        //算法
        int algorithmId = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithmId);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setResistanceDisrupt(true);//不能进行阻抗的比较以及合法性检测
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setLongitude(wspConfig.getLongitude());
        bleScale.setLatitude(wspConfig.getLatitude());
        bleScale.setReadSN(wspConfig.isReadSN());
        bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        // OTA data and version go to the scale only when the config carries an OTA config.
        QNBleOTAConfig bleOTAConfig = wspConfig.getOtaConfig();
        if (bleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(bleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(bleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        //设置秤的类型
        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithmId));//重新匹配算法
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + algorithmId + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Each index becomes a VisitUser in the shared WspUserDeleteConfig. An empty list leaves
        // that config unchanged, so a list from an earlier call is not cleared here.
        List<Integer> deleteUsers = wspConfig.getDeleteUsers();
        if (!deleteUsers.isEmpty()) {
            List<VisitUser> deleteUserList = new ArrayList<>();//删除用户缓存
            for (Integer userIndex : deleteUsers) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userIndex);
                deleteUserList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }
        // Modes have a fixed priority: visitor, then register, then existing user. Registering
        // sets index -1 and needs a secret from 1 to 9999. An existing user, when the BleUser is
        // not already in visitor mode, needs an index from 1 to 8, so 0 or 9 is refused with
        // ERROR_WSP_USER_INDEX.
        if (wspConfig.getCurUser() != null) {
            if (wspConfig.isVisitor()) {//访客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (wspConfig.isRegist()) {//注册新的用户
                bleUser.setUserIndex(-1);
                if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                    // These refusals pass status codes straight to the callback and leave
                    // lastStatus as it was, as do the WiFi checks below.
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                }
                if (wspConfig.isChange()) {//手动修改用户信息
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // No WiFi config means a plain connection without network setup. With one, the SSID,
        // server URL, OTA URL and encryption key must be non-empty, and the key must be exactly 16
        // characters, so a 15-character key is refused. The password is not checked.
        if (wspConfig.getWifiConfig() == null) {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        } else {
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            //wsp密钥长度判定
            if (wspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // Kept in the wifiInfo field as well as in bleScale.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(wspConfig.getEncryption());
            wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wifiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：wifiName=" + wspConfig.getWifiConfig().getSsid()
                    + ", serverUrl=" + wspConfig.getWifiConfig().getServeUrl()
                    + ", fotaUrl=" + wspConfig.getOtaUrl());
            bleScale.setWspWiFIInfo(wifiInfo);

        }
        // Only type 140 devices reach this point, so the WSP service is the one started.
        ScaleWspBleService.start(context, bleScale, bleUser);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开连接
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Needs an initialized SDK, then passes the device's mac to disconnectByMac. That method
        // reports the result, 200 ms later when something is stopped.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * Same for a mac string; a null or empty mac is refused before disconnectByMac runs.
     */
    public void disconnectDevice(@NonNull String macAddr, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(macAddr)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(macAddr, callback);
    }

    /**
     * Ignored without any result before init, because the receiver it configures is made by
     * initSdk. A null listener is ignored too, so the old listener cannot be removed here. The
     * receiver also gets currentDevice, which is null before any connect.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * Unsupported and unauthorised states go to the listener straight away and register no
     * receiver; the permission checked is android.permission.BLUETOOTH. A null listener
     * unregisters the system receiver, and a later listener registers a new one.
     */
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            listener.onBleSystemState(QNBLEState.Unsupported);
            return;
        } else if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            listener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (bleStateReceiver != null) {
                context.unregisterReceiver(bleStateReceiver);
                bleStateReceiver = null;
            }
        } else {
            if (bleStateReceiver == null) {
                bleStateReceiver = new BleStateReceiver();
                context.registerReceiver(bleStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
            }
            bleStateReceiver.setListener(listener);
        }
    }

    /**
     * Both receivers share the listener: one for measurement data, one for scale events. They are
     * built with currentDevice and currentUser, so a listener set after a connect keeps them; the
     * connect methods also update them.
     */
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
            if (scaleDataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleDataReceiver);
                scaleDataReceiver = null;
            }
            if (scaleEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
                scaleEventReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        // Both old receivers are unregistered, since this method always creates and clears them as
        // a pair.
        if (scaleDataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleDataReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
        }
        scaleDataReceiver = new ScaleDataReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerWspReceivers();
    }

    /**
     * Replacing a listener unregisters the old receiver first, so events are not delivered twice.
     * The new receiver also gets connection-state and error broadcasts.
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--listener==null");
            if (kitchenDataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenDataReceiver);
                kitchenDataReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenDataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenDataReceiver);
        }
        kitchenDataReceiver = new KitchenDataReceiver(listener);
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenDataReceiver, filter);
    }

    /**
     * Listens for OTA start, upgrading, completed, failed and progress actions and for BLE errors;
     * connectWspDevice refuses to run until this is set.
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaReceiver(listener);
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, filter);
    }


    /**
     * When nothing is installed, a new QNConfig is returned without being installed, so changes to
     * that object do not reach QNConfigManager through this method.
     */
    public QNConfig getConfig() {
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * The target is an int unit constant from QNUnit. UnitTypeConverter maps it to the scale unit
     * WeightFormatter expects, and the formatted text is returned.
     */
    public String convertWeightWithTargetUnit(double primaryWeight, int targetUnit) {
        return WeightFormatter.format(primaryWeight, UnitTypeConverter.toScaleUnit(targetUnit));
    }

    /**
     * Each shorter overload fills the missing values with athlete mode 0, SHAPE_NONE, GOAL_NONE,
     * clothes weight 0, index 0 and secret 0, and all of them end in the full overload with a null
     * indicate config.
     */
    public QNUser buildUser(@NonNull String userIndex, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback callback) {
        return buildUser(
                userIndex,
                height,
                gender,
                birthday,
                0,
                UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE,
                0d,
                0,
                0,
                callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteMode, @NonNull QNResultCallback callback) {
        return buildUser(
                userId,
                height,
                gender,
                birthday,
                athleteMode,
                UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE,
                0d,
                0,
                0,
                callback);
    }

    public QNUser buildUser(@NonNull String userIndex, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(
                userIndex,
                height,
                gender,
                birthday,
                0,
                userShape,
                userGoal,
                0d,
                0,
                0,
                callback);
    }

    public QNUser buildUser(@NonNull String userIndex, int height, @NonNull String gender, @NonNull Date birthday, int athleteMode, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(
                userIndex,
                height,
                gender,
                birthday,
                athleteMode,
                userShape,
                userGoal,
                0d,
                0,
                0,
                callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteMode, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(
                userId,
                height,
                gender,
                birthday,
                athleteMode,
                userShape,
                userGoal,
                clothesWeight,
                0,
                0,
                callback);
    }


    /**
     * 构建用户
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        性别 male-男；female-女
     * @param birthday      出生日期
     * @param athleteMode   模式：0-普通模式；1-运动员模式
     * @param userShape     体型
     * @param userGoal      锻炼目标
     * @param clothesWeight 衣物重量
     * @param index         wsp秤特有，用户对应秤的index
     * @param secret        wsp秤特有，用户的唯一标识
     * @param callback      callback实现
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteMode, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        // Adds a null QNIndicateConfig and delegates to the overload that does the checks.
        return buildUser(userId, height, gender, birthday, athleteMode, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * Returns null after reporting the first failing check, in this order: callback, init, shape,
     * goal, gender, id, birthday, age, athlete mode, algorithm match, clothes weight, index,
     * secret. Height is passed through unchecked.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteMode, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig config, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Gender must be exactly male or female in lower case; Male is refused.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A birthday for which DateUtils computes an age below 0 is refused with
        // ERROR_USER_BIRTHDAY.
        if (DateUtils.getAge(birthday) < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (athleteMode != 0 && athleteMode != 1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The same matcher the connect methods use, so a user built here passes their -1 check for
        // the same shape and goal.
        if (AlgorithmMatcher.match(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Zero is allowed for index and secret. The WSP ranges of 1 to 8 and 1 to 9999 are checked
        // only in connectWspDevice.
        if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNUser user = new QNUser().build(userId, height, gender, birthday, athleteMode, userShape, userGoal, clothesWeight, index, secret, config);
        QNLogUtils.log(TAG, "构建用户:" + user);
        // Success is reported with CheckStatus.OK directly, leaving lastStatus as it was.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return user;
    }

    /**
     * Builds from a raw scan: the system device, RSSI and advertisement bytes. A null from
     * buildFromScan is reported as ERROR_ILLEGAL_ARGUMENT. Success returns the device without
     * calling the callback.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanData, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || scanData == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleDevice device = new QNBleDevice().buildFromScan(bluetoothDevice, rssi, scanData);
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return device;
    }

    /**
     * Has no init check and no callback; it returns what buildFromModeId makes of the mode id and
     * data, the same call generateScaleData uses.
     */
    public QNBleDevice buildFlutterDevice(String modeId, String deviceData) {
        return new QNBleDevice().buildFromModeId(modeId, deviceData);
    }

    /**
     * Accepts only a scan from a recognised scale that passes ScanResultFilter and has type 120 or
     * 121. A recognised scale of another type gives ERROR_DEVICE_TYPE; anything else gives
     * ERROR_ILLEGAL_ARGUMENT.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanData, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanResult scanResult = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(scanData), rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultFilter.isMatch(scanResult)) {// 符合设备
            if (type == 121 || type == 120) {
                QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                broadcastDevice.buildData(context, scanResult);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return broadcastDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

    }

    /**
     * Types 123 and 101 both yield a kitchen device, and buildData's second argument is true only
     * for 101. Other recognised types give ERROR_DEVICE_TYPE; unrecognised scans give
     * ERROR_ILLEGAL_ARGUMENT.
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanData, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanResult scanResult = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(scanData), rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultFilter.isMatch(scanResult)) {// 符合设备
            if (type == 123) {
                QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                kitchenDevice.buildData(scanResult, false);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return kitchenDevice;
            } else if (type == 101) {
                QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                kitchenDevice.buildData(scanResult, true);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return kitchenDevice;
            }
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
        return null;
    }

    /**
     * WiFi双模设备注册
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice bleDevice, @NonNull QNResultCallback callback) {
        // Type 140 is refused first; only type 100 devices with WiFi are sent for registration. A
        // mac already in registeredMacs succeeds at once with no request. The list itself goes to
        // WifiRegisterTask together with appId, mac and mode id.
        if (bleDevice.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (bleDevice.getDeviceType() == 100 && bleDevice.isSupportWifi()) {
            if (registeredMacs.contains(bleDevice.getMac())) {//如果之前已经上传成功过
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                WifiRegisterTask wifiRegisterTask = new WifiRegisterTask(this, callback, registeredMacs);
                wifiRegisterTask.execute(this.appId, bleDevice.getMac(), bleDevice.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 连接设备并且进行wifi配置
     *
     * @param user 用户信息
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wiFiConfig,
                                     QNResultCallback callback) {
        // For type 140 the server settings must be valid. Every device must support WiFi and have
        // a valid SSID and password. The config is left on connectionReceiver, where
        // connectDevice's type 140 branch reads it, so initSdk must have run to create that
        // receiver.
        if (device.getDeviceType() == 140 && !wiFiConfig.checkServerVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wiFiConfig.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (!wiFiConfig.checkPWDVail() || !wiFiConfig.checkSSIDVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            return;
        }
        connectionReceiver.setWiFiConfig(wiFiConfig);
        connectDevice(device, user, callback);
    }


    /**
     * Replaces the external log listener in QNExternalLogManager with one whose maxFileSave
     * returns 1. A null logListener is accepted, and the logs are then dropped.
     */
    public void setLogListener(final QNLogListener logListener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (logListener != null) {
                    logListener.onLog(log);
                }
            }
        });
    }

    /**
     * Prepares the same user, algorithm and unit as connectDevice but starts no service and does
     * not touch connectionReceiver. The category is 130 for WiFi devices, else 100. The returned
     * handler gets the scale, user, device, delegate and context.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice bleDevice, QNUser qnUser,
                                                     QNBleProtocolDelegate protocolDelegate,
                                                     @NonNull QNResultCallback callback) {
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (protocolDelegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleDataReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        BleUser user = qnUser.toBleUser(qnUser);
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        currentDevice = bleDevice;
        currentUser = qnUser;

        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(currentDevice);
            scaleDataReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(currentUser);
        }
        QNConfig qnConfig = QNConfigManager.getInstance().getConfig();
        int unit = qnConfig != null ? qnConfig.getUnit() : UNIT_KG;
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitTypeConverter.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        //数据对象
        BleScale bleScale = new BleScale();
        //算法
        int algorithmId = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = bleDevice.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithmId);
        bleScale.setMac(bleDevice.getMac());
        //设置秤的类型
        if (bleDevice.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }

        bleScale.setModelId(bleDevice.getModeId());

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, user, bleDevice, protocolDelegate, context);
    }

    /**
     * Reports OK once the SDK is initialized; otherwise it passes on lastStatus unchanged.
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 体质推算
     *
     * @param user     用户
     * @param areaType 区码
     * @param weight   体重
     * @param time     测量时间
     * @return 秤数据
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date time) {
        //数据校验
        if (!AppConstants.isSupportPhysiqueCalculation()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }
        // Returns null unless AppConstants allows this calculation. The area picks the device id
        // given to initWithAthlete: DEVICE_ASIA for the Asia area, else 1. Height, age, gender and
        // athlete type come from the user.
        BleUser bleUser = user.toBleUser(user);
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(time);
        int bfaDeviceId = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            bfaDeviceId = BleScaleData.DEVICE_ASIA;
        }
        bleScaleData.initWithAthlete(bfaDeviceId, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }


    /**
     * Accepts the values only if they match those sealed in hmac: the decrypted JSON's weight,
     * measure time, model id, heart rate and both resistances must equal the arguments. Any
     * mismatch, a missing key or bad JSON returns null.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int firstResistance, int secondResistance, int heartRate, String hmac, Date measureTime) {
        QNScaleStoreData storeData = new QNScaleStoreData();

        String dataJson = EncryptUtils.decrypt(hmac);
        QNLogUtils.error("dataJson=", dataJson);
        if (dataJson == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            String hModelId = jsonObject.getString("model_id");//设备id

            double hWeight = jsonObject.getDouble("weight");//体重
            Object hMeasureTime = jsonObject.get("measure_time");//测量时间
            int hFirstResistance = jsonObject.getInt("resistance_50");//50阻抗
            int hSecondResistance = jsonObject.getInt("resistance_500");//500阻抗
            int hHeartRate = jsonObject.getInt("heart_rate");//心率
            // The weight must be the same double value, with no tolerance.
            if (hWeight != weight) {//判定体重是否一致
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // A string time is compared with measureTime formatted as yyyy-MM-dd HH:mm:ss in the
            // default time zone. Otherwise it is compared with whole seconds since the epoch; for
            // example, 5,500 ms gives 5.
            if (hMeasureTime instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//要转换的时间格式
                String formattedTime = sdf.format(measureTime);
                if (!String.valueOf(hMeasureTime).equalsIgnoreCase(formattedTime)) {//判定测量时间是否一致
                    QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + formattedTime + ",hMeaureTime=" + hMeasureTime);
                    return null;
                }
            } else {
                long timeStamp = measureTime.getTime() / 1000;
                if (!String.valueOf(hMeasureTime).equalsIgnoreCase(String.valueOf(timeStamp))) {//判定测量时间是否一致
                    QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + timeStamp + ",hMeaureTime=" + hMeasureTime);
                    return null;
                }
            }
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modeId)) {
                //判定modeId是否一致
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modeId);
                return null;
            }
            if (hHeartRate != heartRate) {//判定心率是否一致
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            //判定阻抗是否一致
            if (Math.abs(firstResistance - hFirstResistance) > 0.5 || Math.abs(secondResistance - hSecondResistance) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + firstResistance + ",hResistance_50=" + hFirstResistance);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + secondResistance + ",hResistance_500=" + hSecondResistance);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // The device is rebuilt from the mode id and the raw hmac.
        QNBleDevice bleDevice = new QNBleDevice().buildFromModeId(modeId, hmac);
        storeData.setUser(user);
        storeData.setWeight(weight);
        storeData.setMeasureTime(measureTime);

        // The two readings are recombined. For 500 and 400, resistance50 = 400*3 - 500*1.5 = 450
        // and resistance500 = 500*1.5 - 400 = 350. Halves round up: 333*3 - 501*1.5 = 247.5
        // becomes 248.
        int resistance50 = new BigDecimal(String.valueOf(secondResistance * 3 - (firstResistance * 1.5))).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        storeData.setResistance50(resistance50);

        int resistance500 = new BigDecimal(String.valueOf((firstResistance * 1.5) - secondResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        storeData.setResistance500(resistance500);

        storeData.setHeartRate(heartRate);

        storeData.setDevice(bleDevice);
        return storeData.generateScaleData();
    }

    /**
     * Returns QNBLEState ordinals rather than the enum, so callers compare with ordinal() values.
     * It only reads the adapter state; turning-on and turning-off states fall through to Unknown.
     */
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {//不支持蓝牙
            return QNBLEState.Unsupported.ordinal();
        } else if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        //只读取状态，不切换蓝牙开关
        if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        }
        if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }
        return QNBLEState.Unknown.ordinal();

    }

    /**
     * Needs setKitchenDataListener first. It sets currentKitchenDevice, which disconnectByMac
     * checks first, and leaves currentDevice unchanged. The connection uses category 101 through
     * ScaleFoodietManager.
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (kitchenDataReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) return;
        currentKitchenDevice = kitchenDevice;
        kitchenDataReceiver.setDevice(currentKitchenDevice);
        BleScale bleScale = new BleScale();
        bleScale.setMac(kitchenDevice.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Hands the config to KitchenConfigManager as given, with no null or init check.
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * Reports OK as soon as the reset call returns, without waiting for any reply from the device,
     * and has no init check.
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        ScaleWspBleService.reset(context);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }

}
