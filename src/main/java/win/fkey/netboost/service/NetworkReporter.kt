/*
 * Sends JSON reports by HTTP POST to a list of base URLs, trying them in order until one succeeds,
 * and adds to each report an "items" array built from a stored per-module field config. Callers
 * first call initialize with URLs and token, and may also call setEncryptionParams,
 * setLocationParams and setCachedParams. addPeekLogParams or addBoostResultParams then store a
 * config for a module, which createItemObject reads when report or buildRequestParams runs. report
 * works on a new IO coroutine and takes its body from the given string or from a copy of the
 * cached object; makeRequest adds the item, may pass the body through CryptoUtils, and posts it.
 * The module config map is guarded by its own lock and the peek log counter is atomic, while the
 * other fields are plain vars.
 */
package win.fkey.netboost.service

import com.talratec.sdk.VLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.IOUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * One shared instance per process; the private constructor leaves getInstance as the only way to
 * get it.
 */
class NetworkReporter private constructor() {

    companion object {
        /**
         * Volatile so that a write made inside the lock is seen by threads that read instance on
         * the unlocked fast path of getInstance.
         */
        @Volatile
        private var instance: NetworkReporter? = null

        /**
         * HttpURLConnection takes these in milliseconds, so connect and read may each wait 15
         * seconds for every base URL that is tried.
         */
        private const val CONNECT_TIMEOUT = 15000
        private const val READ_TIMEOUT = 15000

        /**
         * Double-checked locking: the first check skips the lock once the instance exists, and the
         * second check inside the lock lets only one of two racing threads construct it.
         */
        fun getInstance(): NetworkReporter {
            return instance ?: synchronized(this) {
                instance ?: NetworkReporter().also { instance = it }
            }
        }
    }

    /**
     * Order matters, because report tries these URLs from first to last.
     */
    private var baseUrls: List<String> = emptyList()
    private var token: String? = null
    private var aesKey: String? = null
    private var aesIv: String? = null
    /**
     * True only when key and IV were both non-empty when setEncryptionParams ran; makeRequest
     * checks all three again before every send.
     */
    private var enableEncryption: Boolean = false
    /**
     * Used as the body template when report is called with null jsonParams.
     */
    private var cachedJsonObject: JSONObject? = null
    /**
     * Counts items built from configs that have useDynamicFields set; initialize resets it to 0.
     */
    private val peekLogIndex = AtomicInteger(0)
    private var locationId: Int = 0
    private var locationCode: String? = null
    /**
     * Keyed by module name; every read and write locks on the map itself.
     */
    private val itemsConfigs = mutableMapOf<String, ItemsParamConfig>()

    interface ReportCallback {
        fun onSuccess(response: String)
        fun onFailure(error: String)
    }

    /**
     * The list is copied, so later changes to the caller's list have no effect. A null list gives
     * an empty one, and report then fails at once.
     */
    fun initialize(baseUrls: List<String>?, token: String?) {
        this.baseUrls = baseUrls?.toList() ?: emptyList()
        this.token = token
        resetPeekLogIndex()
        VLog.i("NetworkReporter initialized with ${this.baseUrls.size} base URLs")
    }

    /**
     * For example, key "k" with IV "" leaves encryption off. Calling this again with nulls also
     * turns it off.
     */
    fun setEncryptionParams(aesKey: String?, aesIv: String?) {
        this.aesKey = aesKey
        this.aesIv = aesIv
        this.enableEncryption = !aesKey.isNullOrEmpty() && !aesIv.isNullOrEmpty()
        if (enableEncryption) {
            VLog.i("Encryption enabled")
        }
    }

    fun setLocationParams(locationId: Int, locationCode: String?) {
        this.locationId = locationId
        this.locationCode = locationCode
    }

    /**
     * Key and IV stay stored, but sending stays plain until setEncryptionParams is called again.
     */
    fun disableEncryption() {
        this.enableEncryption = false
        VLog.i("Encryption disabled")
    }

    /**
     * Null, empty or unparsable input clears the cache, so a later report with null params fails
     * with "No JSON parameters provided".
     */
    fun setCachedParams(jsonParams: String?) {
        if (jsonParams.isNullOrEmpty()) {
            this.cachedJsonObject = null
            return
        }
        try {
            this.cachedJsonObject = JSONObject(jsonParams)
        } catch (e: Exception) {
            VLog.e("Failed to parse cached JSON parameters: ${e.message}")
            this.cachedJsonObject = null
        }
    }

    /**
     * module, category and level go to the top level of an item and defaultFields go under
     * "fields"; useDynamicFields adds a running peekLogIndex.
     */
    data class ItemsParamConfig(
        val module: String,
        var category: String = "fkey",
        var level: String = "info",
        val defaultFields: MutableMap<String, Any> = mutableMapOf(),
        var useDynamicFields: Boolean = false
    ) {
        /**
         * Returns the same config for chaining; a repeated key overwrites its earlier value.
         */
        fun addDefaultField(key: String, value: Any): ItemsParamConfig {
            defaultFields[key] = value
            return this
        }
    }

    /**
     * Replaces any earlier config stored for this module.
     */
    private fun configureItemsParams(module: String, config: ItemsParamConfig) {
        synchronized(itemsConfigs) {
            itemsConfigs[module] = config
        }
        VLog.i("Configured items params for module: $module")
    }

    fun removeItemsConfig(module: String) {
        synchronized(itemsConfigs) {
            itemsConfigs.remove(module)
        }
        VLog.i("Removed items config for module: $module")
    }

    /**
     * An unknown module gets a new config whose module is "default", so its item reports "default"
     * and has no default fields.
     */
    private fun getItemsConfig(module: String): ItemsParamConfig {
        return synchronized(itemsConfigs) {
            itemsConfigs[module] ?: ItemsParamConfig(module = "default")
        }
    }

    /**
     * The new config replaces the module's old one only if parsing succeeds; on an exception the
     * old config stays. A "sessionId" in the JSON overwrites the boostSessionId argument.
     */
    fun addPeekLogParams(module: String, realtimeSpeed: String?, boostSessionId: String?) {
        try {
            val config = ItemsParamConfig(module = module)
            config.useDynamicFields = true
            config.addDefaultField("locationId", locationId)
            config.addDefaultField("locationCode", locationCode ?: "")
            config.addDefaultField("boostSessionId", boostSessionId ?: "")
            if (!realtimeSpeed.isNullOrEmpty()) {
                parseRealtimeSpeedJson(config, realtimeSpeed)
            }
            configureItemsParams(module, config)
            VLog.i("Successfully parsed realtimeSpeed JSON")
        }catch (e: Exception) {
            VLog.e("addPeekLogParams Failed to parse realtimeSpeed JSON: ${e.message}")
        }
    }

    /**
     * Same as addPeekLogParams but without useDynamicFields, so these items carry no peekLogIndex,
     * and it also copies the two history arrays.
     */
    fun addBoostResultParams(module: String, realtimeSpeed: String?, boostSessionId: String?, success: Boolean, code: Int) {
        try {
            val config = ItemsParamConfig(module = module)
            config.addDefaultField("success", success)
            config.addDefaultField("code", code)
            config.addDefaultField("locationId", locationId)
            config.addDefaultField("locationCode", locationCode ?: "")
            config.addDefaultField("boostSessionId", boostSessionId ?: "")
            if (!realtimeSpeed.isNullOrEmpty()) {
                parseRealtimeSpeedJson(config, realtimeSpeed)
                parseHistory(config, realtimeSpeed)
            }
            configureItemsParams(module, config)
            VLog.i("Successfully parsed realtimeSpeed JSON")
        }catch (e: Exception) {
            VLog.e("addBoostResultParams Failed to parse realtimeSpeed JSON: ${e.message}")
        }
    }

    /**
     * getInt throws on a non-numeric speed value, which aborts the whole add in the caller. For
     * example, {"maxSpeeds":{"a":5}} becomes the field maxSpeeds {a:5}.
     */
    private fun parseRealtimeSpeedJson(config: ItemsParamConfig, realtimeSpeed: String) {
        val jsonObject = JSONObject(realtimeSpeed)
        if (jsonObject.has("sessionId")) {
            val sessionId = jsonObject.getString("sessionId")
            config.addDefaultField("boostSessionId", sessionId)
        }
        if (jsonObject.has("maxSpeeds")) {
            val maxSpeeds = jsonObject.getJSONObject("maxSpeeds")
            val maxSpeedsMap = mutableMapOf<String, Any>()
            for (key in maxSpeeds.keys()) {
                maxSpeedsMap[key] = maxSpeeds.getInt(key)
            }
            config.addDefaultField("maxSpeeds", maxSpeedsMap)
        }
    }

    /**
     * Parses the string a second time. Every array element must be an object or getJSONObject
     * throws; values are kept as org.json values, so nested objects stay JSONObject.
     */
    private fun parseHistory(config: ItemsParamConfig, realtimeSpeed: String) {
        val jsonObject = JSONObject(realtimeSpeed)
        if (jsonObject.has("connectionHistory")) {
            val connectionHistory = jsonObject.getJSONArray("connectionHistory")
            val historyList = mutableListOf<Any>()
            for (i in 0 until connectionHistory.length()) {
                val item = connectionHistory.getJSONObject(i)
                val itemMap = mutableMapOf<String, Any>()
                for (key in item.keys()) {
                    itemMap[key] = item.get(key)
                }
                historyList.add(itemMap)
            }
            config.addDefaultField("connectionHistory", historyList)
        }
        if (jsonObject.has("routeHistory")) {
            val routeHistory = jsonObject.getJSONArray("routeHistory")
            val routeHistoryList = mutableListOf<Any>()
            for (i in 0 until routeHistory.length()) {
                val item = routeHistory.getJSONObject(i)
                val itemMap = mutableMapOf<String, Any>()
                for (key in item.keys()) {
                    itemMap[key] = item.get(key)
                }
                routeHistoryList.add(itemMap)
            }
            config.addDefaultField("routeHistory", routeHistoryList)
        }
    }

    private fun resetPeekLogIndex() {
        peekLogIndex.set(0)
    }

    /**
     * The empty-URL failure is reported on the caller's thread, while every later callback runs on
     * Dispatchers.Main.
     */
    fun report(
        endpoint: String,
        module: String,
        jsonParams: String?,
        callback: ReportCallback?
    ) {
        if (baseUrls.isEmpty()) {
            callback?.onFailure("No base URLs configured")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            var lastException: Exception? = null
            var success = false
            // parseJsonParams has already called onFailure, so no URL is tried.
            val finalJsonObject = parseJsonParams(jsonParams, callback) ?: return@launch
            // The same object is sent on each attempt. insertItemsParam replaces "items" each
            // time, so a retry carries a new id and time, and for dynamic configs a new
            // peekLogIndex.
            for ((index, baseUrl) in baseUrls.withIndex()) {
                if (success) break
                val fullUrl = "$baseUrl$endpoint"
                VLog.i("Trying to report to: $fullUrl (attempt ${index + 1})")
                try {
                    val response = makeRequest(fullUrl, module, finalJsonObject)
                    VLog.i("Report successful: module -> $module, url -> $fullUrl")
                    withContext(Dispatchers.Main) {
                        callback?.onSuccess(response)
                    }
                    success = true
                } catch (e: Exception) {
                    lastException = e
                    VLog.e("Report failed: $fullUrl, error: ${e.message}")
                    // Only logs here; the loop itself moves on to the next URL.
                    if (index < baseUrls.size - 1) {
                        VLog.i("Trying next URL...")
                    }
                }
            }
            // The message carries only the error from the last URL that was tried.
            if (!success) {
                val errorMsg = "All baseURLs failed to report: ${lastException?.message}"
                VLog.e(errorMsg)
                withContext(Dispatchers.Main) {
                    callback?.onFailure(errorMsg)
                }
            }
        }
    }

    /**
     * An explicit string wins over the cache, and an invalid string does not fall back to the
     * cache.
     */
    private fun parseJsonParams(jsonParams: String?, callback: ReportCallback?): JSONObject? {
        return if (jsonParams != null) {
            try {
                JSONObject(jsonParams)
            } catch (e: Exception) {
                VLog.e("Failed to parse JSON parameters: ${e.message}")
                callback?.onFailure("Invalid JSON parameters")
                null
            }
        } else if (cachedJsonObject != null) {
            // A copy, so concurrent reports never add "items" to one shared object.
            JSONObject(cachedJsonObject.toString())
        } else {
            // The failure is reported here, so the caller only has to stop on null.
            callback?.onFailure("No JSON parameters provided")
            null
        }
    }

    /**
     * Uses "FK_PeekLog" as the module name.
     */
    fun report(
        endpoint: String,
        jsonParams: String?,
        callback: ReportCallback?
    ) {
        report(endpoint, "FK_PeekLog", jsonParams, callback)
    }

    /**
     * Returns only the items array as text, such as "[{...}]", and not a full body; for a dynamic
     * config it also uses up one peekLogIndex.
     */
    fun buildRequestParams(module: String): String? {
        try {
            val jsonObject = JSONObject()
            return getItemsParam(jsonObject, module)
                .also { VLog.i("Built request parameters") }
        } catch (e: Exception) {
            VLog.e("Failed to build request parameters: ${e.message}")
            return null
        }
    }

    @Throws(IOException::class)
    private fun makeRequest(
        fullUrl: String,
        module: String,
        jsonObject: JSONObject
    ): String {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-NL-Product-Code", "fkey")
                setRequestProperty("X-NL-Content-Encoding", "gzip")
                // The token is sent as given, with no scheme prefix added.
                if (!token.isNullOrEmpty()) {
                    setRequestProperty("Authorization", token)
                }
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                doOutput = true
                doInput = true
            }
            // This adds "items" to the passed object, which is this report's own.
            val requestBody = insertItemsParam(jsonObject, module)
            val bodyBytes = if (enableEncryption && !aesKey.isNullOrEmpty() && !aesIv.isNullOrEmpty()) {
                try {
                    CryptoUtils.compressAndEncrypt(requestBody, aesKey!!, aesIv!!)
                } catch (e: Exception) {
                    VLog.e("Failed to encrypt request: ${e.message}")
                    // Wrapped as IOException so that report counts it as a failed URL and tries
                    // the next one.
                    throw IOException("Encryption failed", e)
                }
            } else {
                requestBody.toByteArray(Charsets.UTF_8)
            }
            connection.outputStream.use { os ->
                os.write(bodyBytes)
                os.flush()
            }
            val responseCode = connection.responseCode
            VLog.i("Response code: $responseCode")
            // A 2xx status reads inputStream and any other reads errorStream; a missing error
            // stream fails this URL.
            val responseBytes = if (responseCode in HttpURLConnection.HTTP_OK..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: throw IOException("Response stream is null")
            }.use { inputStream ->
                IOUtils.toByteArray(inputStream)
            }
            // Error bodies are decoded too, before the status check, so the HTTP error message
            // carries the decoded text; if decoding fails, the decryption error is thrown instead.
            val responseText = if (enableEncryption && !aesKey.isNullOrEmpty() && !aesIv.isNullOrEmpty()) {
                try {
                    CryptoUtils.decryptAndDecompress(responseBytes, aesKey!!, aesIv!!)
                } catch (e: Exception) {
                    VLog.e("Failed to decrypt response: ${e.message}")
                    throw IOException("Decryption failed", e)
                }
            } else {
                String(responseBytes, Charsets.UTF_8)
            }

            // Checked after the body is read so that the exception message can include the
            // server's reply.
            if (responseCode !in HttpURLConnection.HTTP_OK..299) {
                throw IOException("HTTP error: $responseCode, response: $responseText")
            }
            return responseText
        } finally {
            // Runs on success and on failure alike, releasing the connection for every attempt.
            connection?.disconnect()
        }
    }

    /**
     * On failure it returns the object without items, and the report is still sent.
     */
    private fun insertItemsParam(jsonObject: JSONObject, module: String): String {
        return try {
            val itemObject = createItemObject(module)
            val itemsArray = JSONArray()
            itemsArray.put(itemObject)
            jsonObject.put("items", itemsArray)
            jsonObject.toString()
        } catch (e: Exception) {
            VLog.e("Failed to insert items parameter: ${e.message}")
            jsonObject.toString()
        }
    }

    /**
     * jsonObject is used only as the fallback; buildRequestParams passes an empty object, so an
     * error yields "{}".
     */
    private fun getItemsParam(jsonObject: JSONObject, module: String): String {
        return try {
            val itemObject = createItemObject(module)
            val itemsArray = JSONArray()
            itemsArray.put(itemObject)
            itemsArray.toString()
        } catch (e: Exception) {
            VLog.e("Failed to get items parameter: ${e.message}")
            jsonObject.toString()
        }
    }

    private fun createItemObject(module: String): JSONObject {
        val config = getItemsConfig(module)
        // Only dynamic configs advance the shared counter: after initialize, the first dynamic
        // item gets 1 and the next gets 2.
        val localIndex = if (config.useDynamicFields) peekLogIndex.incrementAndGet() else 0
        val itemId = UUID.randomUUID().toString()
        // One timestamp fills both "time" and "generatedTime".
        val currentTime = System.currentTimeMillis()
        val itemObject = JSONObject().apply {
            put("id", itemId)
            put("time", currentTime)
            put("level", config.level)
            put("module", config.module)
            put("category", config.category)
            val fieldsObject = JSONObject()
            // Default fields are written first, so a default named peekLogIndex or generatedTime
            // is overwritten by the lines below.
            addDefaultFields(fieldsObject, config.defaultFields)
            if (config.useDynamicFields) {
                fieldsObject.put("peekLogIndex", localIndex)
            }
            fieldsObject.put("generatedTime", currentTime)
            put("fields", fieldsObject)
        }
        return itemObject
    }

    /**
     * Converts only one level: map keys are cast to String, so a non-String key throws
     * ClassCastException, and deeper values go to put unchanged. In lists, map elements become
     * objects and all other elements are put directly.
     */
    private fun addDefaultFields(fieldsObject: JSONObject, defaultFields: Map<String, Any>) {
        for ((key, value) in defaultFields) {
            when (value) {
                is Map<*, *> -> {
                    val nestedObject = JSONObject()
                    for ((nestedKey, nestedValue) in value) {
                        nestedObject.put(nestedKey as String, nestedValue)
                    }
                    fieldsObject.put(key, nestedObject)
                }
                is List<*> -> {
                    val array = JSONArray()
                    for (item in value) {
                        if (item is Map<*, *>) {
                            val itemObject = JSONObject()
                            for ((subKey, subValue) in item) {
                                itemObject.put(subKey as String, subValue)
                            }
                            array.put(itemObject)
                        } else {
                            array.put(item)
                        }
                    }
                    fieldsObject.put(key, array)
                }
                else -> {
                    fieldsObject.put(key, value)
                }
            }
        }
    }
}
