/*
 * Loads the app's Configuration and keeps one shared copy in memory. The first getConfiguration
 * call builds a default object and overlays the config cached in app storage or, failing that, the
 * bundled asset. Each source passes through readStream and parseConfig, which decrypt the text and
 * parse the JSON with Gson. refreshRemoteConfig, at most once per 24 hours, downloads the config
 * on a background task, writes it to the cache file and copies it into the same in-memory object,
 * so every holder of that object sees the new values.
 */
package com.lordavia.calculator.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lordavia.calculator.util.AesHexDecryptor;
import com.lordavia.calculator.util.AsyncTaskUtils;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.FileUtils;
import com.lordavia.calculator.util.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConfigManager extends ConfigProvider {

    private Context context;
    private Configuration cachedConfig;
    private static String lastUpdateTimeKey = "_config_last_update_time";
    /**
     * Created lazily by getInstance with the first Context passed in; later calls ignore their
     * context argument.
     */
    private static ConfigManager instance;

    public static final ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }


    public ConfigManager(Context context) {
        this.context = context;
    }

    /**
     * Each static helper reads through the singleton, so the first one called triggers the full
     * load in getConfiguration.
     */
    public static final boolean isShowAd(Context context) {
        return getInstance(context).getConfiguration().isShowAd();
    }

    public static final boolean isShowBanner(Context context) {
        return getInstance(context).getConfiguration().isShowBanner();
    }

    public static final int getListNativeAdInterval(Context context) {
        return getInstance(context).getConfiguration().getListNativeAdInterval();
    }

    public static final String getInterstitialAdMobUnitId(Context context) {
        return getInstance(context).getConfiguration().getInterstitialAdMobUnitId();
    }

    public static final String getNativeAdMobUnitId(Context context) {
        return getInstance(context).getConfiguration().getNativeAdMobUnitId();
    }

    public static final String getAppShareIconUrl(Context context) {
        return getInstance(context).getConfiguration().getAppShareIconUrl();
    }


    /**
     * Reads the whole stream into memory in 4096-byte chunks. The finally block closes the stream
     * even when a read fails, and the bytes are then decoded as UTF-8.
     */
    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = 0;
        byte[] buff = new byte[4096];
        try {
            while ((i = is.read(buff)) != -1) {
                bo.write(buff, 0, i);
            }
        } finally {
            is.close();
        }
        String value = new String(bo.toByteArray(), "UTF-8");
        return value;
    }

    private Configuration createDefaultConfig() {
        return new Configuration();
    }

    /**
     * The cache file named config sits in the configs directory from FileUtils.getStorageDir;
     * refreshRemoteConfig writes it and loadCachedConfig reads it.
     */
    private File getConfigFile() {
        File dir = FileUtils.getStorageDir(context, "configs");
        File file = new File(dir, "config");
        return file;
    }

    /**
     * Returns null when decryption yields null. Any exception from decryption is rethrown as an
     * IOException that keeps only the message.
     */
    private Configuration parseConfig(InputStream inStream) throws IOException {
        String content = readStream(inStream);
        String decrypt;
        try {
            decrypt = AesHexDecryptor.decryptHexString("YOUR_CONFIG_KEY_", content);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        Configuration config = null;
        if (decrypt != null) {
            config = new Gson().fromJson(decrypt, Configuration.class);
        }
        return config;
    }

    /**
     * Any failure, including a missing asset, is logged and returns null, so getConfiguration
     * keeps the defaults.
     */
    private Configuration loadAssetConfig() {
        Configuration config = null;
        try {
            InputStream inStream = context.getResources().getAssets().open("config");
            config = parseConfig(inStream);
        } catch (Exception e) {
            DebugLog.logDebug("NetworkConfig", e.getMessage());
        }
        return config;
    }

    /**
     * Returns null without reading anything when the cache file does not exist yet, as before the
     * first successful remote refresh.
     */
    private Configuration loadCachedConfig() {
        Configuration config = null;
        File file = getConfigFile();
        if (file.exists()) {
            try {
                InputStream inStream = new FileInputStream(file);
                config = parseConfig(inStream);
            } catch (Exception e) {
                DebugLog.logDebug("NetworkConfig", e.getMessage());
            }
        }
        return config;
    }

    /**
     * Synchronized so that concurrent first calls, such as the background refresh and a UI read,
     * build only one cachedConfig. Loaded values are copied into a default object rather than
     * replacing it, and Configuration's setters skip empty values for some string fields, which
     * then keep their defaults.
     */
    public synchronized Configuration getConfiguration() {
        if (cachedConfig == null) {
            cachedConfig = createDefaultConfig();
            Configuration fileConfig = loadCachedConfig();
            // The bundled asset is read only when the cache file is missing or fails to parse.
            if (fileConfig == null) {
                fileConfig = loadAssetConfig();
            }
            if (fileConfig != null) {
                cachedConfig.copy(fileConfig);
            }
        }
        return cachedConfig;
    }

    /**
     * <pre>
     *     每24小时更新一次
     * </pre>
     */
    public void refreshRemoteConfig() {
        if (HttpHelper.isNetworkAvailable(context)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            long lastTime = preferences.getLong(lastUpdateTimeKey, 0);
            // Integer division truncates to whole hours. A gap of 86,399,999 ms becomes 86,399 s
            // and then 23 h, so no update runs. With no stored time, the default 0 makes the gap
            // huge and an update runs.
            boolean shouldUpdate = (System.currentTimeMillis() - lastTime) / 1000 / 3600 >= 24;
            if (shouldUpdate) {
                AsyncTaskUtils.executeTask(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        // The timestamp is stored before the download, so a failed or unparseable
                        // download is not retried until another 24 hours pass.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(lastUpdateTimeKey, System.currentTimeMillis()).apply();
                        // This is the shared cachedConfig, so the copy below changes the values
                        // seen by every caller.
                        Configuration config = getConfiguration();
                        String remoteUrl = config.getConfigRemoteUrl();
                        try {
                            // Read once: the same bytes are parsed and then cached.
                            byte[] content = readStream(HttpHelper.openStream(remoteUrl)).getBytes("UTF-8");
                            Configuration remoteConfig = parseConfig(new ByteArrayInputStream(content));
                            // A response that parses to null leaves both the cache file and the
                            // in-memory config untouched.
                            if (remoteConfig != null) {
                                FileUtils.writeStreamToFile(new ByteArrayInputStream(content), getConfigFile());
                                config.copy(remoteConfig);
                            }
                        } catch (Exception e) {
                            DebugLog.logDebug("NetworkConfig", e.getMessage());
                        }
                        return null;
                    }
                });
            }
        }
    }

}
