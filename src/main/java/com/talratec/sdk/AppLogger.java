/*
 * Keeps the sessionInfo object inside boost_logs/app.json up to date through one process-wide
 * instance. Every public update goes through safeUpdateAppJson, which holds fileLock while it
 * reads the whole file, hands the sessionInfo node to a callback, and rewrites the file only if
 * the callback finishes without throwing. The callbacks set error codes, download duration,
 * success flags and stop times, taking the current time from a server time plus an
 * elapsed-realtime offset when one is available. The file must already exist and contain
 * sessionInfo, or the update is logged and dropped.
 */
package com.talratec.sdk;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AppLogger {
    private final Context context;
    private static final String LOG_FOLDER = "boost_logs";
    private static final String CURRENT_APP_LOG_FILE = "app.json";
    private static final int BUFFER_SIZE = 8192;

    // 保存的时间基准（服务时间与对应的开机时长）
    private long appServiceTime = 0L;
    /**
     * Time base saved by updateAppJsonStatusInfo when it gets no server time, and reused by
     * updateAppJsonStopTime. Both fields are touched only inside callbacks, so only under
     * fileLock; zero in either means no base.
     */
    private long appElapsedRealtime = 0L;

    /**
     * volatile so the double-checked getInstance hands other threads a fully built object.
     */
    private static volatile AppLogger instance;
    // 文件锁，确保同一时间只有一个线程操作app.json
    private final ReentrantLock fileLock = new ReentrantLock();

    private AppLogger(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Lazy double-checked creation: only the first caller's context is used, and contexts passed
     * later are ignored.
     */
    public static AppLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (AppLogger.class) {
                if (instance == null) {
                    instance = new AppLogger(context);
                }
            }
        }
        return instance;
    }

    private File getAppLogFile() {
        // The directory is created on demand, but the mkdirs result is not checked, so a failed
        // create shows up later as a missing file on read.
        File logDir = new File(context.getExternalFilesDir(""), LOG_FOLDER);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return new File(logDir, CURRENT_APP_LOG_FILE);
    }

    // 安全读取文件内容
    private JSONObject readAppJsonFile() throws Exception {
        File appLogFile = getAppLogFile();
        if (!appLogFile.exists()) {
            throw new IOException("app.json file does not exist");
        }

        // Capacity is only a hint taken from the byte length; the loop appends chars until read
        // returns -1.
        StringBuilder jsonBuilder = new StringBuilder((int) appLogFile.length());
        try (FileReader reader = new FileReader(appLogFile)) {
            char[] buffer = new char[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = reader.read(buffer)) != -1) {
                jsonBuilder.append(buffer, 0, bytesRead);
            }
        }

        String jsonStr = jsonBuilder.toString();
        // A missing file and an empty file both raise IOException, which safeUpdateAppJson logs as
        // an update error.
        if (jsonStr.isEmpty()) {
            throw new IOException("app.json file is empty");
        }

        return new JSONObject(jsonStr);
    }

    // 安全写入文件
    private void writeAppJsonFile(JSONObject appJson) throws Exception {
        File appLogFile = getAppLogFile();
        // FileWriter truncates and rewrites the whole file; the JSON is indented by 2 spaces.
        try (FileWriter w = new FileWriter(appLogFile)) {
            w.write(appJson.toString(2));
            w.flush();
        }
    }

    // 统一的app.json更新方法，减少重复代码
    private void safeUpdateAppJson(UpdateCallback callback, String methodName) {
        // 获取文件锁，确保同一时间只有一个线程操作文件
        fileLock.lock();

        // Read, callback and write all run while the lock is held, so two updates through this
        // instance cannot interleave and lose each other's changes; finally always unlocks.
        try {
            JSONObject appJson = readAppJsonFile();
            JSONObject node = appJson.optJSONObject("sessionInfo");

            if (node != null) {
                try {
                    // A throwing callback returns before the write, so none of its in-memory
                    // changes reach the file.
                    callback.update(node);
                } catch (Exception updateEx) {
                    VLog.e(methodName + " Error in update callback: " + updateEx.getMessage());
                    return;
                }

                // The whole document is written back because node is a live part of appJson.
                writeAppJsonFile(appJson);
                VLog.i(methodName + " successfully updated app.json");
            } else {
                VLog.w(methodName + " sessionInfo not found in app.json");
            }
        } catch (Exception e) {
            VLog.e(methodName + " Error updating app.json: " + e.getMessage());
        } finally {
            fileLock.unlock();
        }
    }

    // 安全的put操作，避免null值
    private void safePut(JSONObject json, String key, Object value, String methodName) {
        // Put failures are logged and swallowed, so a callback keeps going and its later puts
        // still apply.
        if (json == null) {
            VLog.e(methodName + " JSONObject is null, cannot put key: " + key);
            return;
        }

        try {
            json.put(key, value);
        } catch (Exception e) {
            VLog.e(methodName + " Failed to put key '" + key + "' with value '" + value + "': " + e.getMessage());
        }
    }

    public void updateAppJsonStopTime(long loggerAppServiceTimeMillis, long loggerAppElapsedRealtime) {
        safeUpdateAppJson(node -> {
            // optLong gives 0 for a missing or non-numeric key, so 0 means absent here.
            final long boostStartTime = node.optLong("boostStartTime", 0L);
            final long boostSuccessTime = node.optLong("boostSuccessTime", 0L);

            if (boostStartTime == 0L) {
                throw new RuntimeException("boostStartTime not found or invalid in app.json");
            }

            // Starts from the device clock, then uses server time plus elapsed realtime when a
            // base exists, the caller's pair first and the saved pair second. Example: server time
            // 1,000,000 ms taken at elapsed 50,000, now elapsed 53,000, gives 1,003,000.
            long currentTimestamp = System.currentTimeMillis();

            // 确定当前时间戳
            if (loggerAppServiceTimeMillis != 0L && loggerAppElapsedRealtime != 0L) {
                // 使用传入的参数计算
                final long elapsedSinceBase = SystemClock.elapsedRealtime() - loggerAppElapsedRealtime;
                currentTimestamp = loggerAppServiceTimeMillis + elapsedSinceBase;
            } else if (appServiceTime != 0L && appElapsedRealtime != 0L) {
                // 使用已保存的时间基准计算
                final long elapsedSinceReference = SystemClock.elapsedRealtime() - appElapsedRealtime;
                currentTimestamp = appServiceTime + elapsedSinceReference;
            }

            // 根据是否有boostSuccessTime计算停止时间和持续时间
            long finalTimestamp;
            long boostDuration;
            // Duration counts from boostSuccessTime when present, else from boostStartTime, and
            // the stop time is clamped so it never precedes that base. Example: success 1,000,000
            // and current 1,125,500 give duration 125 s, because integer division drops the 0.5 s;
            // current 990,000 is clamped to 1,000,000, giving duration 0.
            if (boostSuccessTime != 0L) {
                // 如果有boostSuccessTime，以boostSuccessTime为基准计算持续时间
                if (currentTimestamp < boostSuccessTime) {
                    currentTimestamp = boostSuccessTime;
                }
                finalTimestamp = currentTimestamp;
                boostDuration = (finalTimestamp - boostSuccessTime) / 1000L;
            } else {
                // 如果没有boostSuccessTime，以boostStartTime为基准计算持续时间
                if (currentTimestamp < boostStartTime) {
                    currentTimestamp = boostStartTime;
                }
                finalTimestamp = currentTimestamp;
                boostDuration = (finalTimestamp - boostStartTime) / 1000L;
            }

            // 安全地设置字段
            safePut(node, "boostStopTime", finalTimestamp, "updateAppJsonStopTime");
            safePut(node, "boostDuration", boostDuration, "updateAppJsonStopTime");
        }, "updateAppJsonStopTime");
    }

    public void updateAppJsonStatusInfo(boolean success, int code, long loggerAppServiceTimeMillis, long loggerAppElapsedRealtime) {
        safeUpdateAppJson(node -> {
            // 设置状态字段
            safePut(node, "success", success, "updateAppJsonStatusInfo");
            safePut(node, "errorCode", code, "updateAppJsonStatusInfo");

            // success and errorCode are already set, but if this check throws, nothing is written,
            // so they are lost as well.
            final long boostStartTime = node.optLong("boostStartTime", 0L);

            if (boostStartTime == 0L) {
                throw new RuntimeException("boostStartTime not found or invalid in app.json");
            }

            // Device clock is the fallback. When the caller gives no server time, this reading and
            // the current realtime are saved as the base that later stop-time updates reuse.
            long currentTimestamp = System.currentTimeMillis();

            // 确定当前时间戳
            if (loggerAppServiceTimeMillis != 0L && loggerAppElapsedRealtime != 0L) {
                // 使用传入的参数计算
                currentTimestamp = loggerAppServiceTimeMillis + (SystemClock.elapsedRealtime() - loggerAppElapsedRealtime);
            } else {
                // 保存当前时间基准
                appServiceTime = currentTimestamp;
                appElapsedRealtime = SystemClock.elapsedRealtime();
            }

            if (success) {
                // 应用3分钟规则：当前时间在开始后3分钟内则使用当前时间，否则使用开始时间
                long finalTimestamp = boostStartTime;

                final long THREE_MIN_MS = 3 * 60 * 1000L;
                // Current time is used only within [start, start + 180,000 ms]; anything outside,
                // including a time before start, falls back to start. Example: start 1,000,000
                // with current 1,100,000 keeps 1,100,000; current 1,200,000 gives 1,000,000.
                if (currentTimestamp >= boostStartTime && currentTimestamp - THREE_MIN_MS <= boostStartTime) {
                    finalTimestamp = currentTimestamp;
                }

                // 安全地设置字段
                safePut(node, "boostSuccessTime", finalTimestamp, "updateAppJsonStatusInfo");
                safePut(node, "boostStopTime", finalTimestamp, "updateAppJsonStatusInfo");
                // On success, stop time equals success time and duration resets to 0. On failure,
                // these three fields are left untouched.
                safePut(node, "boostDuration", 0, "updateAppJsonStatusInfo");
            }
        }, "updateAppJsonStatusInfo");
    }

    public void updateAppJsonDownloadDuration(long durationSeconds) {
        // Like every updater here, this does nothing but log when app.json or its sessionInfo is
        // missing.
        safeUpdateAppJson(node ->
                safePut(node, "boostDownloadDuration", durationSeconds, "updateAppJsonDownloadDuration"),
                "updateAppJsonDownloadDuration");
    }

    public void updateAppJsonCode(int code) {
        safeUpdateAppJson(node ->
                safePut(node, "errorCode", code, "updateAppJsonCode"),
                "updateAppJsonCode");
    }

    /**
     * 回调接口
     */
    private interface UpdateCallback {
        void update(JSONObject node) throws Exception;
    }

}
