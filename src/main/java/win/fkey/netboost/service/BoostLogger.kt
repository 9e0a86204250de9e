/*
 * Keeps one in-memory JSON session of boost measurements and core status, and rewrites it as
 * indented JSON to a fixed file under the app's external files directory after each change. init
 * must run first: it stores the context, deletes any earlier file and builds the skeleton with a
 * performanceData section (metrics array, summary, interval) and an empty coreStatus section. The
 * public writers take the write lock, change currentSession and save while still holding the lock,
 * so the file never shows a half-applied edit. updatePerformanceSummary reads the metrics array,
 * feeds four accumulators and writes averages, stability scores and improvement percentages back
 * into the session. Errors inside the locked blocks are logged through VLog and not passed to the
 * caller.
 */
package win.fkey.netboost.service

import android.content.Context
import com.talratec.sdk.VLog
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * A process-wide singleton: the private constructor means instances come only from getInstance, so
 * every caller shares one session and one lock.
 */
class BoostLogger private constructor() {
    companion object {
        private const val LOG_FOLDER = "boost_logs"
        private const val CURRENT_LOG_FILE = "core.json"
        /**
         * Starting size of each accumulator's sample lists; they still grow past it when there are
         * more metrics.
         */
        private const val INITIAL_CAPACITY = 16 // 初始容量

        /**
         * Volatile so that a thread reading a non-null instance outside the lock sees a fully
         * built object.
         */
        @Volatile
        private var instance: BoostLogger? = null

        /**
         * Double-checked locking: the first check skips the monitor once the instance exists, and
         * the second check under synchronized(this) keeps two racing first callers from building
         * two instances.
         */
        fun getInstance(): BoostLogger {
            return instance ?: synchronized(this) {
                instance ?: BoostLogger().also { instance = it }
            }
        }
    }

    private val lock = ReentrantReadWriteLock()
    /**
     * Set only by init; code that reaches it before init throws, which the try blocks log, but
     * getCurrentLogFilePath has no catch and throws to its caller.
     */
    private lateinit var appContext: Context

    /**
     * The live document; it is read and written only under lock, and it is replaced as a whole by
     * initSession and release.
     */
    private var currentSession = JSONObject()

    /**
     * Keeps the application context rather than the one passed in; calling init again starts a new
     * session and discards all data held so far, in memory and on disk.
     */
    fun init(context: Context, autoPingInterval: Int) {
        appContext = context.applicationContext
        initSession(autoPingInterval)
    }

    private fun initSession(autoPingInterval: Int) {
        lock.write {
            try {
                val externalDir = appContext.getExternalFilesDir("")
                val logDir = File(externalDir, LOG_FOLDER)
                if (!logDir.exists()) {
                    logDir.mkdirs()
                }

                val currentLogFile = File(logDir, CURRENT_LOG_FILE)
                // Deleting the old file means each init starts from an empty session rather than
                // continuing the previous run.
                if (currentLogFile.exists()) {
                    currentLogFile.delete()
                }

                val jsonObject = JSONObject()
                val performanceData = JSONObject()
                performanceData.put("boostPerformanceMetrics", JSONArray())
                // The summary starts empty and is replaced as a whole each time
                // updatePerformanceSummary finds at least one metric.
                performanceData.put("performanceSummary", JSONObject())
                performanceData.put("dataCollectionInterval", autoPingInterval)
                jsonObject.put("performanceData", performanceData)
                jsonObject.put("coreStatus", JSONObject())
                currentSession = jsonObject
                // Saving the skeleton right away makes the file exist before the first metric
                // arrives.
                saveSessionUnlocked()
            } catch (e: Exception) {
                VLog.e("Init session error: ${e.message}")
            }
        }
    }

    /**
     * The path is split at the first dot only, so "performanceData.boostPerformanceMetrics"
     * targets the array that updatePerformanceSummary reads, while "a.b.c" uses "b.c" as a literal
     * key. A missing section makes the call do nothing; a missing array is created.
     */
    fun appendToArray(path: String, data: JSONObject?) {
        if (data == null || path.isEmpty()) return

        lock.write {
            try {
                val parts = path.split(".", limit = 2)
                if (parts.size != 2) {
                    // Thrown only to reach the catch below, which logs it; the caller gets no
                    // error back.
                    throw IllegalArgumentException("Invalid path format. Use 'section.arrayName'")
                }
                val sectionName = parts[0]
                val arrayName = parts[1]
                // This return leaves appendToArray from inside the inline write block; the block
                // still releases the lock, and nothing is saved.
                val section = currentSession.optJSONObject(sectionName) ?: return
                val array = section.optJSONArray(arrayName) ?: JSONArray().also {
                    section.put(arrayName, it)
                }
                array.put(data)
                saveSessionUnlocked()
            } catch (e: Exception) {
                VLog.e("Append to array error: ${e.message}")
            }
        }
    }

    /**
     * Replaces a whole top-level section; if performanceData is replaced by an object without
     * boostPerformanceMetrics, the next appendToArray recreates that array.
     */
    fun setSection(section: String, data: JSONObject?) {
        if (data == null || section.isEmpty()) return
        lock.write {
            try {
                currentSession.put(section, data)
                saveSessionUnlocked()
            } catch (e: Exception) {
                VLog.e("Set section error: ${e.message}")
            }
        }
    }

    /**
     * Malformed text makes the JSONObject constructor throw, which is logged, and the session
     * stays unchanged.
     */
    fun mergeJson(jsonString: String?) {
        if (jsonString.isNullOrEmpty()) return
        lock.write {
            try {
                val newData = JSONObject(jsonString)
                mergeJsonObject(currentSession, newData)
                saveSessionUnlocked()
            } catch (e: Exception) {
                VLog.e("Merge json error: ${e.message}")
            }
        }
    }

    /**
     * Deep merge: keys missing from target are added, two objects are merged recursively, two
     * arrays are concatenated, and any other pair lets the source value win. Example: target
     * {"a":{"x":1},"l":[1]} with source {"a":{"y":2},"l":[2],"b":3} becomes
     * {"a":{"x":1,"y":2},"l":[1,2],"b":3}.
     */
    private fun mergeJsonObject(target: JSONObject, source: JSONObject) {
        source.keys().forEach { key ->
            val sourceValue = source.get(key)
            if (!target.has(key)) {
                target.put(key, sourceValue)
            } else {
                val targetValue = target.get(key)
                when {
                    sourceValue is JSONObject && targetValue is JSONObject -> {
                        mergeJsonObject(targetValue, sourceValue)
                    }
                    sourceValue is JSONArray && targetValue is JSONArray -> {
                        mergeJsonArray(targetValue, sourceValue)
                    }
                    else -> {
                        // Also covers mismatched types, such as an object in target and a number
                        // in source: the source value replaces the target value.
                        target.put(key, sourceValue)
                    }
                }
            }
        }
    }

    /**
     * Appends without checking for duplicates, so merging the same array twice doubles its
     * entries.
     */
    private fun mergeJsonArray(target: JSONArray, source: JSONArray) {
        for (i in 0 until source.length()) {
            target.put(source.get(i))
        }
    }

    /**
     * Replaces, rather than merges, the named child of an existing section; like appendToArray, it
     * splits at the first dot and does nothing when the section is missing.
     */
    fun updateObject(path: String, data: JSONObject?) {
        if (data == null || path.isEmpty()) return

        lock.write {
            try {
                val parts = path.split(".", limit = 2)
                if (parts.size != 2) {
                    throw IllegalArgumentException("Invalid path format. Use 'section.objectName'")
                }
                val sectionName = parts[0]
                val objectName = parts[1]
                val section = currentSession.optJSONObject(sectionName) ?: return
                section.put(objectName, data)
                saveSessionUnlocked()
            } catch (e: Exception) {
                VLog.e("Update object error: ${e.message}")
            }
        }
    }

    /**
     * Accepts any depth of two or more segments. The first segment must name an existing top-level
     * section or nothing happens; the middle segments are created as needed. Example:
     * "coreStatus.net.state" sets coreStatus.net.state and creates net if absent.
     */
    fun updateField(path: String, value: Any?) {
        if (value == null || path.isEmpty()) return

        lock.write {
            try {
                val parts = path.split(".")
                if (parts.size < 2) {
                    throw IllegalArgumentException("Invalid path format. Use 'section.objectName.fieldName'")
                }
                val sectionName = parts[0]
                val section = currentSession.optJSONObject(sectionName) ?: return
                if (parts.size == 2) {
                    section.put(parts[1], value)
                } else {
                    var current: JSONObject = section
                    for (i in 1 until parts.size - 1) {
                        val key = parts[i]
                        // A middle key that holds a non-object value is overwritten with a new
                        // empty object, and the old value is lost.
                        current = current.optJSONObject(key) ?: JSONObject().also {
                            current.put(key, it)
                        }
                    }
                    current.put(parts.last(), value)
                }
                saveSessionUnlocked()
            } catch (e: Exception) {
                VLog.e("Update field error: ${e.message}")
            }
        }
    }

    /**
     * All entries are applied under one write lock and saved once, in the map's iteration order. A
     * path with fewer than two segments throws partway through, so earlier entries stay in memory
     * but are not saved until a later write.
     */
    fun updateFields(updates: Map<String, Any?>?) {
        if (updates.isNullOrEmpty()) return

        lock.write {
            try {
                updates.entries.forEach { (path, value) ->
                    updateFieldUnlocked(path, value)
                }
                saveSessionUnlocked()
            } catch (e: Exception) {
                VLog.e("Update fields error: ${e.message}")
            }
        }
    }

    /**
     * Same path rules as updateField, but without lock or save; callers must already hold the
     * write lock and save afterward.
     */
    private fun updateFieldUnlocked(path: String, value: Any?) {
        if (value == null || path.isEmpty()) return
        val parts = path.split(".")
        if (parts.size < 2) {
            throw IllegalArgumentException("Invalid path format")
        }
        val sectionName = parts[0]
        val section = currentSession.optJSONObject(sectionName) ?: return
        if (parts.size == 2) {
            section.put(parts[1], value)
        } else {
            var current: JSONObject = section
            for (i in 1 until parts.size - 1) {
                val key = parts[i]
                current = current.optJSONObject(key) ?: JSONObject().also {
                    current.put(key, it)
                }
            }
            current.put(parts.last(), value)
        }
    }

    /**
     * Callers must hold the lock. It rewrites the whole file each time, so cost grows with the
     * session size. It does not recreate the folder: if the folder is gone, writeText throws and
     * the error is only logged.
     */
    private fun saveSessionUnlocked() {
        try {
            val externalDir = appContext.getExternalFilesDir("")
            val logDir = File(externalDir, LOG_FOLDER)
            val file = File(logDir, CURRENT_LOG_FILE)
            file.writeText(currentSession.toString(2))
        } catch (e: Exception) {
            VLog.e("Save session error: ${e.message}")
        }
    }

    /**
     * Rebuilds the summary from every stored metric on each call. With no section, no array or an
     * empty array it returns early and the previous summary stays in place.
     */
    fun updatePerformanceSummary() {
        lock.write {
            try {
                val performanceData = currentSession.optJSONObject("performanceData") ?: return
                val metricsArray = performanceData.optJSONArray("boostPerformanceMetrics") ?: return
                if (metricsArray.length() == 0) return

                val rawAcc = PingSummaryAccumulator()
                val directAcc = PingSummaryAccumulator()
                val boostAcc = PingSummaryAccumulator()
                val localAcc = PingSummaryAccumulator()

                var i = 0
                val length = metricsArray.length()
                while (i < length) {
                    val metric = metricsArray.optJSONObject(i)
                    if (metric != null) {
                        processMetric(metric, rawAcc, directAcc, boostAcc, localAcc)
                    }
                    i++
                }

                val summaryJson = calculateSummary(rawAcc, directAcc, boostAcc, localAcc)
                performanceData.put("performanceSummary", summaryJson)
                saveSessionUnlocked()
            } catch (e: Exception) {
                VLog.e("Update performance summary error: ${e.message}")
            }
        }
    }

    /**
     * Each of raw, direct, boost and local is optional per metric, and local reads "pingAvg"
     * instead of "ping". A missing ping becomes 0 and is not counted, but a missing packetLoss
     * becomes 0 and is counted as a zero-loss sample.
     */
    private fun processMetric(
        metric: JSONObject,
        rawAcc: PingSummaryAccumulator,
        directAcc: PingSummaryAccumulator,
        boostAcc: PingSummaryAccumulator,
        localAcc: PingSummaryAccumulator
    ) {
        // 处理 raw 指标
        metric.optJSONObject("raw")?.let { raw ->
            val ping = raw.optInt("ping", 0)
            val protocol = raw.optString("protocol", "")
            val adjustedPing = adjustPingByProtocol(ping, protocol)
            rawAcc.addSample(adjustedPing, raw.optInt("packetLoss", 0))
        }

        // 处理 direct 指标
        metric.optJSONObject("direct")?.let { direct ->
            val ping = direct.optInt("ping", 0)
            val protocol = direct.optString("protocol", "")
            val adjustedPing = adjustPingByProtocol(ping, protocol)
            directAcc.addSample(adjustedPing, direct.optInt("packetLoss", 0))
        }

        // 处理 boost 指标
        metric.optJSONObject("boost")?.let { boost ->
            val ping = boost.optInt("ping", 0)
            val protocol = boost.optString("protocol", "")
            val adjustedPing = adjustPingByProtocol(ping, protocol)
            boostAcc.addSample(adjustedPing, boost.optInt("packetLoss", 0))
        }

        // 处理 local 指标
        metric.optJSONObject("local")?.let { local ->
            val ping = local.optInt("pingAvg", 0)
            val protocol = local.optString("protocol", "")
            val adjustedPing = adjustPingByProtocol(ping, protocol)
            localAcc.addSample(adjustedPing, local.optInt("packetLoss", 0))
        }
    }

    /**
     * Matches "tcp" in any letter case and truncates toward zero. Example: 145 becomes 43.5, then
     * 43; a TCP ping of 3 becomes 0, which addSample then drops as not valid.
     */
    private fun adjustPingByProtocol(ping: Int, protocol: String): Int {
        if (protocol.equals("tcp", ignoreCase = true) && ping > 0) {
            // tcp 的 ping 按 0.3 倍折算
            return (ping * 0.3).toInt()
        }
        return ping
    }

    private fun calculateSummary(
        rawAcc: PingSummaryAccumulator,
        directAcc: PingSummaryAccumulator,
        boostAcc: PingSummaryAccumulator,
        localAcc: PingSummaryAccumulator
    ): JSONObject {
        // Each key is written only when its accumulator has samples, so a missing key means no
        // data rather than zero.
        val summaryJson = JSONObject()

        // Raw指标（原始监控指标）
        if (rawAcc.validPingSamples > 0) {
            // Totals are Double, so this divides without truncation: 305 over 3 samples gives
            // 101.67, stored as 102.0.
            val avgRawPing = rawAcc.totalPing / rawAcc.validPingSamples
            summaryJson.put("avgRawPing", round(avgRawPing))
            summaryJson.put("rawPingSampleCount", rawAcc.validPingSamples)
        }

        if (rawAcc.validPacketLossSamples > 0) {
            val avgRawPacketLoss = rawAcc.totalPacketLoss / rawAcc.validPacketLossSamples
            summaryJson.put("avgRawPacketLoss", round(avgRawPacketLoss, 1))
            summaryJson.put("rawPacketLossSampleCount", rawAcc.validPacketLossSamples)
        }

        // Direct指标（直连性能指标）
        if (directAcc.validPingSamples > 0) {
            val avgDirectPing = directAcc.totalPing / directAcc.validPingSamples
            summaryJson.put("avgDirectPing", round(avgDirectPing))
            summaryJson.put("directPingSampleCount", directAcc.validPingSamples)

            // 计算直连性能稳定性指标
            val directPingVariance = directAcc.calculatePingVariance(avgDirectPing)
            // The score is 100 minus the population standard deviation. Example: pings 40 and 60
            // give mean 50, variance 100, deviation 10 and a score of 90.0. There is no lower
            // bound, so a deviation above 100 yields a negative score.
            val directPingStability = 100 - sqrt(directPingVariance) // 转换为评分形式
            summaryJson.put("directPingStabilityScore", round(directPingStability, 1))
        }

        if (directAcc.validPacketLossSamples > 0) {
            val avgDirectPacketLoss = directAcc.totalPacketLoss / directAcc.validPacketLossSamples
            summaryJson.put("avgDirectPacketLoss", round(avgDirectPacketLoss, 1))
            summaryJson.put("directPacketLossSampleCount", directAcc.validPacketLossSamples)

            // The same score, built from packet-loss values in whatever units the metrics report.
            val directPacketLossVariance = directAcc.calculatePacketLossVariance(avgDirectPacketLoss)
            val directPacketLossStability = 100 - sqrt(directPacketLossVariance)
            summaryJson.put("directPacketLossStabilityScore", round(directPacketLossStability, 1))
        }

        // Boost指标（启动加速后指标）
        if (boostAcc.validPingSamples > 0) {
            val avgBoostPing = boostAcc.totalPing / boostAcc.validPingSamples
            summaryJson.put("avgBoostPing", round(avgBoostPing))
            summaryJson.put("boostPingSampleCount", boostAcc.validPingSamples)

            // 计算加速后稳定性指标
            val boostPingVariance = boostAcc.calculatePingVariance(avgBoostPing)
            val boostPingStability = 100 - sqrt(boostPingVariance)
            summaryJson.put("boostPingStabilityScore", round(boostPingStability, 1))
        }

        if (boostAcc.validPacketLossSamples > 0) {
            val avgBoostPacketLoss = boostAcc.totalPacketLoss / boostAcc.validPacketLossSamples
            summaryJson.put("avgBoostPacketLoss", round(avgBoostPacketLoss, 1))
            summaryJson.put("boostPacketLossSampleCount", boostAcc.validPacketLossSamples)

            val boostPacketLossVariance = boostAcc.calculatePacketLossVariance(avgBoostPacketLoss)
            val boostPacketLossStability = 100 - sqrt(boostPacketLossVariance)
            summaryJson.put("boostPacketLossStabilityScore", round(boostPacketLossStability, 1))
        }

        // Local指标（本地节点指标）
        if (localAcc.validPingSamples > 0) {
            val avgLocalPing = localAcc.totalPing / localAcc.validPingSamples
            summaryJson.put("avgLocalPing", round(avgLocalPing))
            summaryJson.put("localPingSampleCount", localAcc.validPingSamples)
        }

        if (localAcc.validPacketLossSamples > 0) {
            val avgLocalPacketLoss = localAcc.totalPacketLoss / localAcc.validPacketLossSamples
            summaryJson.put("avgLocalPacketLoss", round(avgLocalPacketLoss, 1))
            summaryJson.put("localPacketLossSampleCount", localAcc.validPacketLossSamples)
        }

        // 计算性能提升指标
        calculateImprovements(summaryJson, rawAcc, directAcc, boostAcc)

        return summaryJson
    }

    /**
     * Computes the percentage drop from the raw average. Boost is used when it has samples, and
     * direct only when boost has none. Example: raw 100 and boost 70 give 30.0; a slower boost
     * gives a negative value.
     */
    private fun calculateImprovements(
        summary: JSONObject,
        rawAcc: PingSummaryAccumulator,
        directAcc: PingSummaryAccumulator,
        boostAcc: PingSummaryAccumulator
    ) {
        if (rawAcc.validPingSamples > 0) {
            // Only pings above zero are counted, so this average is positive and the division
            // below cannot be by zero.
            val avgRawPing = rawAcc.totalPing / rawAcc.validPingSamples

            // 与Boost比较
            if (boostAcc.validPingSamples > 0) {
                val avgBoostPing = boostAcc.totalPing / boostAcc.validPingSamples
                val pingImprovement = ((avgRawPing - avgBoostPing) / avgRawPing) * 100
                summary.put("avgPingImprovement", round(pingImprovement, 1))
            }

            // 与Direct比较
            else if (directAcc.validPingSamples > 0) {
                val avgDirectPing = directAcc.totalPing / directAcc.validPingSamples
                val pingImprovement = ((avgRawPing - avgDirectPing) / avgRawPing) * 100
                summary.put("avgPingImprovement", round(pingImprovement, 1))
            }
        } else if (boostAcc.validPingSamples > 0 || directAcc.validPingSamples > 0) {
            // 没有原始数据时，性能提升记为 100%
            summary.put("avgPingImprovement", round(100.0, 1))
        }

        // Packet loss has no 100 fallback: without raw loss samples, avgPacketLossReduction is
        // left out.
        if (rawAcc.validPacketLossSamples > 0) {
            val avgRawPacketLoss = rawAcc.totalPacketLoss / rawAcc.validPacketLossSamples

            // 与Boost比较
            if (boostAcc.validPacketLossSamples > 0) {
                val avgBoostPacketLoss = boostAcc.totalPacketLoss / boostAcc.validPacketLossSamples
                // Zero-loss samples are counted, so the raw average can be 0; this guard avoids
                // dividing by it and leaves the key out. Direct is not tried when boost samples
                // exist.
                if (avgRawPacketLoss > 0) {
                    val packetLossReduction = ((avgRawPacketLoss - avgBoostPacketLoss) / avgRawPacketLoss) * 100
                    summary.put("avgPacketLossReduction", round(packetLossReduction, 1))
                }
            }
            // 与Direct比较
            else if (directAcc.validPacketLossSamples > 0) {
                val avgDirectPacketLoss = directAcc.totalPacketLoss / directAcc.validPacketLossSamples
                if (avgRawPacketLoss > 0) {
                    val packetLossReduction = ((avgRawPacketLoss - avgDirectPacketLoss) / avgRawPacketLoss) * 100
                    summary.put("avgPacketLossReduction", round(packetLossReduction, 1))
                }
            }
        }
    }

    /**
     * 保留指定小数位（取最接近的值，恰在中间时取偶数）
     */
    private fun round(value: Double, places: Int = 0): Double {
        // Example with places 0: 2.5 becomes 2.0 and 3.5 becomes 4.0; with places 1, 101.67 is
        // scaled to 1016.7 and comes back as 101.7.
        val factor = 10.0.pow(places)
        return Math.rint(value * factor) / factor
    }

    /**
     * Ping统计累加器
     */
    private class PingSummaryAccumulator {
        /**
         * Read directly by calculateSummary and calculateImprovements. Ping and packet-loss counts
         * can differ, because only positive pings count but any packet loss of zero or more does.
         */
        var totalPing: Double = 0.0
        var validPingSamples: Int = 0
        var totalPacketLoss: Double = 0.0
        var validPacketLossSamples: Int = 0

        // 用于计算方差的原始数据
        val pingValues = ArrayList<Double>(INITIAL_CAPACITY)
        val packetLossValues = ArrayList<Double>(INITIAL_CAPACITY)

        /**
         * A ping of 0 or less means no reading and is skipped; packet loss is skipped only when
         * negative.
         */
        fun addSample(ping: Int, packetLoss: Int) {
            if (ping > 0) {
                totalPing += ping
                pingValues.add(ping.toDouble())
                validPingSamples++
            }
            if (packetLoss >= 0) {
                totalPacketLoss += packetLoss
                packetLossValues.add(packetLoss.toDouble())
                validPacketLossSamples++
            }
        }

        fun calculatePingVariance(mean: Double): Double {
            return calculateVariance(pingValues, mean)
        }

        fun calculatePacketLossVariance(mean: Double): Double {
            return calculateVariance(packetLossValues, mean)
        }

        /**
         * Population variance, dividing by n rather than n−1. Example: [40, 60] with mean 50 gives
         * (100 + 100) / 2 = 100. An empty list gives 0, but callers call this only when a count is
         * above zero.
         */
        private fun calculateVariance(values: List<Double>, mean: Double): Double {
            if (values.isEmpty()) return 0.0
            return values.map { (it - mean).pow(2) }.average()
        }
    }

    /**
     * Under the read lock, readers can run together while writers wait. It returns a copy rebuilt
     * from the serialized text, so a caller's changes do not reach the session.
     */
    fun getCurrentSessionJson(): JSONObject {
        lock.read {
            return try {
                JSONObject(currentSession.toString())
            } catch (e: Exception) {
                VLog.e("Get current session error: ${e.message}")
                JSONObject()
            }
        }
    }

    /**
     * Builds the same path that saveSessionUnlocked writes to, without the lock and without
     * checking that the file exists; it throws if init has not run.
     */
    fun getCurrentLogFilePath(): String {
        val externalDir = appContext.getExternalFilesDir("")
        val logDir = File(externalDir, LOG_FOLDER)
        val currentLogFile = File(logDir, CURRENT_LOG_FILE)
        return currentLogFile.absolutePath
    }

    /**
     * Saves the latest state, then empties memory while the file keeps the data. Afterward
     * appendToArray, updateObject and updateField(s) find no section and do nothing until init
     * runs again, while setSection and mergeJson still add data.
     */
    fun release() {
        lock.write {
            saveSessionUnlocked()
            currentSession = JSONObject()
        }
    }
}
