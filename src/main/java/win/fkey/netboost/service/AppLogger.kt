/*
 * Edits the sessionInfo object inside app.json, kept in a boost_logs folder under the app's
 * external files directory, through one per-process singleton. Each public update goes through
 * safeUpdateAppJson. It holds one ReentrantLock while it reads and parses the file, lets a lambda
 * change sessionInfo, and writes the whole root back through a synced temp file and a move.
 * Timestamps are rebuilt from the stored boostStartTime plus the elapsedRealtime time passed since
 * the stored elapsedRealtime value. Errors are logged through VLog and swallowed. No method here
 * creates app.json, so a missing file or a missing sessionInfo makes every update a no-op.
 */
package win.fkey.netboost.service

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.talratec.sdk.VLog
import java.io.File
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * App 层日志文件管理类（仅负责 app.json）
 * 
 * 负责：
 * - app.json 文件的读写、更新
 * 
 * 设计为单例，文件读写通过锁串行化。
 */
class AppLogger private constructor(context: Context) {

        companion object {
        private const val LOG_FOLDER = "boost_logs"

        private const val CURRENT_APP_LOG_FILE = "app.json"
        private const val APP_LOG_TMP_SUFFIX = ".tmp"

                /**
                 * Pause before the single retry that readAppJsonFile makes when the file reads
                 * back empty or blank.
                 */
                private const val READ_RETRY_DELAY_MS = 50L

        /**
         * Volatile so the unlocked first check in getInstance sees a fully built instance.
         */
        @Volatile
        private var instance: AppLogger? = null

        /**
         * Only the first caller's context builds the instance; later calls return it and ignore
         * their argument.
         */
        fun getInstance(context: Context): AppLogger {
            return instance ?: synchronized(this) {
                instance ?: AppLogger(context).also { instance = it }
            }
        }
    }

    /**
     * Stored as the application context so the singleton does not keep the Activity or Service
     * that created it.
     */
    private val appContext: Context = context.applicationContext

    // reentrant lock to serialize file read/write across threads
        private val fileLock = ReentrantLock()

    /**
     * 获取 app.json 文件路径
     */
    private fun getAppLogFile(): File {
        // Creates boost_logs on demand; the mkdirs result is not checked here, so a failure shows
        // up later as a missing file or a write error.
        val dir = File(appContext.getExternalFilesDir(""), LOG_FOLDER)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, CURRENT_APP_LOG_FILE)
    }

    /**
     * 读取 app.json 文件（文件为空时重试一次）
     * @return 解析后的 JSONObject，失败时抛出异常
     */
    @Throws(Exception::class)
    private fun readAppJsonFile(): JSONObject {
        var lastException: Exception? = null

        // Two attempts. Only an 'empty' error on the first attempt sleeps and retries. A missing
        // file, a read error or bad JSON is rethrown at once, and an empty file on the second
        // attempt is rethrown too.
        repeat(2) { attempt ->
            try {
                val appLogFile = getAppLogFile()

                if (!appLogFile.exists()) {
                    throw IOException("app.json file does not exist")
                }

                val content = appLogFile.readText().trim()

                if (content.isEmpty()) {
                    throw IOException("app.json file is empty")
                }

                return JSONObject(content)
            } catch (e: Exception) {
                lastException = e

                // The retry depends on the message text, so any exception whose message contains
                // "empty" on the first pass is retried.
                if (attempt == 0 && e.message?.contains("empty") == true) {
                    Thread.sleep(READ_RETRY_DELAY_MS)
                } else {
                    throw e
                }
            }
        }

        throw lastException ?: IOException("read app.json failed")
    }

        /**
         * Atomic write with sync.
         */
    @Throws(IOException::class, JSONException::class)
    private fun writeAppJsonFile(appData: JSONObject) {
        val appLogFile = getAppLogFile()
        // Pretty-printed with an indent of 2; toString(2) can throw JSONException, which this
        // method declares.
        val content = appData.toString(2)

        // A blank payload is logged and dropped, so the existing app.json is not overwritten with
        // nothing.
        if (content.isBlank()) {
            VLog.e("writeAppJsonFile: refuse to write blank content")
            return
        }

        val parent = appLogFile.parentFile ?: throw IOException("app.json parent directory is null")
        if (!parent.exists() && !parent.mkdirs()) {
            throw IOException("failed to create log directory: ${parent.path}")
        }

        // Fixed temp name app.json.tmp in the same directory as the target; callers hold fileLock,
        // so two writers never share it.
        val tempFile = File(parent, "${CURRENT_APP_LOG_FILE}${APP_LOG_TMP_SUFFIX}")
        val contentBytes = content.toByteArray(Charsets.UTF_8)

        try {
            try {
                // On API 26 and later the temp file is written with SYNC, so its bytes are flushed
                // before it replaces app.json.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    java.nio.file.Files.write(
                        tempFile.toPath(),
                        contentBytes,
                        java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                        java.nio.file.StandardOpenOption.SYNC
                    )
                } else {
                    // java.nio.file is not available below API 26, so the temp file is copied over
                    // app.json instead of moved. The early return still runs the finally block
                    // that deletes the temp file.
                    tempFile.writeText(content)
                    tempFile.copyTo(appLogFile, overwrite = true)
                    return
                }

                try {
                    // Replaces app.json with the synced temp file; if the move throws, the same
                    // bytes are written straight into app.json instead.
                    java.nio.file.Files.move(
                        tempFile.toPath(),
                        appLogFile.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (e: Exception) {
                    VLog.w("writeAppJsonFile: move failed, fallback direct write: ${e.message}")
                    writeAppJsonBytesToTarget(appLogFile, contentBytes, tempFile)
                }
            } catch (e: Exception) {
                VLog.e("writeAppJsonFile failed: ${e.message}")
                throw e
            }
        } finally {
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    @Throws(IOException::class)
    private fun writeAppJsonBytesToTarget(appLogFile: File, bytes: ByteArray, tempFile: File) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                java.nio.file.Files.write(
                    appLogFile.toPath(),
                    bytes,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                    java.nio.file.StandardOpenOption.SYNC
                )
            } else {
                appLogFile.writeBytes(bytes)
            }
        } catch (fallbackError: Exception) {
            // The temp file still exists here because the caller's finally block has not run yet.
            // A zero-length temp file is not used, and the original error propagates.
            if (tempFile.exists() && tempFile.length() > 0L) {
                VLog.w("writeAppJsonFile: direct write failed, copy from .tmp: ${fallbackError.message}")
                tempFile.copyTo(appLogFile, overwrite = true)
            } else {
                throw fallbackError
            }
        }
    }

    /**
     * 安全的 app.json 更新操作（带锁和 JSON 验证）
     * @param operationName 操作名称（用于日志）
     * @param update lambda function to process the sessionInfo JSONObject
     */
    private fun safeUpdateAppJson(operationName: String, update: (JSONObject) -> Unit) {
        // The whole read-modify-write runs under fileLock, so concurrent updates cannot interleave
        // and overwrite each other's fields.
        fileLock.withLock {
            try {
                val root = readAppJsonFile()
                val sessionInfo = root.optJSONObject("sessionInfo")
                // Without sessionInfo nothing is written and the update lambda never runs.
                if (sessionInfo == null) {
                    VLog.w("$operationName sessionInfo not found in app.json")
                    return
                }

                // An exception from the lambda returns before writing, so any partial in-memory
                // change to sessionInfo is discarded.
                try {
                    update(sessionInfo)
                } catch (e: Exception) {
                    VLog.e("$operationName Error in update callback: ${e.message}")
                    return
                }

                writeAppJsonFile(root)
                VLog.i("$operationName successfully updated app.json")
            } catch (e: Exception) {
                // Read, parse and write errors are only logged; callers get no signal that the
                // update failed.
                VLog.e("$operationName Error updating app.json: ${e.message}")
            }
        }
    }

    /**
     * 安全地向 JSONObject 写入值（避免 null 崩溃）
     */
    private fun safePut(jsonObject: JSONObject?, key: String, value: Any?, operationName: String) {
        if (jsonObject == null) {
            VLog.e("$operationName JSONObject is null, cannot put key: $key")
            return
        }

        // Every value type reaches the same put call. A put that throws is logged and skipped, so
        // the calling lambda continues with its later keys.
        try {
            if (value is Number) {
                jsonObject.put(key, value)
            } else if (value is String) {
                jsonObject.put(key, value)
            } else if (value is Boolean) {
                jsonObject.put(key, value)
            } else {
                jsonObject.put(key, value)
            }
        } catch (e: Exception) {
            VLog.e("$operationName Failed to put key '$key' with value '$value': ${e.message}")
        }
    }

    // ========== 公共 API 方法 ==========

        /** Update app boost stop time into app log file (current session). */
    fun updateAppJsonStopTime() {
        safeUpdateAppJson(operationName = "updateAppJsonStopTime") { sessionInfo ->
            val boostStartMs = sessionInfo.optLong("boostStartTime", 0L)
            val boostSuccessTimeMs = sessionInfo.optLong("boostSuccessTime", 0L)
            val lastElapsedMs = sessionInfo.optLong("elapsedRealtime", 0L)
            // A missing or zero start throws inside the lambda; safeUpdateAppJson logs it and
            // skips the write.
            if (boostStartMs == 0L) {
                throw RuntimeException("boostStartTime not found or invalid in app.json")
            }
            var stopTimeMs = (SystemClock.elapsedRealtime() - lastElapsedMs) + boostStartMs

                        // Duration counts from boostSuccessTime when it is set, otherwise from
                        // boostStartTime. The stop time is clamped so it never falls before that
                        // base, which keeps the duration from going negative. Example: success
                        // 1,020,000 and stop 1,060,000 give 40 seconds, using integer division.
                        val durationSec = if (boostSuccessTimeMs != 0L) {
                stopTimeMs = max(stopTimeMs, boostSuccessTimeMs)
                                (stopTimeMs - boostSuccessTimeMs) / 1000
            } else {
                stopTimeMs = max(stopTimeMs, boostStartMs)
                                (stopTimeMs - boostStartMs) / 1000
            }

            safePut(sessionInfo, "boostStopTime", stopTimeMs, "updateAppJsonStopTime")
            safePut(sessionInfo, "boostDuration", durationSec, "updateAppJsonStopTime")
        }
    }

    /** Persist boost success/failure into app log file (current session). */
    fun updateAppJsonStatusInfo(success: Boolean, errorCode: Int) {
        safeUpdateAppJson(operationName = "updateAppJsonStatusInfo") { sessionInfo ->
            safePut(sessionInfo, "success", success, "updateAppJsonStatusInfo")
            safePut(sessionInfo, "errorCode", errorCode, "updateAppJsonStatusInfo")
            val boostStartMs = sessionInfo.optLong("boostStartTime", 0L)
            val lastElapsedMs = sessionInfo.optLong("elapsedRealtime", 0L)
            if (boostStartMs == 0L) {
                throw RuntimeException("boostStartTime not found or invalid in app.json")
            }

            var successTimeMs = boostStartMs + (SystemClock.elapsedRealtime() - lastElapsedMs)

            if (success) {
                                val maxBoostSuccessDelayMs = 3L * 60L * 1000L
                                // A success time before the start, or more than 180,000 ms after
                                // it, is replaced by the start time. Example: start 1,000,000 and
                                // a computed 1,200,000 is past 1,180,000, so 1,000,000 is stored.
                                successTimeMs = if (successTimeMs < boostStartMs || successTimeMs - maxBoostSuccessDelayMs > boostStartMs) {
                    boostStartMs
                } else {
                    successTimeMs
                }
                // On success the stop time equals the success time and the duration is reset to 0,
                // until updateAppJsonStopTime recomputes both.
                safePut(sessionInfo, "boostSuccessTime", successTimeMs, "updateAppJsonStatusInfo")
                safePut(sessionInfo, "boostStopTime", successTimeMs, "updateAppJsonStatusInfo")
                safePut(sessionInfo, "boostDuration", 0, "updateAppJsonStatusInfo")
            }
        }
    }

    /** Update download duration into app log file. */
    fun updateAppJsonDownloadDuration(downloadDuration: Long) {
        safeUpdateAppJson(operationName = "updateAppJsonDownloadDuration") { sessionInfo ->
            safePut(sessionInfo, "boostDownloadDuration", downloadDuration, "updateAppJsonDownloadDuration")
        }
    }

    /** Update errorCode into app log file. */
    fun updateAppJsonCode(code: Int) {
        // Writes errorCode alone; updateAppJsonStatusInfo also writes errorCode, so whichever call
        // runs later wins.
        safeUpdateAppJson(operationName = "updateAppJsonCode") { sessionInfo ->
            safePut(sessionInfo, "errorCode", code, "updateAppJsonCode")
        }
    }

    /**
     * 若 app.json 记录了倒计时模式用户选项，返回自动停止的延迟毫秒（额外 1 秒缓冲）；否则 null。
     */
    fun computeCountdownAutoStopDelayMs(): Long? {
        // Reads under the same lock as the updates, so it never sees a half-applied change made
        // through this instance.
        return fileLock.withLock {
            try {
                val root = readAppJsonFile()
                val sessionInfo = root.optJSONObject("sessionInfo") ?: return@withLock null
                val timerMode = sessionInfo.optString("timerMode", "elapsed")
                if (timerMode != "countdown") return@withLock null
                val minutes = sessionInfo.optInt("countdownMinutes", 0)
                if (minutes <= 0) return@withLock null
                // Example: countdown mode with 30 minutes gives 30 × 60,000 + 1,000 = 1,801,000
                // ms. Elapsed mode, non-positive minutes, a missing sessionInfo or any read error
                // give null.
                minutes * 60L * 1000L + 1000L
            } catch (e: Exception) {
                VLog.w("computeCountdownAutoStopDelayMs: ${e.message}")
                null
            }
        }
    }
}
