/*
 * Wraps a native peer-to-peer download kernel behind one process-wide instance. The host app first
 * calls setAndroidContext, which supplies the context and the update.cfg path. Then yunP2PInit
 * loads a shared library, starts the native side and replays every parameter cached in
 * parameterMap. The inner SoManager picks which library file to load and keeps its app-download
 * settings in an encrypted JSON file; settings made before it exists wait in pending fields. Task
 * and parameter methods return fallback values until native init succeeds, and the static methods
 * near the end let native code call back into the same instance.
 */
package com.telravo.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;


public class P2P {

    /**
     * Labels returned by testNetwork and cached under Key.NETWORK_TYPE; NETWORK_NULL covers both
     * no active network and any type other than Wi-Fi or mobile.
     */
    public static final String NETWORK_WIFI = "WIFI";
    public static final String NETWORK_NULL = "NULL";
    public static final String NETWORK_MOBILE = "MOBILE";
    /**
     * Passed to getUpdateUrl, which ignores its argument and returns the kernel's URL instead.
     */
    private static final String ONLINE_UPDATE_URL = "http://update.example/autoupdate";
    /**
     * Upload target handed to Uploader.upload by uploadDmp.
     */
    private static final String ONLINE_UPLOAD_DMP_URL = "http://diskapi.example";

    /**
     * Compared through Updater.versionCompareDigits with a self-updated library's soname version;
     * only a result of exactly zero lets that library load. Also returned by getJarVersion.
     */
    public static final String JAR_VERSION = "2.2.61.0";
    private static final String CLIENT_TYPE = "17";
    /**
     * Plain JSON file in the files directory whose version key holds the kernel version; rewritten
     * after each successful native init and read by uploadDmp.
     */
    private static final String VERSION_FILE_NAME = "clientInfo.txt";
    /**
     * Encrypted JSON config read and written by SoManager; any debug kernel is looked for in the
     * same folder.
     */
    private static final String UPDATE_CONFIG_FILE_NAME = "update.cfg";
    /**
     * Base kernel name: a versioned soname adds a dot and a version after it, and stripping .so
     * and the first lib turns it into jni-kernel for System.loadLibrary.
     */
    private static final String SO_FILE_NAME = "libjni-kernel.so";
    /**
     * deleteObsoleteSo only considers files whose names start with this prefix.
     */
    private static final String APP_SO_PREFIX = "p2psdk_";

    private Context context = null;
    /**
     * Receives messages pushed from native code through staticCallbackMsg.
     */
    private CallbackParser callbackParser = new CallbackParser();
    /**
     * Static, so both flags outlive a single init. libraryLoaded stops a second library load;
     * yunp2pInited gates every native call and is cleared only by yunP2PUninit.
     */
    private static boolean libraryLoaded = false;
    private static boolean yunp2pInited = false;
    /**
     * Every parameter set from Java, kept even before init so yunP2PInit can replay it to the
     * kernel. The getter methods read it back, with fixed defaults for absent keys.
     */
    private static Map<Key, String> parameterMap = new HashMap<Key, String>();
    /**
     * Connectivity receiver; set by registerMonitor and cleared by unregisterMonitor.
     */
    private static BroadcastReceiver adapterListener = null;

    /**
     * Built by setAndroidContext and null until then; SoManager is constructed with this path.
     */
    private String appUpdateSoConfigPath = null;
    /**
     * Created lazily by loadKernel. Until then, setUseAppDownloadedSo and setAppDownloadedSoPath
     * store their arguments in the pending fields below.
     */
    private SoManager soManager = null;
    /**
     * Target of the native file callbacks; while null they return their failure defaults.
     */
    private FileCallback fileCallbackImpl = null;

    //用于存储在soManager没有实例化时，调用setUseAppDownloadedSo方法设置的值
    private boolean appUpdateSoPendingEnableSet = false;
    private boolean appUpdateSoPendingEnableValue = false;
    //用于存储在soManager没有实例化时，调用setAppDownloadedSoPath方法设置的值
    private boolean appUpdateSoPendingPathSet = false;
    private String appUpdateSoPendingPathValue = null;
    /**
     * MD5 that goes with appUpdateSoPendingPathValue; both are applied together.
     */
    private String appUpdateSoPendingMd5Value = null;

    private P2P() {
    }

    /**
     * Created eagerly at class load, so getInstance never returns null and every static entry
     * point shares this object.
     */
    private static P2P ourInstance = new P2P();

    public static P2P getInstance() {
        return ourInstance;
    }

    /**
     * Native messages reach this implementation through callbackMsg and the parser.
     */
    public void setP2SPCallbackImpl(CallbackInterface impl) {
        callbackParser.setCallbackImpl(impl);
    }

    public void setFileCallbackImpl(FileCallback fileCallbackImpl) {
        this.fileCallbackImpl = fileCallbackImpl;
    }

    /**
     * With SoManager present, the flag is written to update.cfg at once. Otherwise only the last
     * value is kept, so repeated early calls overwrite each other, and it is applied when
     * loadKernel first builds SoManager.
     */
    public synchronized void setUseAppDownloadedSo(boolean set) {
        Logger.log("setUseAppDownloadedSo|set=" + set);
        if (soManager != null) {
            soManager.setUseAppDownloadedSoConfig(set);
        } else {
            appUpdateSoPendingEnableSet = true;
            appUpdateSoPendingEnableValue = set;
        }
    }

    /**
     * As with setUseAppDownloadedSo, an early call only stores the path and MD5. When applied,
     * SoManager also deletes unused prefixed libraries in that path's folder.
     */
    public synchronized void setAppDownloadedSoPath(String soPath, String md5) {
        Logger.log("setAppDownloadedSoPath|path=" + soPath + ";md5=" + md5);
        if (soManager != null) {
            soManager.setAppDownloadedSoPath(soPath, md5);
        } else {
            appUpdateSoPendingPathSet = true;
            appUpdateSoPendingPathValue = soPath;
            appUpdateSoPendingMd5Value = md5;
        }
    }

    // soname形如 libjni-kernel.so.<版本号>，取出其中的版本号
    private String getSoVersion(String soPath) {
        try {
            String soName = new ReadElf().readSoName(soPath);
            int length = SO_FILE_NAME.length();
            if (soName.equals(SO_FILE_NAME)) {
                Logger.log(soPath + " soname has no version");
                return "0.0.0.0";
            }
            // Skips the base name plus the dot. Example: the soname libjni-kernel.so.2.2.61.0 has
            // length 16 before the dot, so substring(17) gives 2.2.61.0. A soname ending right
            // after the dot gives an empty string, which falls through to 0.0.0.0.
            String version = soName.substring(length + 1);
            Logger.log("soversion = " + version);
            if (version.length() != 0) {
                return version;
            }
            Logger.log(soPath + " soname has no version");
            return "0.0.0.0";
        } catch (Exception e) {
            Logger.log(e);
            Logger.log(String.format("%s readelf failed", soPath));
            return "0.0.0.0";
        }
    }


    /**
     * Chooses which kernel file to load and persists the app-download settings in update.cfg under
     * the so-update object. Its first three fields mirror that object. loadedKernelPath records
     * the explicit file loaded, or null for the installed library, so that deleteObsoleteSo never
     * removes it.
     */
    private class SoManager {

        private final String appDownloadedSoConfigPath;
        private boolean useAppDownloadedSo = false;
        private String latestAppDownloadedSoPath = null;
        private String latestAppDownloadedSoMd5 = null;
        private String loadedKernelPath = null;

        /**
         * Loads the config at once, so the fields reflect the file, or the defaults written to it,
         * before any setter runs.
         */
        SoManager(String appDownloadedSoConfigPath) {
            this.appDownloadedSoConfigPath = appDownloadedSoConfigPath;
            loadConfig();
        }

        /**
         * A missing file makes readJsonObjectFromFile create it empty and return null, so an empty
         * object is used. If any of the three so-update values is absent or of the wrong type, the
         * catch resets all three to false and null, and the defaults are written back.
         */
        private  void loadConfig() {

            JSONObject jsonObject = readJsonObjectFromFile(appDownloadedSoConfigPath, true);

            JSONObject soUpdateJsonObject = null;
            boolean succLoad = false;
            if (null == jsonObject) {
                jsonObject = new JSONObject();
            }


            try {
                // jsonObject is reused for the default write, so other top-level keys already in
                // the file are kept.
                if (jsonObject.has("so-update")) {
                    soUpdateJsonObject = jsonObject.getJSONObject("so-update");
                    useAppDownloadedSo = soUpdateJsonObject.getBoolean("use-app-downloaded-so");
                    latestAppDownloadedSoPath = soUpdateJsonObject.getString("app-downloaded-so-path");
                    latestAppDownloadedSoMd5 = soUpdateJsonObject.getString("app-downloaded-so-md5");
                    succLoad = true;
                    Logger.log(String.format("load %s succeed", appDownloadedSoConfigPath));
                }
            } catch (Exception e) {
                useAppDownloadedSo = false;
                latestAppDownloadedSoPath = null;
                latestAppDownloadedSoMd5 = null;
            }

            //如果从配置文件中加载失败，以当前的值创建默认配置并写回文件
            if (!succLoad) {
                try {
                    soUpdateJsonObject = new JSONObject();
                    soUpdateJsonObject.put("use-app-downloaded-so", useAppDownloadedSo);
                    // String.valueOf stores a null path or MD5 as the text null, which a later
                    // load reads back as a path string rather than null.
                    soUpdateJsonObject.put("app-downloaded-so-path", String.valueOf(latestAppDownloadedSoPath));
                    soUpdateJsonObject.put("app-downloaded-so-md5", String.valueOf(latestAppDownloadedSoMd5));
                    jsonObject.put("so-update", soUpdateJsonObject);
                    writeJsonObjectToFile(appDownloadedSoConfigPath, jsonObject, true);
                    Logger.log(String.format("default %s succeed", appDownloadedSoConfigPath));
                } catch (Exception e) {
                    Logger.log(String.format("default %s failed", appDownloadedSoConfigPath));
                }
            }
        }

        /**
         * Tries candidates in a fixed order. A -debug copy beside update.cfg wins outright. If
         * app-download use is on, the downloaded file loads only when it exists, its version
         * comparison against the installed library is non-negative, and its MD5 matches. Otherwise
         * the self-updated copy needs a JAR_VERSION match and the same comparison. Every other
         * case loads the installed library. Link errors propagate to yunP2PInit, which catches
         * them.
         */
        protected boolean loadKernel() {
            Logger.log(String.format("load kernel:useAppDownloadedSo=%b", useAppDownloadedSo));
            File configFile = new File(appDownloadedSoConfigPath);
            // For a config in the files directory, this gives files/libjni-kernel-debug.so.
            String debugSoPath = configFile.getParent() + "/" + SO_FILE_NAME.replace(".so", "-debug.so");
            File debugSoFile = new File(debugSoPath);
            if (debugSoFile.exists()) {
                Logger.log(String.format("load app debug p2psdk path=%s", debugSoPath));
                System.load(debugSoPath);
                loadedKernelPath = debugSoPath;
                return true;
            } else if (useAppDownloadedSo) {
                boolean forceReload = false;
                File latestAppDownloadedSo = new File(latestAppDownloadedSoPath);
                if (latestAppDownloadedSo.exists()) {
                    // 先判断app下载的so是否存在，如果存在，先验证是否比内置的so高
                    String appDownloadedVersion = getSoVersion(latestAppDownloadedSoPath);
                    Logger.log(String.format("app downloaded so version %s, skip jar checking", appDownloadedVersion));
                    // Installed copy is read from the lib folder under the app's data directory,
                    // only to compare versions.
                    String dataDir = String.format("%s/lib", context.getApplicationInfo().dataDir);
                    String installedLibraryPath = String.format("%s/%s", dataDir, SO_FILE_NAME);

                    // The MD5 is checked only when Updater.versionCompare returns zero or more. A
                    // negative result leaves forceReload false, so the installed library loads.
                    if (Updater.versionCompare(appDownloadedVersion, getSoVersion(installedLibraryPath)) >= 0) {
                        Logger.log("app download so version > installed");
                        String appDownloadedMd5 = Md5Util.calculateFileMd5(latestAppDownloadedSoPath);
                        // Both sides are upper-cased, so hex digits in either case match.
                        if (appDownloadedMd5.toUpperCase().equals(latestAppDownloadedSoMd5.toUpperCase())) {
                            forceReload = true;
                        } else {
                            StringBuilder logBuilder = new StringBuilder();
                            logBuilder.append("app downloaded");
                            logBuilder.append(latestAppDownloadedSoPath);
                            logBuilder.append(" md5=");
                            logBuilder.append(appDownloadedMd5.toUpperCase());
                            logBuilder.append(" expected=");
                            logBuilder.append(latestAppDownloadedSoMd5.toUpperCase());
                            Logger.log(logBuilder.toString());
                        }
                    }
                } else {
                    Logger.log(String.format("app downloaded %s not exit", latestAppDownloadedSoPath));
                }

                if (forceReload) {
                    Logger.log("load app downloaded library");
                    System.load(latestAppDownloadedSoPath);
                    loadedKernelPath = latestAppDownloadedSoPath;
                    return true;
                } else {
                    Logger.log("load installed library");
                    // Loads by library name jni-kernel, letting the platform resolve the installed
                    // file.
                    System.loadLibrary(SO_FILE_NAME.replace(".so", "").replaceFirst("lib", ""));
                    // null tells deleteObsoleteSo that no file from the update folder is in use.
                    loadedKernelPath = null;
                    return true;
                }
            } else {
                String latestVersion = "0.0.0.0";
                // Same directory that update() passes to Updater.update, since getLibDir returns
                // getAppDataDir.
                String appUpdatedLibraryFilePath = String.format("%s/%s", getAppDataDir(), SO_FILE_NAME);
                boolean matchesJarVersion = false;
                boolean appUpdatedLibraryFileExists = (new File(appUpdatedLibraryFilePath)).exists();
                if (appUpdatedLibraryFileExists) {
                    latestVersion = getSoVersion(appUpdatedLibraryFilePath);
                    matchesJarVersion = Updater.versionCompareDigits(latestVersion, JAR_VERSION, 3) == 0;
                    Logger.log(String.format("%s match jar: + %b", appUpdatedLibraryFilePath, matchesJarVersion));
                } else {
                    Logger.log(String.format("%s not exits", new File(appUpdatedLibraryFilePath)));
                }

                boolean forceReload = false;
                if (matchesJarVersion) {
                    String dataDir = String.format("%s/lib", context.getApplicationInfo().dataDir);
                    String installedLibraryPath = String.format("%s/%s", dataDir, SO_FILE_NAME);

                    // Same non-negative rule as the app-download branch, applied only after the
                    // JAR_VERSION match.
                    if (Updater.versionCompare(latestVersion, getSoVersion(installedLibraryPath)) >= 0) {
                        forceReload = true;
                    }
                } else {
                    Logger.log(String.format("so version %s not match jar version %s", latestVersion, JAR_VERSION));
                }

                if (forceReload) {
                    Logger.log("load update library");
                    System.load(appUpdatedLibraryFilePath);
                    loadedKernelPath = appUpdatedLibraryFilePath;
                } else {
                    Logger.log("load installed library");
                    System.loadLibrary(SO_FILE_NAME.replace(".so", "").replaceFirst("lib", ""));
                    loadedKernelPath = null;
                }
                // Only this branch logs the loaded kernel version; the earlier branches return
                // before reaching it.
                Logger.log("load kernel version:" + nativeGetVersion());
                return true;
            }
        }

        /**
         * Runs the online update only while useAppDownloadedSo is false; yunP2PInit calls this
         * only on Wi-Fi after native init succeeds.
         */
        public void updateKernel() {
            if (!useAppDownloadedSo) {
                P2P.getInstance().update();
            }
        }

        /**
         * 设置app单独下载的so的信息，并删除更新目录中不再使用的so
         */
        public void setAppDownloadedSoPath(String soPath, String md5){
            Logger.log("SoManager:setAppDownloadedSoPath|path=" + soPath + ";md5=" + md5);
            JSONObject jsonObject = readJsonObjectFromFile(appDownloadedSoConfigPath, true);
            JSONObject soUpdateJsonObject = null;
            if (null == jsonObject) {
                jsonObject = new JSONObject();
            }


            try {
                // When so-update is absent or not an object, the catch starts an empty one, and
                // the file then holds only path and MD5 under it.
                soUpdateJsonObject = jsonObject.getJSONObject("so-update");
                jsonObject.remove("so-udpate");
                soUpdateJsonObject.remove("app-downloaded-so-path");
                soUpdateJsonObject.remove("app-downloaded-so-md5");
            } catch (Exception e) {
                soUpdateJsonObject = new JSONObject();
            }


            // The fields change before the write, so a failed write still affects this process's
            // next loadKernel.
            latestAppDownloadedSoPath = soPath;
            latestAppDownloadedSoMd5 = md5;
            try {
                soUpdateJsonObject.put("app-downloaded-so-path", soPath);
                soUpdateJsonObject.put("app-downloaded-so-md5", md5);
                jsonObject.put("so-update", soUpdateJsonObject);
                writeJsonObjectToFile(appDownloadedSoConfigPath, jsonObject, true);
            } catch (Exception e) {
                Logger.log(String.format("put %s into update.cfg failed", soPath));
            }
            // A null path skips cleanup, because deleteObsoleteSo needs the file's parent folder.
            if (soPath != null) {
                deleteObsoleteSo(soPath);
            }
        }

        /**
         * Deletes every prefixed file in the new library's folder except the loaded one and the
         * new one, matching by name only. Example: with p2psdk_a loaded and p2psdk_b set as
         * latest, a file p2psdk_c is deleted and the other two stay.
         */
        private void deleteObsoleteSo(String soPath) {
            File latestSoFile = new File(soPath);
            File soFolder = latestSoFile.getParentFile();
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(APP_SO_PREFIX);
                }
            };
            File[] soFileArr = soFolder.listFiles(filter);
            File loadedSoFile = null;
            if (loadedKernelPath != null) {
                loadedSoFile = new File(loadedKernelPath);
            }
            for (File soFile : soFileArr) {
                Logger.log(String.format("so in update folder:%s", soFile.getAbsolutePath()));
                // compareTo returning 0 means the two names are equal strings.
                if (loadedSoFile != null && soFile.getName().compareTo(loadedSoFile.getName()) == 0) {
                    Logger.log(String.format("so in using:%s", soFile.getAbsolutePath()));
                } else if (soFile.getName().compareTo(latestSoFile.getName()) == 0) {
                    Logger.log(String.format("so in latest:%s", soFile.getAbsolutePath()));
                } else {
                    Logger.log(String.format("delete %s, %b", soFile.getAbsolutePath(), soFile.delete()));
                }
            }
        }

        /**
         * Replaces only the use flag inside so-update, keeping the stored path and MD5. The change
         * affects only a later loadKernel; once libraryLoaded is true, no reload happens in this
         * process.
         */
        public void setUseAppDownloadedSoConfig(boolean set) {
            Logger.log("SoManager:setUseAppDownloadedSoConfig|set=" + set);
            JSONObject jsonObject = readJsonObjectFromFile(appDownloadedSoConfigPath, true);
            JSONObject soUpdateJsonObject = null;
            if (null == jsonObject) {
                jsonObject = new JSONObject();
            }

            try {
                soUpdateJsonObject = jsonObject.getJSONObject("so-update");
                jsonObject.remove("so-udpate");
                soUpdateJsonObject.remove("use-app-downloaded-so");
            } catch (Exception e) {
                soUpdateJsonObject = new JSONObject();
            }

            useAppDownloadedSo = set;
            try {
                soUpdateJsonObject.put("use-app-downloaded-so", set);
                jsonObject.put("so-update", soUpdateJsonObject);
                writeJsonObjectToFile(appDownloadedSoConfigPath, jsonObject, true);
            } catch (Exception e) {
                Logger.log(String.format("set %s into update.cfg failed", set));
            }
        }
    }


    /**
     * Builds SoManager on first use and replays the pending flag, then the pending path. It needs
     * appUpdateSoConfigPath, so setAndroidContext must run first. The pending fields are never
     * read again because soManager stays set.
     */
    private boolean loadKernel() {
        if (soManager == null){
            soManager = new SoManager(appUpdateSoConfigPath);
            if (appUpdateSoPendingEnableSet == true) {
                soManager.setUseAppDownloadedSoConfig(appUpdateSoPendingEnableValue);
            }
            if (appUpdateSoPendingPathSet == true) {
                soManager.setAppDownloadedSoPath(appUpdateSoPendingPathValue, appUpdateSoPendingMd5Value);
            }
        }
        return soManager.loadKernel();
    }

    /**
     * Derives everything from the context: opens the log in the files directory and caches the
     * network type without calling native code. It also registers the connectivity receiver and
     * fixes the update.cfg path.
     */
    public synchronized void setAndroidContext(Context context) {
        this.context = context;
        Logger.open(getAppDataDir());
        String network = testNetwork();
        parameterMap.put(Key.NETWORK_TYPE, network);
        registerMonitor(context);

        appUpdateSoConfigPath = String.format("%s/%s", getAppDataDir(), UPDATE_CONFIG_FILE_NAME);
    }

    /**
     * Compares with the cached type, so repeated broadcasts for the same network don't reach
     * setParameter. A change is cached and also sent to the kernel if it is initialised.
     */
    private void onAdapterChanged(Context context, Intent intent) {
        String nowNetwork = testNetwork();
        String lastNetwork = parameterMap.get(Key.NETWORK_TYPE);
        if (nowNetwork.equals(lastNetwork)) {
            return;
        }

        Logger.log(String.format("AdapterChangedDetected:%s", nowNetwork));
        setParameter(Key.NETWORK_TYPE, nowNetwork);
    }

    private void registerMonitor(Context context) {
        adapterListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onAdapterChanged(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(adapterListener, intentFilter);
    }

    /**
     * Clears context, so setAndroidContext must be called again before methods that read it, such
     * as testNetwork, are used.
     */
    private void unregisterMonitor() {
        context.unregisterReceiver(adapterListener);
        context = null;
        adapterListener = null;
    }

    /**
     * Only the active network's type counts. Wi-Fi gives WIFI, mobile gives MOBILE, and no network
     * or any other type gives NULL.
     */
    public String testNetwork() {
        String status = NETWORK_NULL;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    status = NETWORK_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    status = NETWORK_MOBILE;
                    break;
            }
        }
        return status;
    }

    /**
     * Safe to call repeatedly: the library loads at most once, and a failed load is retried on the
     * next call. Native init runs until it first returns 0. On success the kernel gets every
     * cached parameter, an online update starts on Wi-Fi, and the version file is rewritten.
     * Returns false if loading failed, else whether native init has succeeded.
     */
    public synchronized boolean yunP2PInit() {
        try {
            if (!libraryLoaded) {
                libraryLoaded = loadKernel();
            }
        } catch (Exception | LinkageError e) {
            libraryLoaded = false;
        }

        if (!libraryLoaded) {
            Logger.log(String.format("library loaded failed, return fail"));
            return false;
        }

        if (!yunp2pInited) {
            int ret = nativeYunP2PInit();
            if (ret == 0) {
                yunp2pInited = true;

                // Parameters reach the kernel in HashMap order, which is unspecified.
                for (Key paramKey : parameterMap.keySet()) {
                    Logger.log(String.format("native set parameter:%s:%s", paramKey.value, parameterMap.get(paramKey)));
                    nativeSetParameter(paramKey.value, parameterMap.get(paramKey));
                }

                String network = testNetwork();
                if (network.equals(NETWORK_WIFI)) {
                    // soManager is set here, since libraryLoaded can only become true after
                    // loadKernel built it.
                    soManager.updateKernel();
                }

                writeVersionFile(nativeGetVersion());
                Logger.log(String.format("p2psdk version:%s", nativeGetVersion()));
            } else {
                Logger.log(String.format("jar init p2p failed"));
            }
        }

        return yunp2pInited;
    }

    public native int nativeYunP2PInit();

    /**
     * Uses native calls for the version and URL, so it should run only after init; before init
     * getVersion reports 0.0.0.0. The files directory is passed as both data and lib directory,
     * and the result is always 0.
     */
    public int update() {
        Updater.update(getVersion(), getUpdateUrl(ONLINE_UPDATE_URL), getAppDataDir(), getLibDir());
        return 0;
    }

    /**
     * Fixed defaults apply only when the key was never set; a key stored with a null value returns
     * null because containsKey is true. The same holds for the getters below.
     */
    public String getDeviceID() {
        if (parameterMap.containsKey(Key.DEVICE_ID)) {
            return parameterMap.get(Key.DEVICE_ID);
        } else {
            return "NULL_DEVICE_ID";
        }
    }

    public String getUserId() {
        if (parameterMap.containsKey(Key.USER_ID)) {
            return parameterMap.get(Key.USER_ID);
        } else {
            return "0";
        }
    }

    public String getUserAgent() {
        if (parameterMap.containsKey(Key.USER_AGENT)) {
            return parameterMap.get(Key.USER_AGENT);
        } else {
            return "NULL_USER_AGENT";
        }
    }

    public String getAppInfo() {
        if (parameterMap.containsKey(Key.APP_INFO)) {
            return parameterMap.get(Key.APP_INFO);
        } else {
            return "NULL_APP_INFO";
        }
    }

    /**
     * Falls back to a fixed external-storage folder when APP_DOWNLOAD_PATH is unset.
     */
    public String getAppDownloadPath() {
        if (parameterMap.containsKey(Key.APP_DOWNLOAD_PATH)) {
            return parameterMap.get(Key.APP_DOWNLOAD_PATH);
        } else {
            return "/storage/emulated/0/telravo/";
        }
    }

    /**
     * 返回会员类型，未设置时返回normal
     */
    public String getMembershipType() {
        if (parameterMap.containsKey(Key.MEMBERSHIP_TYPE)) {
            return parameterMap.get(Key.MEMBERSHIP_TYPE);
        } else {
            return "normal";
        }
    }
    /**
     * Fixed file name, exposed to native code through staticGetMinosAgentLib.
     */
    public String getMinosAgentLib(){
        return  "libjni_minosagent1_0_2_0.so";
    }
    /**
     * The log path is sent only when debug logging is on and DEBUG_LOG_PATH was set, otherwise
     * null. The version file is read twice, once for the log and once for the upload. The files
     * directory gets a trailing slash, and the result is always 0.
     */
    public int uploadDmp() {
        String logFilePath = null;
        if (Logger.getInstance().getLogMode()) {
            if (parameterMap.containsKey(Key.DEBUG_LOG_PATH)) {
                logFilePath = parameterMap.get(Key.DEBUG_LOG_PATH);
            }
        }
        Logger.log(String.format("read clientInfo.txt:%s", readVersionFile()));
        Uploader.upload(ONLINE_UPLOAD_DMP_URL, getDeviceID(), getAppDataDir() + "/", logFilePath, readVersionFile());
        return 0;
    }

    /**
     * 设置mazu接口的回调函数, 和是否开启特殊功能
     *
     * @param open              :是否打开回执, true打开用mazu打印日志, false关闭回执
     * @param className         :mazu使用的类
     * @param logIdMethodName   :mazu使用的logId方法
     * @param logMethodName     :mazu使用的log方法
     */
    public synchronized void setLogInterface(boolean open, String className, String logIdMethodName, String logMethodName) {
        LogCallback logCallback = LogCallback.getInstance();
        String setValue;
        if (open) {
            setValue = "true";
        } else {
            setValue = "false";
        }
        // Names go to LogCallback before the flag. setParameter caches the true or false text, and
        // the kernel sees it now if initialised, otherwise at the next yunP2PInit replay.
        logCallback.setMazuClassName(className);
        logCallback.setMazuMethodLogidName(logIdMethodName);
        logCallback.setMazuMethodLogName(logMethodName);
        setParameter(Key.MAZU_ENABLE, setValue); // 告知内核去设置mazu接口回执的接口
    }

    /**
     * 获得mazu打印使用的logId
     */
    public synchronized String mazuGetRandomLogId() {
        // Delegates entirely to LogCallback; native code reaches it through
        // staticMazuGetRandomLogId.
        LogCallback logCallback = LogCallback.getInstance();
        return logCallback.getRandomLogId();
    }

    /**
     * 进行日志打印
     *
     * @param level    :日志等级
     * @param fileName :文件名
     * @param ID       :日志id
     * @param content  :打印的内容
     */
    public synchronized void mazuLog(int level, String fileName, String ID, String content) {
        LogCallback logCallback = LogCallback.getInstance();
        logCallback.log(level, fileName, ID,content);
    }

    /**
     * 设置参数，key-value形式
     *
     * @return 未初始化时返回0，否则返回内核的结果
     */
     public synchronized int setParameter(Key key, String value) {
        Logger.log(String.format("jar setParameter:%s:%s", key, value));
        // Cached first, so the value survives to a later init's replay and the Java getters see it
        // before init.
        parameterMap.put(key, value);
        if (yunp2pInited) {
            return nativeSetParameter(key.value, value);
        }
        return 0;
    }

    /**
     * 获取参数
     */
     public synchronized int getParameter(Key key) {
        // Reads only from the kernel and never from parameterMap, so before init every key reads
        // 0.
        Logger.log(String.format("jar getParameter:%s", key));
         if (yunp2pInited) {
             return nativeGetParameter(key.value);
         }
        return 0;
    }

    private native int nativeSetParameter(int key, String value);

    private native int nativeGetParameter(int key);

    /**
     * 创建任务之前先确定调用过yunP2PInit， 否则不初始化该任务
     */
    public int createP2SPTask(String url, long filesize, String filePath,
                              String taskKey, String ccidHexs, boolean jsonParam) {
        // -1 means native init has not succeeded; the task methods below use the same guard.
        if (!yunp2pInited) {
            return -1;
        }
        return nativeCreateP2SPTask(url, filesize, filePath, taskKey, ccidHexs, jsonParam);
    }

    public native int nativeCreateP2SPTask(String url, long filesize, String filePath, String taskKey, String ccidHexs, boolean jsonParam);

    public int createUniversalTask(TaskCreateInfo createInfo) {
        if (!yunp2pInited) {
            return -1;
        }
        return nativeCreateUniversalTask(createInfo);
    }

    public native int nativeCreateUniversalTask(TaskCreateInfo createInfo);

    /**
     * The Operation is sent to native code as its int value field.
     */
    public int controlTask(String taskKey, Operation op) {
        if (!yunp2pInited) {
            return -1;
        }
        return nativeControlTask(taskKey, op.value);
    }

    private native int nativeControlTask(String taskKey, int operation);

    public int controlUniversalTask(long taskId, Operation op) {
        if (!yunp2pInited) {
            return -1;
        }
        return nativeControlUniversalTask(taskId, op.value);
    }

    public native int nativeControlUniversalTask(long taskId, int op);

    public int getTaskInfo(String taskKey) {
        if (!yunp2pInited) {
            return -1;
        }
        return nativeGetTaskInfo(taskKey);
    }

    /**
     * Native exceptions and errors are logged and swallowed. Once initialised, the result is 0
     * whatever nativeReport returned.
     */
    public int report(String reportContent) {
        if (!yunp2pInited) {
            return -1;
        }
        try {
            nativeReport(reportContent);
        } catch (Exception e) {
            Logger.log(e);
        }catch (Error e){
            Logger.log("error:"+e.toString());
        }

        return 0;
    }

    /**
     * Static, yet guarded by the same static flag. Before init it returns a fixed string; after a
     * native exception or error it returns null, so callers face three kinds of result.
     */
    public static String convertToRC4Key(long ccidCRC32, int fileSize, String userId, String userKey) {
        if (!yunp2pInited) {
            return "YGJ-P2P";
        }
        try {
            return nativeConvertToRC4Key(ccidCRC32, fileSize, userId, userKey);
        } catch (Exception e) {
            Logger.log(e);
        }catch (Error e){
            Logger.log("error:"+e.toString());
        }

        return null;
    }

    public native int nativeGetTaskInfo(String taskKey);

    public int getUniversalTaskInfo(long taskId) {
        if (!yunp2pInited) {
            return -1;
        }
        return nativeGetUniversalTaskInfo(taskId);
    }

    /**
     * Guarded like the task methods but forwards to a static native method.
     */
    public int getPlayM3u8Path(String m3u8Path, String localPath) {
        if (!yunp2pInited) {
            return -1;
        }
        return nativeGetPlayM3u8Path(m3u8Path, localPath);
    }

    public native int nativeGetUniversalTaskInfo(long taskId);

    /**
     * Native teardown and receiver removal happen only if init had succeeded, but the log is
     * closed every time. libraryLoaded stays true, so a later yunP2PInit reruns only native init;
     * context is null then, so setAndroidContext must come first.
     */
    public synchronized int yunP2PUninit() {
        int ret = -1;
        if (yunp2pInited) {
            ret = nativeYunP2PUninit();
            yunp2pInited = false;
            unregisterMonitor();
        }
        Logger.getInstance().close();
        return ret;
    }

    public native int nativeYunP2PUninit();

    /**
     * Only caches DEBUG_MODE, bypassing setParameter, so a running kernel sees it at the next
     * yunP2PInit replay. Native code reads the Logger mode directly through staticGetDebugMode.
     */
    public synchronized void logOff() {
        parameterMap.put(Key.DEBUG_MODE, "false");
        Logger.getInstance().setLogMode(false);
    }

    public synchronized void logOn() {
        parameterMap.put(Key.DEBUG_MODE, "true");
        Logger.getInstance().setLogMode(true);
    }

    public String getVersion() {
        if (yunp2pInited) {
            return nativeGetVersion();
        } else {
            return "0.0.0.0";
        }
    }

    /**
     * Before init a fixed suffix is returned instead of the kernel's.
     */
    public String getTempFileAppendix() {
        if (yunp2pInited) {
            return nativeGetTempFileAppendix();
        } else {
            return ".cocoboxyun.p.downloading";
        }

    }

    public native String nativeGetVersion();

    /**
     * Comes only from parameterMap, never from the kernel; "0" when the key was never set.
     */
    public String getHttpServerPort() {
        if (parameterMap.containsKey(Key.HTTP_SERVER_PORT)) {
            return parameterMap.get(Key.HTTP_SERVER_PORT);
        } else {
            return "0";
        }
    }

    public native String nativeGetTempFileAppendix();

    public native String nativeGetUpdateUrl();

    public native int nativeReport(String reportContent) ;

    public static native String nativeConvertToRC4Key(long ccidCRC32, int fileSize, String userId, String userKey);

    public static native int nativeGetPlayM3u8Path(String m3u8Path, String localPath);

    public String getJarVersion() {
        return JAR_VERSION;
    }

    // baseUrl未使用，更新地址由内核提供
    public String getUpdateUrl(String baseUrl) {
        return nativeGetUpdateUrl();
    }

    /**
     * Reached from native code through staticCallbackMsg.
     */
    private void callbackMsg(String msg) {
        callbackParser.callbackMsg(msg);
    }

    /**
     * -1 when no FileCallback is set or it throws; otherwise whatever value the callback returns.
     */
    private int openFile(String filePath, String rights) {
        int fd = -1;
        if (null == fileCallbackImpl) { //java callback not implemented, return.
            return fd;
        }
        try {
            fd = fileCallbackImpl.onOpenFile(filePath, rights);
        } catch (Exception e) {
            Logger.log(e);
            return fd;
        }
        return fd;
    }

    /**
     * 0 when no callback is set or it throws, which callers cannot tell from a full disk.
     */
    private long diskSpareSpace(String diskPath) {
        long spareSpace = 0;
        if (null == fileCallbackImpl) { //java callback not implemented, return.
            return spareSpace;
        }
        try {
            spareSpace = fileCallbackImpl.onDiskSpareSpace(diskPath);
        } catch (Exception e) {
            Logger.log(e);
            return spareSpace;
        }
        return spareSpace;
    }

    /**
     * false when no callback is set or it throws, as if the file were absent.
     */
    private boolean fileExist(String filePath) {
        boolean exist = false;
        if (null == fileCallbackImpl) { //java callback not implemented, return.
            return exist;
        }
        try {
            exist = fileCallbackImpl.onFileExist(filePath);
        } catch (Exception e) {
            Logger.log(e);
            return exist;
        }
        return exist;
    }

    /**
     * -1 when no callback is set or it throws.
     */
    private int removeFile(String filePath) {
        int succRemove = -1;
        if (null == fileCallbackImpl) { //java callback not implemented, return.
            return succRemove;
        }
        try {
            succRemove = fileCallbackImpl.onRemoveFile(filePath);
        } catch (Exception e) {
            Logger.log(e);
            return succRemove;
        }
        return succRemove;
    }

    /**
     * Any exception, such as a null context after unregisterMonitor, returns the same fixed
     * placeholder string used for a null address.
     */
    private String getMacAddress() {
        try {
            String rst = null;
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            rst = info.getMacAddress();
            if (null == rst) {
                rst = "00:00:00:00:00:00";
            }
            return rst;
        } catch (Exception e) {
            Logger.log(e);
            return "00:00:00:00:00:00";
        }
    }

    /**
     * get Android系统私有目录, 程序卸载时数据将同时被删除
     */
    private String getAppDataDir() {
        // Falls back to a fixed path when getFilesDir returns null or throws, as with a null
        // context. That fallback ends in a slash, so paths built from it contain a double slash,
        // which File accepts.
        try {
            File dir = context.getFilesDir();
            if (null != dir) {
                return dir.toString();
            } else {
                Logger.log("context getFilesDir returns null");
                return "/storage/sdcard0/telravo/";
            }
        } catch (Exception e) {
            Logger.log("context getFilesDir throw " + e.getMessage());
            return "/storage/sdcard0/telravo/";
        }
    }

    private boolean getDebugMode() {
        return Logger.getInstance().getLogMode();
    }

    /**
     * The lib directory handed to Updater is the same folder SoManager searches for a self-updated
     * library.
     */
    private String getLibDir() {
        return getAppDataDir();
    }

    /******************** for native call ***********************/
    public static void staticReport(String reportContent) {
        // Does nothing before init, because report returns -1 early; the result is dropped.
        getInstance().report(reportContent);
    }

    /**
     * Each native-facing accessor below forwards to the eager singleton, so it works from class
     * load on, though several of them need a context.
     */
    public static String staticGetMacAddress() {
        return getInstance().getMacAddress();
    }

    public static String staticGetAppDataDir() {
        return getInstance().getAppDataDir();
    }

    public static String staticGetAppDownloadPath() {
        return getInstance().getAppDownloadPath();
    }

    public static String staticGetMembershipType() {
        return getInstance().getMembershipType();
    }

    /**
     * Pushes native messages to the callback set by setP2SPCallbackImpl.
     */
    public static void staticCallbackMsg(String msg) {
        getInstance().callbackMsg(msg);
    }

    public static int staticOpenFile(String filePath, String rights) {
        return getInstance().openFile(filePath, rights);
    }

    public static long staticDiskSpareSpace(String diskPath) {
        return getInstance().diskSpareSpace(diskPath);
    }

    public static boolean staticFileExist(String filePath) {
        return getInstance().fileExist(filePath);
    }

    public static int staticRemoveFile(String filePath) {
        return getInstance().removeFile(filePath);
    }

    public static boolean staticGetDebugMode() {
        return getInstance().getDebugMode();
    }
    public static String staticGetMinosAgentLib(){
        return  getInstance().getMinosAgentLib();
    }
    public static String staticMazuGetRandomLogId() {
        return getInstance().mazuGetRandomLogId();
    }

    public static void staticMazuLog(int level, String fileName, String ID, String content) {
        getInstance().mazuLog(level,  fileName, ID, content);
    }

    /**
     * Fixed client-type string; it needs no instance.
     */
    public static String getClientType() {
        return CLIENT_TYPE;
    }


    /******************** for json use ***********************/
    protected void writeJsonObjectToFile(String path, JSONObject jsonObject, boolean encrypt) {

        // Creates the file if absent, then overwrites it whole. With encrypt, the JSON text goes
        // through RC4Util.encrypt and is written as raw bytes; otherwise it is written as text.
        // Every failure is logged and swallowed, so callers cannot tell whether the write
        // happened.
        File jsonFile = new File(path);

        try {
            if (!jsonFile.exists()) {
                jsonFile.createNewFile();
            }
            if (!encrypt) {
                FileWriter fileWriter = new FileWriter(jsonFile);

                fileWriter.write(jsonObject.toString());
                fileWriter.flush();
                fileWriter.close();
            } else {
                byte[] encodedBytes = RC4Util.encrypt(jsonObject.toString().getBytes());
                Logger.log("jsonString:" + jsonObject.toString());
                FileOutputStream outputStream = new FileOutputStream(jsonFile);
                outputStream.write(encodedBytes);
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Returns null for a missing file, creating it empty so that later reads reach the parse step;
     * also for any read or parse failure. Reads the whole file in 1 KB chunks, and with encrypted
     * runs the bytes through RC4Util.decrypt before parsing.
     */
    protected JSONObject readJsonObjectFromFile(String path, boolean encrypted) {
        File jsonFile = new File(path);
        try {
            if (!jsonFile.exists()) {
                jsonFile.createNewFile();
                Logger.log("json file not exist:" + path);
                return null;
            }
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
        try {
            byte[] buffer = new byte[1024];
            int len = 0;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileInputStream inputStream = new FileInputStream(path);
            // read returns -1 at end of stream and 0 only for an empty buffer, which this
            // 1024-byte buffer never is.
            while ((len = inputStream.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            inputStream.close();
            bos.close();

            String jsonString = null;
            if (encrypted){
                byte[] decodedBytes = RC4Util.decrypt(bos.toByteArray());
                jsonString = new String(decodedBytes);
            } else {
                jsonString = bos.toString();
            }
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Logger.log(e);
        }

        return null;
    }

    public String readVersionFile() {
        String version = "0.0.0.0";

        String versionFilePath = String.format("%s/%s", getAppDataDir(), VERSION_FILE_NAME);

        try {
            JSONObject jsonObject = readJsonObjectFromFile(versionFilePath, false);
            if (null == jsonObject) {
                return "0.0.0.1";
            }
            version = jsonObject.getString("version");
        } catch (Exception e) {
            Logger.log(e);
        }
        return version;
    }

    /**
     * Replaces only the version key and keeps other keys. Writes plain JSON, matching
     * readVersionFile's unencrypted read.
     */
    private void writeVersionFile(String version) {
        String versionFilePath = String.format("%s/%s", getAppDataDir(), VERSION_FILE_NAME);

        JSONObject jsonObject = null;
        try {
            jsonObject = readJsonObjectFromFile(versionFilePath, false);
            if (null == jsonObject) {
                jsonObject = new JSONObject();
            }
            if (jsonObject.has("version")) {
                jsonObject.remove("version");
            }
            jsonObject.put("version", version);
        } catch (Exception e) {
            Logger.log(e);
            jsonObject = null;
        }
        writeJsonObjectToFile(versionFilePath, jsonObject, false);
    }

}
