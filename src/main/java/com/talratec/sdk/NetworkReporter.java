/*
 * Builds JSON log reports and POSTs them to a list of base URLs, trying each in order on one
 * background thread until one succeeds. It calls the callback once with the first success, or with
 * the last error if every URL fails. Callers first call initialize with the URLs and token, and
 * may set encryption, location values and per-module item configs. The add*Params helpers build
 * those configs from a speed JSON string. Each report takes the given or cached JSON object and
 * inserts an "items" array holding one item built from the module's config. It sends the result as
 * raw UTF-8 or through CryptoUtils. Config fields are volatile, the module map is guarded by its
 * own monitor, and the atomic counter numbers items whose config has dynamic fields.
 */
package com.talratec.sdk;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import win.fkey.netboost.service.CryptoUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络数据上报工具类
 * 依次尝试上报到多个baseURL，全部失败才报错，异步处理
 * 采用单例模式设计，线程安全
 */
public class NetworkReporter {
    private static final String TAG = "NetworkReporter";

    // 单例实例
    private static volatile NetworkReporter instance;
    /**
     * Monitor used only by getInstance for the double-checked creation of the singleton.
     */
    private static final Object lock = new Object();
    // 成员变量
    private volatile List<String> baseUrls;
    /**
     * Sent verbatim as the Authorization header, and only when non-null and non-empty.
     */
    private volatile String token;
    /**
     * A single worker thread, so queued reports run strictly one after another in submission
     * order.
     */
    private final ExecutorService executorService;
    /**
     * True only after setEncryptionParams received a non-empty key and IV, and false again after
     * disableEncryption.
     */
    private volatile boolean enableEncryption = false;
    private volatile String aesKey;
    private volatile String aesIv;
    /**
     * Used by report when its json argument is null. The same object is reused for every such
     * report, and insertItemsParam writes an "items" key into it each time.
     */
    private volatile JSONObject cachedJsonObject;
    /**
     * Location values are copied into a config when addPeekLogParams or addBoostResultParams runs.
     * Changing them later does not affect configs already stored.
     */
    private volatile int locationId;
    private volatile String locationCode;

    // 连接配置
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Both connect and read limits are 15 seconds per attempt, so one URL can take up to about 30
     * seconds before the next is tried.
     */
    private static final int READ_TIMEOUT = 15000;

    // 索引管理
    private final AtomicInteger peekLogIndex = new AtomicInteger(0);

    // Items param configuration
    private final Map<String, ItemsParamConfig> itemsConfigs = new HashMap<>();

    /**
     * 配置项参数类
     */
    public static class ItemsParamConfig {
        /**
         * Copied into each item's "module" field, and used as the key under which the config is
         * stored.
         */
        private final String module;
        private final String category;
        private String level;
        /**
         * Values may be plain values, a Map or a List; addDefaultFields converts the last two into
         * JSONObject and JSONArray.
         */
        private final Map<String, Object> defaultFields;
        /**
         * When true, createItemObject takes a new number from the shared counter for every item it
         * builds and adds it as "peekLogIndex".
         */
        private boolean useDynamicFields;

        /**
         * New configs start at level "info" with no default fields and no dynamic index; only the
         * level and the fields can be changed afterwards.
         */
        public ItemsParamConfig(String module) {
            this.module = module;
            this.category = "fkey";  // 固定使用fkey
            this.level = "info";
            this.defaultFields = new HashMap<>();
            this.useDynamicFields = false;
        }

        // Builder methods
        public ItemsParamConfig setLevel(String level) {
            // Each setter returns this so calls can be chained, as the add*Params methods do.
            this.level = level;
            return this;
        }

        /**
         * A repeated key replaces the earlier value. For example, a sessionId found in the speed
         * JSON overwrites the boostSessionId argument.
         */
        public ItemsParamConfig addDefaultField(String key, Object value) {
            this.defaultFields.put(key, value);
            return this;
        }

        public ItemsParamConfig setUseDynamicFields(boolean useDynamicFields) {
            this.useDynamicFields = useDynamicFields;
            return this;
        }

        // Getters
        public String getModule() {
            return module;
        }

        public String getCategory() {
            return category;  // 固定返回fkey
        }

        public String getLevel() {
            return level;
        }

        public Map<String, Object> getDefaultFields() {
            // Returns the live map rather than a copy, so changes made through it show up in every
            // later item built from this config.
            return defaultFields;
        }

        public boolean isUseDynamicFields() {
            return useDynamicFields;
        }
    }

    /**
     * 回调接口
     */
    public interface ReportCallback {
        /**
         * Called on the executor thread with the body of the first 2xx reply.
         */
        void onSuccess(String response);
        /**
         * Usually called on the executor thread. When no base URLs are configured, it is called
         * directly on the thread that invoked report.
         */
        void onFailure(String error);
    }

    // 私有构造函数，防止外部实例化
    private NetworkReporter() {
        // The executor is created once and is never replaced. After shutdown or gracefulShutdown,
        // report's execute call is rejected with RejectedExecutionException.
        this.executorService = Executors.newSingleThreadExecutor();
        // 初始化索引计数器
        resetPeekLogIndex();
    }

    /**
     * 获取单例实例
     * @return NetworkReporter实例
     */
    public static NetworkReporter getInstance() {
        // Double-Check Locking 实现线程安全的单例
        if (instance == null) {
            synchronized (lock) {
                // The second check stops two threads that both saw null from creating two
                // instances; the volatile field makes the fully built object visible to other
                // threads.
                if (instance == null) {
                    instance = new NetworkReporter();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化配置
     * @param baseUrls 上报地址列表
     * @param token 授权token
     */
    public void initialize(ArrayList<String> baseUrls, String token) {
        // Copies the list so later changes by the caller have no effect. Null becomes an empty
        // list, which makes every report fail at once with "No base URLs configured".
        this.baseUrls = baseUrls != null ? new ArrayList<>(baseUrls) : new ArrayList<>();
        this.token = token;
        // 初始化时重置peek log索引
        resetPeekLogIndex();
        VLog.d("NetworkReporter initialized with " + this.baseUrls.size() + " base URLs");
    }

    /**
     * 设置加密参数
     * @param aesKey AES密钥
     * @param aesIv AES向量
     */
    public void setEncryptionParams(String aesKey, String aesIv) {
        this.aesKey = aesKey;
        this.aesIv = aesIv;
        // Both values must be non-empty. For example, a key with a null IV leaves encryption off
        // even though both values are stored.
        this.enableEncryption = aesKey != null && !aesKey.isEmpty()
                && aesIv != null && !aesIv.isEmpty();
        if (enableEncryption) {
            VLog.d("Encryption enabled");
        }
    }

    /**
     * 设置位置参数
     * @param locationId 位置ID
     * @param locationCode 位置代码
     */
    public void setLocationParams(int locationId, String locationCode) {
        this.locationId = locationId;
        this.locationCode = locationCode;
    }

    /**
     * 禁用加密
     */
    public void disableEncryption() {
        // Only the flag is cleared and the key and IV stay stored; encryption comes back only
        // through another setEncryptionParams call.
        this.enableEncryption = false;
        VLog.d("Encryption disabled");
    }

    /**
     * 设置缓存的JSON参数，后续report时可不传json参数
     * @param jsonParams JSON参数字符串
     */
    public void setCachedParams(String jsonParams) {
        // Null, empty or unparsable input clears the cache instead of keeping the previous object.
        // Later reports with null json then fail with "No JSON parameters provided".
        if (jsonParams != null && !jsonParams.isEmpty()) {
            try {
                this.cachedJsonObject = new JSONObject(jsonParams);
            } catch (Exception e) {
                VLog.e("Failed to parse cached JSON parameters: " + e.getMessage());
                this.cachedJsonObject = null;
            }
        } else {
            this.cachedJsonObject = null;
        }
    }

    /**
     * Configure items parameter for specific module
     *
     * @param module Module name
     * @param config Items parameter configuration
     */
    public void configureItemsParams(String module, ItemsParamConfig config) {
        // A null module or config is ignored without logging.
        if (module != null && config != null) {
            synchronized (itemsConfigs) {
                // Replaces any config already stored for this module.
                itemsConfigs.put(module, config);
            }
            VLog.d("Configured items params for module: " + module);
        }
    }

    /**
     * Remove items configuration for specific module
     *
     * @param module Module name to remove
     */
    public void removeItemsConfig(String module) {
        if (module != null) {
            synchronized (itemsConfigs) {
                itemsConfigs.remove(module);
            }
            VLog.d("Removed items config for module: " + module);
        }
    }

    /**
     * Get items configuration for specific module
     *
     * @param module Module name
     * @return Items param configuration or default config if not found
     */
    public ItemsParamConfig getItemsConfig(String module) {
        synchronized (itemsConfigs) {
            ItemsParamConfig config = itemsConfigs.get(module);
            // An unknown module gets a fresh config named "default". Its item then carries module
            // "default", level "info", no default fields and no peekLogIndex.
            return config != null ? config : new ItemsParamConfig("default");
        }
    }

    /**
     * Stores a config with dynamic fields for the module, so each of its items gets the next
     * peekLogIndex. Location and session values are read at the time of this call.
     */
    public void addPeekLogParams(String module, String reealtimeSpeedJson, String boostSessionId) {
        try {
            // Peek类型日志配置
            ItemsParamConfig peekLogConfig = new ItemsParamConfig(module)
                    .setUseDynamicFields(true)
                    .addDefaultField("locationId", locationId)
                    .addDefaultField("locationCode", locationCode)
                    .addDefaultField("boostSessionId", boostSessionId);


            // Parse realtimeSpeedJson and add its data to defaultFields
            if (!TextUtils.isEmpty(reealtimeSpeedJson)) {
                // Any parse exception skips configureItemsParams below, so the module keeps
                // whatever config it had before.
                parseRealtimeSpeedJson(peekLogConfig, reealtimeSpeedJson);
            }
            configureItemsParams(module, peekLogConfig);
            // Logged even when the speed JSON was empty and no parsing happened.
            VLog.d("Successfully parsed realtimeSpeed JSON");
        } catch (Exception e) {
            VLog.e("addPeekLogParams Failed to parse realtimeSpeed JSON: " + e.getMessage());
        }
    }

    /**
     * Stores a config without dynamic fields, so its items carry success, code and location but no
     * peekLogIndex. It adds maxSpeeds and connectionHistory when the JSON has them.
     */
    public void addBoostResultParams(String module, String reealtimeSpeedJson, String boostSessionId, boolean success, int code) {
        try {
            // BoostResult类型日志配置
            ItemsParamConfig boostResultConfig = new ItemsParamConfig(module)
                    .addDefaultField("success", success)
                    .addDefaultField("code", code)
                    .addDefaultField("locationId", locationId)
                    .addDefaultField("locationCode", locationCode)
                    .addDefaultField("boostSessionId", boostSessionId);

            // Parse realtimeSpeedJson and add its data to defaultFields
            if (!TextUtils.isEmpty(reealtimeSpeedJson)) {
                parseRealtimeSpeedJson(boostResultConfig, reealtimeSpeedJson);
                // Parses the same string a second time to pull out the history array.
                parseConnectionHistory(boostResultConfig, reealtimeSpeedJson);
            }
            configureItemsParams(module, boostResultConfig);
            VLog.d("Successfully parsed realtimeSpeed JSON");
        } catch (Exception e) {
            VLog.e("addBoostResultParams Failed to parse realtimeSpeed JSON: " + e.getMessage());
        }
    }

    /**
     * Parse realtimeSpeedJson and add its data to items config
     * Extracts: sessionId and maxSpeeds
     *
     * @param config   Items param configuration to add fields to
     * @param realtimeSpeedJson realtime speed JSON string
     */
    private void parseRealtimeSpeedJson(ItemsParamConfig config, String realtimeSpeedJson) throws Exception {
        // Throws if the string is not a JSON object, which aborts the caller before it stores
        // anything.
        JSONObject speedJson = new JSONObject(realtimeSpeedJson);

        // 1. 提取sessionId
        if (speedJson.has("sessionId")) {
            // A sessionId in the JSON replaces the boostSessionId argument stored earlier under
            // the same key.
            String sessionId = speedJson.getString("sessionId");
            config.addDefaultField("boostSessionId", sessionId);
        }

        // 2. 提取maxSpeeds
        if (speedJson.has("maxSpeeds")) {
            // Both getJSONObject and getInt throw when the types do not match, and either failure
            // aborts the whole add.
            JSONObject maxSpeedsJson = speedJson.getJSONObject("maxSpeeds");
            // 转换JSONObject到Map<String, Integer>
            Map<String, Integer> maxSpeedsMap = new HashMap<>();
            Iterator<String> keys = maxSpeedsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                int value = maxSpeedsJson.getInt(key);
                maxSpeedsMap.put(key, value);
            }
            // For example, {"maxSpeeds":{"down":120,"up":30}} becomes the map {down=120, up=30},
            // which addDefaultFields later turns back into a JSONObject.
            config.addDefaultField("maxSpeeds", maxSpeedsMap);
        }
    }

    /**
     * Parse connectionHistory from realtimeSpeedJson and add it to items config
     *
     * @param config   Items param configuration to add fields to
     * @param realtimeSpeedJson realtime speed JSON string
     */
    private void parseConnectionHistory(ItemsParamConfig config, String realtimeSpeedJson) throws Exception {
        JSONObject speedJson = new JSONObject(realtimeSpeedJson);

        if (speedJson.has("connectionHistory")) {
            // Every array element must be a JSON object; a non-object element throws and drops the
            // whole config.
            JSONArray historyArray = speedJson.getJSONArray("connectionHistory");
            // 转换为List<Map<String, Object>>格式
            List<Map<String, Object>> historyList = new ArrayList<>(historyArray.length());
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject historyItem = historyArray.getJSONObject(i);
                Map<String, Object> itemMap = new HashMap<>();
                Iterator<String> itemKeys = historyItem.keys();
                while (itemKeys.hasNext()) {
                    String key = itemKeys.next();
                    // Values are kept as org.json returned them, so nested objects or arrays stay
                    // JSONObject or JSONArray instances.
                    itemMap.put(key, historyItem.get(key));
                }
                historyList.add(itemMap);
            }
            config.addDefaultField("connectionHistory", historyList);
        }
    }

    /**
     * Reset Peek Log index counter
     */
    public void resetPeekLogIndex() {
        // After a reset, the next dynamic item gets index 1, because createItemObject increments
        // before reading.
        peekLogIndex.set(0);
    }

    /**
     * Get current Peek Log index
     */
    public int getPeekLogIndex() {
        return peekLogIndex.get();
    }

    /**
     * 关闭线程池
     */
    public void shutdown() {
        // Waits up to 3 seconds for queued reports before interrupting them.
        shutdownExecutor(3000, "shutdown");
    }

    /**
     * 关闭线程池（优雅关闭）
     */
    public void gracefulShutdown() {
        // Same as shutdown but waits up to 5 seconds.
        shutdownExecutor(5000, "graceful shutdown");
    }

    /**
     * 通用的线程池关闭方法
     */
    private void shutdownExecutor(int timeout, String operation) {
        try {
            VLog.d("NetworkReporter " + operation + " started");
            // Stops new tasks from being accepted while letting already queued reports run.
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                    VLog.w("NetworkReporter " + operation + " timeout, forcing shutdown");
                    // Interrupts the running report and drops any still queued; their callbacks
                    // are not called.
                    executorService.shutdownNow();
                } else {
                    VLog.d("NetworkReporter " + operation + " completed successfully");
                }
            } catch (InterruptedException e) {
                VLog.w("NetworkReporter " + operation + " interrupted, forcing shutdown");
                executorService.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so the caller's
                // thread can still see it.
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            VLog.e("Cleanup error: " + e.getMessage());
        }
    }

    /**
     * Report with specified action
     * @param path API路径
     * @param module Module name
     * @param json JSON参数，可为null使用缓存
     * @param callback 回调
     */
    public void report(String path, String module, String json, ReportCallback callback) {
        // Checked on the caller's thread before anything is queued, so this failure callback runs
        // synchronously.
        if (baseUrls == null || baseUrls.isEmpty()) {
            if (callback != null) {
                callback.onFailure("No base URLs configured");
            }
            return;
        }

        executorService.execute(() -> {
            // 解析JSON参数（leaf node）
            JSONObject jsonObject = parseJsonParams(json, callback);
            if (jsonObject == null) {
                // parseJsonParams has already reported this failure, so returning here avoids a
                // second callback.
                return; // Already called callback.onFailure
            }

            // 尝试顺序上报（失败后尝试下一个）
            int size = baseUrls.size();
            Exception lastException = null;
            // For example, with two URLs where the first throws and the second answers 200,
            // onSuccess is called once with the second URL's body and onFailure is never called.
            for (int i = 0; i < size; i++) {
                String baseUrl = baseUrls.get(i);
                // Plain concatenation, so the base URL and the path together must supply exactly
                // one slash between them.
                String fullUrl = baseUrl + path;
                VLog.d("Trying to report to: " + fullUrl + " (attempt " + (i + 1) + ")");
                try {
                    // The same JSON object is sent on every attempt. Each attempt replaces its
                    // "items" key, so a retry carries a new id and time, and a dynamic config uses
                    // up another peekLogIndex.
                    String response = makeRequest(fullUrl, module, jsonObject);
                    VLog.d("Report successful: " + fullUrl);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                    return; // Success - return immediately
                } catch (Exception e) {
                    // Only the last failure's message reaches the callback; earlier ones are only
                    // logged.
                    lastException = e;
                    VLog.e("Report failed: " + fullUrl + ", error: " + e.getMessage());

                    // 如果不是最后一个，继续尝试下一个
                    if (i < size - 1) {
                        VLog.d("Trying next URL...");
                    }
                }
            }

            // 所有URL都失败了
            String errorMsg = "All baseURLs failed to report";
            if (lastException != null) {
                errorMsg += ": " + lastException.getMessage();
            }
            VLog.e(errorMsg);
            if (callback != null) {
                callback.onFailure(errorMsg);
            }
        });
    }

    /**
     * 解析JSON参数（提取单独的leaf node）
     */
    private JSONObject parseJsonParams(String json, ReportCallback callback) {
        // A non-null json argument always wins. If it cannot be parsed, the call fails rather than
        // falling back to the cached object.
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                VLog.e("Failed to parse JSON parameters: " + e.getMessage());
                if (callback != null) {
                    callback.onFailure("Invalid JSON parameters");
                }
                return null;
            }
        } else if (cachedJsonObject != null) {
            // Returns the shared cached object itself, not a copy.
            return cachedJsonObject;
        } else {
            if (callback != null) {
                callback.onFailure("No JSON parameters provided");
            }
            return null;
        }
    }

    /**
     * Report to the baseURLs in order with default module
     * @param path API路径
     * @param json JSON参数，可为null使用缓存
     * @param callback 回调
     */
    public void report(String path, String json, ReportCallback callback) {
        // Uses "FK_PeekLog" as the module name, so that module's stored config decides the item
        // fields.
        report(path, "FK_PeekLog", json, callback);
    }

    /**
     * Build request parameters for the module
     *
     * @param module Module name
     * @return JSON string with request parameters
     */
    public String buildRequestParams(String module) {
        try {
            JSONObject params = new JSONObject();
            // Returns just the one-element items array as a string, not an object that wraps it.
            String itemsParam = getItemsParam(params, module);
            VLog.d("Built request parameters");
            return itemsParam;
        } catch (Exception e) {
            VLog.e("Failed to build request parameters: " + e.getMessage());
            // Null tells the caller the array could not be built; getItemsParam itself falls back
            // to "{}" first.
            return null;
        }
    }

    /**
     * 执行单个HTTP请求
     * @param fullUrl 完整URL
     * @param module 模块名称
     * @param jsonObject JSON参数对象
     */
    private String makeRequest(String fullUrl, String module, JSONObject jsonObject) throws IOException {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so report
            // moves on to the next base URL.
            URL url = new URL(fullUrl);
            connection = (HttpURLConnection) url.openConnection();

            // Set request method and headers
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-NL-Product-Code", "fkey");
            connection.setRequestProperty("X-NL-Content-Encoding", "gzip");

            // Reads the token once so a concurrent initialize cannot change it between the check
            // and its use.
            final String authToken = token;
            if (authToken != null && !authToken.isEmpty()) {
                connection.setRequestProperty("Authorization", authToken);
            }

            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Build items parameter using the jsonObject directly
            String requestBody = insertItemsParam(jsonObject, module);

            // Capture instance variables to avoid null checks after check
            final String encryptionKey = aesKey;
            // Key and IV are captured together so one request uses a matching pair even if
            // setEncryptionParams runs in the meantime.
            final String encryptionIv = aesIv;

            if (enableEncryption && encryptionKey != null && encryptionIv != null) {
                // Compress and encrypt
                try {
                    byte[] encryptedData = CryptoUtils.compressAndEncrypt(requestBody, encryptionKey, encryptionIv);
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(encryptedData);
                        os.flush();
                    }
                } catch (Exception e) {
                    VLog.e("Failed to encrypt request: " + e.getMessage());
                    // Wrapping the failure as IOException lets report's loop treat it like a
                    // network failure and try the next URL.
                    throw new IOException("Encryption failed", e);
                }
            } else {
                // Send raw JSON
                try (OutputStream os = connection.getOutputStream()) {
                    // Unencrypted bodies are written as UTF-8 JSON text.
                    byte[] input = requestBody.getBytes("UTF-8");
                    os.write(input, 0, input.length);
                    os.flush();
                }
            }

            // Getting the response code completes the request; stream, timeout and connection
            // errors surface here as IOException.
            int responseCode = connection.getResponseCode();
            VLog.d("Response code: " + responseCode);
            String responseBody;

            // Read response
            byte[] responseBytes;
            // Error replies are read from the error stream, which can be null, for example when
            // the reply has no body.
            try (InputStream inputStream = responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream()) {

                // Handle null stream for error responses
                if (inputStream == null) {
                    throw new IOException("Response stream is null");
                }

                responseBytes = IOUtils.toByteArray(inputStream);
            }

            // Decrypt response if encryption enabled
            if (enableEncryption && encryptionKey != null && encryptionIv != null) {
                try {
                    // Error bodies are decrypted too when encryption is on. If an error body fails
                    // to decrypt, the caller sees "Decryption failed" instead of the HTTP status.
                    responseBody = CryptoUtils.decryptAndDecompress(responseBytes, encryptionKey, encryptionIv);
                } catch (Exception e) {
                    VLog.e("Failed to decrypt response: " + e.getMessage());
                    throw new IOException("Decryption failed", e);
                }
            } else {
                responseBody = new String(responseBytes, "UTF-8");
            }

            // Check response status
            if (responseCode >= 200 && responseCode < 300) {
                return responseBody;
            } else {
                // Non-2xx replies become an IOException that carries the status and body, so
                // report tries the next URL.
                throw new IOException("HTTP error: " + responseCode + ", response: " + responseBody);
            }

        } finally {
            if (connection != null) {
                // Runs on success and on every failure path, so no connection outlives its
                // attempt.
                connection.disconnect();
            }
        }
    }

    /**
     * Insert items parameter into the JSON object
     *
     * @param jsonObject Base JSON object with business data
     * @param module Module name
     * @return JSON string with items parameter
     */
    private String insertItemsParam(JSONObject jsonObject, String module) {
        try {
            JSONObject itemObject = createItemObject(module);
            JSONArray newItems = new JSONArray();
            newItems.put(itemObject);
            // Replaces any "items" key already present, including one that came from the caller's
            // JSON.
            jsonObject.put("items", newItems);
            return jsonObject.toString();
        } catch (Exception e) {
            VLog.e("Failed to insert items parameter: " + e.getMessage());
            // On failure the object is sent without a new item; any "items" value written by an
            // earlier attempt stays in it.
            return jsonObject.toString();
        }
    }

    /**
     * Get items parameter from the JSON object
     *
     * @param jsonObject Base JSON object
     * @param module Module name
     * @return JSON string with items parameter
     */
    private String getItemsParam(JSONObject jsonObject, String module) {
        try {
            JSONObject itemObject = createItemObject(module);
            JSONArray items = new JSONArray();
            items.put(itemObject);
            return items.toString();
        } catch (Exception e) {
            VLog.e("Failed to get items parameter: " + e.getMessage());
            // buildRequestParams passes an empty object, so this fallback returns "{}".
            return jsonObject.toString();
        }
    }

    /**
     * Create item object based on configuration
     *
     * @param module Module name
     * @return JSON object for items array element
     */
    private JSONObject createItemObject(String module) throws Exception {
        ItemsParamConfig config = getItemsConfig(module);
        int index = 0;

        if (config.isUseDynamicFields()) {
            // The counter is shared by every dynamic config. For example, after a reset, three
            // dynamic items from any modules get indexes 1, 2 and 3.
            index = peekLogIndex.incrementAndGet();
        }

        // Implement dynamic ID generation (UUID)
        String id = UUID.randomUUID().toString();

        // Implement dynamic timestamp generation
        long timestamp = System.currentTimeMillis();

        // Create item object
        JSONObject itemObject = new JSONObject();
        // A random UUID gives each item and each retry a distinct id.
        itemObject.put("id", id);
        itemObject.put("time", timestamp);
        itemObject.put("level", config.getLevel());
        itemObject.put("module", config.getModule());
        itemObject.put("category", config.getCategory());

        // Build fields object
        JSONObject fieldsObject = new JSONObject();

        // Add configured default fields
        addDefaultFields(fieldsObject, config.getDefaultFields());

        // Add dynamic generated fields if enabled
        if (config.isUseDynamicFields()) {
            fieldsObject.put("peekLogIndex", index);
        }
        // Uses the same timestamp as the item's "time" field.
        fieldsObject.put("generatedTime", timestamp);

        itemObject.put("fields", fieldsObject);
        return itemObject;
    }

    /**
     * Add default fields to fields object
     *
     * @param fieldsObject JSON object for fields
     * @param defaultFields Map of default fields
     */
    private void addDefaultFields(JSONObject fieldsObject, Map<String, Object> defaultFields) throws Exception {
        // Fields come out in HashMap iteration order, so their order in the JSON is not fixed.
        for (Map.Entry<String, Object> entry : defaultFields.entrySet()) {
            Object value = entry.getValue();

            // 处理特殊类型数据
            if (value instanceof Map) {
                // 处理Map类型（如maxSpeeds）
                @SuppressWarnings("unchecked")
                Map<String, Object> mapValue = (Map<String, Object>) value;
                JSONObject jsonMap = new JSONObject();
                for (Map.Entry<String, Object> mapEntry : mapValue.entrySet()) {
                    // Only the top level of the map is copied; each value is passed to
                    // JSONObject.put as it is.
                    jsonMap.put(mapEntry.getKey(), mapEntry.getValue());
                }
                fieldsObject.put(entry.getKey(), jsonMap);
            } else if (value instanceof List) {
                // 处理List类型（如connectionHistory）
                @SuppressWarnings("unchecked")
                List<Object> listValue = (List<Object>) value;
                JSONArray jsonArray = new JSONArray();
                for (Object item : listValue) {
                    // Map elements, such as connectionHistory entries, become JSONObjects; any
                    // other element goes into the array unchanged.
                    if (item instanceof Map) {
                        // List元素是Map的情况
                        @SuppressWarnings("unchecked")
                        Map<String, Object> mapItem = (Map<String, Object>) item;
                        JSONObject jsonItem = new JSONObject();
                        for (Map.Entry<String, Object> mapEntry : mapItem.entrySet()) {
                            jsonItem.put(mapEntry.getKey(), mapEntry.getValue());
                        }
                        jsonArray.put(jsonItem);
                    } else {
                        // List元素是基本类型的情况
                        jsonArray.put(item);
                    }
                }
                fieldsObject.put(entry.getKey(), jsonArray);
            } else {
                // 基本类型（String, int, boolean等）
                fieldsObject.put(entry.getKey(), value);
            }
        }
    }
}
