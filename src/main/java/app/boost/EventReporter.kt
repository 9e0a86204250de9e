/*
 * Builds event-report JSON from per-module field configurations and POSTs it to a rotating list of
 * base URLs, optionally encrypting the request body and decrypting the reply. Callers first store
 * a module's fields with addPeekLogParams, addBoostResultParams or putModuleParams. Later,
 * reportWithFailover or getItemsParameter wraps those fields in an event with an id, timestamps
 * and, for dynamic-field modules, a peekLogIndex counter value. postJson does the actual HTTP
 * exchange. The URL index and counter live in the swappable reportTargets object. The module map
 * is guarded by its own lock.
 */
package app.boost

import kotlinx.coroutines.sync.Mutex
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import report.ReportTargets
import win.fkey.netboost.service.CryptoUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * 事件上报器
 * 根据各模块的 items 配置构建事件 JSON，并通过 HTTP POST 上报；
 * 依次尝试各个 baseURL，可选对请求体和响应进行加密/解密。
 * 
 * 注意：这是一个单例类，通过 getInstance() 获取唯一实例
 */
class EventReporter {

    /** 上报目标配置：baseURL 列表、当前 URL 索引、authorization 与 peekLogIndex 计数 */
    @Volatile
    var reportTargets: ReportTargets = ReportTargets(emptyList(), null)

    internal val mutex: Mutex = Mutex()

    /** 当前生效的 locationId */
    var locationId: Int = 0

    /** 当前节点的 locationCode */
    var locationCode: String? = null

    /** 加密开启配置：为 true 且密钥、向量均非空时对请求体和响应进行加密/解密，默认 false */
    var encryptionEnabled: Boolean = false

    /** 每个模块的 items 配置映射 */
    private val moduleItems: MutableMap<String, ItemsParamConfig> = HashMap()

    /** 加密密钥 */
    var aesKey: String? = null

    /** 加密向量 */
    var aesIv: String? = null

    var pendingJson: JSONObject? = null

    companion object {
        @Volatile
        private var instance: EventReporter? = null

        /**
         * 从 realtimeSpeed JSON 中解析 sessionId 与 maxSpeeds，写入动态字段
         */
        fun parseRealtimeSpeed(
            realtimeSpeed: String,
            item: ItemsParamConfig
        ) {
            val dynamicFields = item.dynamicFields
            val jsonObject = JSONObject(realtimeSpeed)
            // sessionId -> boostSessionId
            if (jsonObject.has("sessionId")) {
                val sessionId = jsonObject.getString("sessionId")
                // Written after the caller's boostSessionId, so a sessionId in the JSON replaces
                // the argument passed to addPeekLogParams or addBoostResultParams.
                dynamicFields["boostSessionId"] = sessionId
            }

            // maxSpeeds
            if (jsonObject.has("maxSpeeds")) {
                // getJSONObject and getInt throw if the value is not an object or a number; the
                // exception reaches the add*Params caller, which then skips storing the module.
                val maxSpeedsObj = jsonObject.getJSONObject("maxSpeeds")
                val maxSpeeds = mutableMapOf<String, Int>()
                val keys = maxSpeedsObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    maxSpeeds[key] = maxSpeedsObj.getInt(key)
                }
                // Kept as a plain Map; buildEventJson later turns it into a nested JSON object.
                dynamicFields["maxSpeeds"] = maxSpeeds
            }
        }

        /**
         * 从 realtimeSpeed JSON 中解析 connectionHistory 与 routeHistory，写入动态字段
         */
        fun parseConnectionHistory(
            realtimeSpeed: String,
            item: ItemsParamConfig
        ) {
            val dynamicFields = item.dynamicFields
            val jsonObject = JSONObject(realtimeSpeed)
            // connectionHistory
            if (jsonObject.has("connectionHistory")) {
                // Every entry must be a JSON object or getJSONObject throws. Its values are copied
                // as raw JSON values, and buildEventJson later rebuilds the list as a JSON array
                // of objects.
                val connectionHistory = jsonObject.getJSONArray("connectionHistory")
                val connectionHistoryList = ArrayList<Map<String, Any>>()
                for (i in 0 until connectionHistory.length()) {
                    val connObj = connectionHistory.getJSONObject(i)
                    val connMap = HashMap<String, Any>()
                    val keys = connObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        connMap[key] = connObj.get(key)
                    }
                    connectionHistoryList.add(connMap)
                }
                dynamicFields["connectionHistory"] = connectionHistoryList
            }

            // routeHistory
            if (jsonObject.has("routeHistory")) {
                val routeHistory = jsonObject.getJSONArray("routeHistory")
                val routeHistoryList = ArrayList<Map<String, Any>>()
                for (i in 0 until routeHistory.length()) {
                    val routeObj = routeHistory.getJSONObject(i)
                    val routeMap = HashMap<String, Any>()
                    val keys = routeObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        routeMap[key] = routeObj.get(key)
                    }
                    routeHistoryList.add(routeMap)
                }
                dynamicFields["routeHistory"] = routeHistoryList
            }
        }

        /**
         * 获取单例实例
         */
        fun getInstance(): EventReporter {
            // Double-checked locking: the volatile read avoids the lock once created, and the
            // second check inside the lock stops two threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: EventReporter().also { instance = it }
            }
        }
        

        /**
         * 从上次成功的 baseURL 开始依次尝试上报，成功后记住该 URL 索引
         */
        fun reportWithFailover(
            reporter: EventReporter,
            targets: ReportTargets,
            path: String,
            itemsParam: ItemsParamConfig,
            mainJson: JSONObject,
        ): String {
            // Reserves the next counter value once, before any attempt, so every URL retry sends
            // the same index; for example, a counter at 5 yields 6. Modules without dynamic fields
            // get null and send no index.
            val effectiveLogIndex = itemsParam.useDynamicFields.takeIf { it }?.run {
                targets.peekLogIndex.incrementAndGet()
            }
            val itemsJson = reporter.buildEventJson(itemsParam, effectiveLogIndex)
            val itemsArray = JSONArray().apply { put(itemsJson) }
            // Rebuilt from its string form so adding "items" never changes the caller's mainJson.
            val finalMainJson = JSONObject(mainJson.toString()).apply {
                put("items", itemsArray)
            }
            val jsonString = finalMainJson.toString()
            val urls = targets.urls
            val start = targets.index
            var lastException: Throwable? = null
            for (i in urls.indices) {
                // Starts at the last working URL and wraps around; with 3 URLs and index 2, the
                // order is 2, 0, 1. The modulo also keeps an out-of-range stored index inside the
                // list.
                val idx = (start + i) % urls.size
                val url = urls[idx] + path
                Logger.info("Trying to report to: $url (attempt ${i + 1})")
                try {
                    val result = reporter.postJson(url, jsonString, targets.authorization)
                    // Remembers the working URL so the next report tries it first.
                    targets.index = idx
                    if (effectiveLogIndex != null) {
                        // Sets the counter to the index actually sent. On total failure, the
                        // earlier increment stays in place.
                        targets.peekLogIndex.set(effectiveLogIndex)
                    }
                    Logger.info("Report successful: module -> ${itemsParam.module}, peekLogIndex -> ${reporter.reportTargets.peekLogIndex} url -> $url")
                    return result
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastException = e
                    Logger.error("Report failed: $url, error: ${e.message}")
                    if (i < urls.size - 1) {
                        Logger.info("Trying next URL...")
                    }
                }
            }
            // Also reached with an empty URL list, where the loop never runs and lastException is
            // null.
            throw IOException("All baseURLs failed to report: ${lastException?.message}", lastException)
        }
    }

    /**
     * 添加 PeekLog 上报参
     */
    fun addPeekLogParams(realtimeSpeed: String?, boostSessionId: String?) {
        try {
            val module = "FK_PeekLog"
            val itemsParam = ItemsParamConfig(module)
            val dynamicFields = itemsParam.dynamicFields
            // Marks this module so buildEventJson adds a peekLogIndex.
            itemsParam.useDynamicFields = true

            dynamicFields["locationId"] = locationId
            dynamicFields["locationCode"] = locationCode ?: ""
            dynamicFields["boostSessionId"] = boostSessionId ?: ""

            // A null or empty string leaves only the three base fields.
            if (!realtimeSpeed.isNullOrEmpty()) {
                parseRealtimeSpeed(realtimeSpeed, itemsParam)
            }
            // Reached only if parsing succeeded; on any exception, the module's previously stored
            // config stays in place.
            putModuleParams(module, itemsParam)
            Logger.info("Successfully parsed realtimeSpeed JSON")
        } catch (e: Exception) {
            Logger.error("addPeekLogParams Failed to parse realtimeSpeed JSON: ${e.message}")
        }
    }

    /**
     * 添加 BoostResult 上报参
     */
    fun addBoostResultParams(code: Int, realtimeSpeed: String?, boostSessionId: String?, error: Boolean) {
        try {
            val module = "FK_BoostResult"
            val itemsParam = ItemsParamConfig(module)
            val dynamicFields = itemsParam.dynamicFields

            dynamicFields["success"] = !error
            dynamicFields["code"] = code

            dynamicFields["locationId"] = locationId
            dynamicFields["locationCode"] = locationCode ?: ""
            dynamicFields["boostSessionId"] = boostSessionId ?: ""

             // Each parser builds its own JSONObject from the same string; a failure in either one
             // prevents storing.
             if (!realtimeSpeed.isNullOrEmpty()) {
                 parseRealtimeSpeed(realtimeSpeed, itemsParam)
                 parseConnectionHistory(realtimeSpeed, itemsParam)
             }

            putModuleParams(module, itemsParam)
            Logger.info("Successfully parsed realtimeSpeed JSON")
        } catch (e: Exception) {
            Logger.error("addBoostResultParams Failed to parse realtimeSpeed JSON: ${e.message}")
        }
    }

    /**
     * 设置某模块的 items 配置
     */
    fun putModuleParams(module: String, item: ItemsParamConfig) {
        // Synchronized because moduleItems is a plain HashMap shared by callers and getModule.
        synchronized(moduleItems) {
            moduleItems[module] = item
        }
        Logger.info("Configured items params for module: $module")
    }

    /**
     * 根据 itemsParam 配置构建 JSON 结构
     * @param itemsParam 包含各个字段值的配置（用于获取 level、module、category 和 fields 的值）
     * @return 构建的 JSON 结构
     */
    fun buildEventJson(itemsParam: ItemsParamConfig, logIndex: Int?): JSONObject {
        // 生成唯一 ID
        val id = java.util.UUID.randomUUID().toString()
        // One timestamp serves both the event's "time" and the fields' "generatedTime".
        val time = System.currentTimeMillis()

        val eventJson = JSONObject()

        // id
        eventJson.put("id", id)

        // time
        eventJson.put("time", time)

        // level (从对象配置获取)
        eventJson.put("level", itemsParam.level)

        // module (从对象配置获取)
        eventJson.put("module", itemsParam.module)

        // category (从对象配置获取)
        eventJson.put("category", itemsParam.category)

        // fields
        val fieldsJson = JSONObject().apply {
            // 从对象配置获取所有 fields
            itemsParam.dynamicFields.forEach { (key, value) ->
                when (value) {
                    is Map<*, *> -> {
                        // 如果 value 是 Map 类型，转换为 JSONObject
                        val nestedJson = JSONObject()
                        // Map keys are cast to String; a non-String key throws ClassCastException
                        // out of buildEventJson. Values are put as they are.
                        value.forEach { (mapKey, mapValue) ->
                            nestedJson.put(mapKey as String, mapValue)
                        }
                        put(key, nestedJson)
                    }
                    is List<*> -> {
                        // 如果 value 是 List 类型，转换为 JSONArray
                        val jsonArray = JSONArray().apply {
                            // Map elements of a list become JSON objects; every other element is
                            // put unchanged.
                            value.forEach { item ->
                                when (item) {
                                    is Map<*, *> -> {
                                        val nestedObject = JSONObject()
                                        item.forEach { (mapKey, mapValue) ->
                                            nestedObject.put(mapKey as String, mapValue)
                                        }
                                        put(nestedObject)
                                    }
                                    else -> put(item)
                                }
                            }
                        }
                        put(key, jsonArray)
                    }
                    else -> put(key, value)
                }
            }


            // With no reserved index (as from getItemsParameter), this increments the shared
            // counter itself.
            if(itemsParam.useDynamicFields) {
                put("peekLogIndex", logIndex ?: reportTargets.peekLogIndex.incrementAndGet())
            }

            // Put after the dynamic fields, so it and peekLogIndex overwrite any dynamic field
            // with the same name.
            put("generatedTime", time)
        }
        eventJson.put("fields", fieldsJson)
        return eventJson
    }

    fun getModule(module: String): ItemsParamConfig {
        synchronized(moduleItems) {
            // Returns from inside the lock. A missing module yields a fresh "default" config that
            // is not stored.
            moduleItems[module]?.let { return it }
        }
        return ItemsParamConfig("default")
    }

    /**
     * 获取 Items 参数，基于 FK_BoostResult 模块的配置构建
     * @param json 构建失败时返回其字符串形式
     * @return items 参数 JSON 数组字符串
     */
    fun getItemsParameter(json: JSONObject): String {
       try {
            // Passing null makes buildEventJson draw a new peekLogIndex when the stored config
            // uses dynamic fields.
            val peekLogJson = buildEventJson(getModule("FK_BoostResult"), null)
            val eventArray = JSONArray().apply {
                put(peekLogJson)
            }
            return eventArray.toString()
        } catch (e: Exception) {
            Logger.error("Failed to get items parameter: ${e.message}")
            // On any failure, the caller's JSON text is returned instead of an items array.
            return json.toString()
        }
    }

    /**
     * 核心 POST 请求方法
     */
    @Throws(IOException::class)
    private fun postJson(urlString: String, json: String, authorization: String?): String {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection

        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-NL-Product-Code", "fkey")
            conn.setRequestProperty("X-NL-Content-Encoding", "gzip")
            if (!authorization.isNullOrEmpty()) {
                conn.setRequestProperty("Authorization", authorization)
            }
            // Connect and read each time out after 15000 ms, so one URL can take up to about 30 s
            // before failover.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.doInput = true

            // 加密：仅在 encryptionEnabled 为 true 且密钥、向量均非空时加密请求体
            val requestBytes = if (encryptionEnabled && !aesKey.isNullOrEmpty() && !aesIv.isNullOrEmpty()) {
                try {
                    // The encrypted bytes are written as they are, replacing the UTF-8 JSON.
                    CryptoUtils.compressAndEncrypt(json, aesKey!!, aesIv!!)
                } catch (e: Exception) {
                    Logger.error("Failed to encrypt request: ${e.message}")
                    throw IOException("Encryption failed", e)
                }
            } else {
                json.toByteArray(Charsets.UTF_8)
            }
            // use closes the output stream even if the write fails.
            conn.outputStream.use {
                it.write(requestBytes)
                it.flush()
            }

            val responseCode = conn.responseCode
            Logger.info("Response code: $responseCode")

            // Non-2xx replies are read from the error stream; if neither stream exists, an
            // IOException is thrown.
            val stream = if (responseCode in 200..299) {
                conn.inputStream
            } else {
                conn.errorStream
            } ?: throw IOException("Response stream is null")

            val responseBytes = stream.use { it.readBytes() }

            // 解密：条件与加密相同
            val responseString = if (encryptionEnabled && !aesKey.isNullOrEmpty() && !aesIv.isNullOrEmpty()) {
                try {
                    // Error bodies are decrypted too, so a decryption failure surfaces as
                    // "Decryption failed" rather than as the HTTP status.
                    CryptoUtils.decryptAndDecompress(responseBytes, aesKey!!, aesIv!!)
                } catch (e: Exception) {
                    Logger.error("Failed to decrypt response: ${e.message}")
                    throw IOException("Decryption failed", e)
                }
            } else {
                String(responseBytes, Charsets.UTF_8)
            }

            if (responseCode in 200..299) {
                return responseString
            }

            // Throwing on non-2xx makes reportWithFailover move on to the next URL.
            throw IOException("HTTP error: $responseCode, response: $responseString")
        } finally {
            // Runs on every path, including thrown exceptions.
            conn.disconnect()
        }
    }
}
