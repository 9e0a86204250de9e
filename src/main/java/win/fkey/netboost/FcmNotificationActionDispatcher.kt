/*
 * Queues notification actions in SharedPreferences as a JSON array and hands them to Dart over a
 * method channel once Dart signals it is ready. enqueue appends an action. When it is given a held
 * broadcast PendingResult, it tags the action with a random id so that broadcast can be finished
 * after Dart replies. dispatchIfReady drains the queue and calls "actionReceived" for each action.
 * register must run first, because the Dart-driven paths read the stored application context. Most
 * members are @Synchronized on the object, so receivers and channel calls do not interleave their
 * queue reads and writes.
 */
package win.fkey.netboost

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object FcmNotificationActionDispatcher {
    private const val TAG = "FcmNotificationAction"
    private const val CHANNEL = "win.fkey.netboost/fcm_actions"
    private const val PREFS = "fkey_fcm_notification_actions"
    private const val PENDING_ACTIONS = "pending_actions"

    private var applicationContext: Context? = null
    private var channel: MethodChannel? = null
    /**
     * Every register resets this to false, so a new engine must call markActionConsumerReady
     * before queued actions are pushed to it. Until then they stay in preferences.
     */
    private var dartActionConsumerReady = false
    /**
     * Keyed by the id stored under "_native_action_id". finishBroadcastResult removes an entry
     * before finishing it, so each PendingResult is finished at most once.
     */
    val pendingBroadcastResults = mutableMapOf<String, BroadcastReceiver.PendingResult>()

    @Synchronized
    fun register(context: Context, engine: FlutterEngine) {
        applicationContext = context.applicationContext
        dartActionConsumerReady = false

        channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                handleMethodCall(call, result)
            }
        }
    }

    @Synchronized
    fun enqueue(
        context: Context,
        payload: Map<String, String>,
        pendingResult: BroadcastReceiver.PendingResult? = null,
    ): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The whole array is read, extended and written back. A missing or unparsable value starts
        // from an empty array via readActions.
        val existing = readActions(prefs.getString(PENDING_ACTIONS, null))
        val enriched = payload.toMutableMap()
        // Tag the action so the held broadcast can be finished once Dart has handled it.
        val actionId = pendingResult?.let {
            UUID.randomUUID().toString().also { id ->
                enriched["_native_action_id"] = id
                pendingBroadcastResults[id] = it
            }
        }
        // New actions go to the end, so delivery order follows enqueue order. The returned id is
        // null when no pendingResult was passed.
        existing.put(JSONObject(enriched))
        prefs.edit().putString(PENDING_ACTIONS, existing.toString()).apply()
        Log.i(TAG, "Queued background action=${enriched["notification_action"]}")
        return actionId
    }

    @Synchronized
    fun dispatchIfReady() {
        // When Dart is not ready, the actions stay queued for getPendingActions or for a later
        // markActionConsumerReady.
        if (!dartActionConsumerReady) return
        val actions = consumePendingActions()
        actions.forEach { action ->
            channel?.invokeMethod(
                "actionReceived",
                action,
                object : MethodChannel.Result {
                    // Success, error and notImplemented all finish the held broadcast, so any
                    // reply from Dart releases it.
                    override fun success(result: Any?) {
                        finishBroadcastResult(action)
                    }

                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?,
                    ) {
                        finishBroadcastResult(action)
                    }

                    override fun notImplemented() {
                        finishBroadcastResult(action)
                    }
                },
            )
        }
    }

    @Synchronized
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getInitialAction" -> {
                // Always null; no launch action is tracked here.
                result.success(null)
            }
            "getPendingActions" -> {
                // Returns the queue and removes it in one step, so dispatchIfReady will not
                // deliver the same actions again.
                result.success(consumePendingActions())
            }
            "clearAllNotifications" -> {
                // With no registered context, cancelling and clearing are skipped, but the call
                // still reports success.
                applicationContext?.let { context ->
                    context.getSystemService(NotificationManager::class.java).cancelAll()
                    clearPendingActions(context)
                }
                result.success(null)
            }
            "markActionConsumerReady" -> {
                // Replies first, then marks ready, so Dart receives this result before any
                // actionReceived calls arrive.
                result.success(null)
                markActionConsumerReady()
            }
            else -> result.notImplemented()
        }
    }

    @Synchronized
    fun consumePendingActions(): ArrayList<HashMap<String, String>> {
        val context = applicationContext ?: return arrayListOf()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val array = readActions(prefs.getString(PENDING_ACTIONS, null))
        // An empty queue leaves preferences untouched. For example, a stored value of
        // [{"notification_action":"x"}] becomes one map {notification_action=x}.
        if (array.length() == 0) return arrayListOf()

        prefs.edit().remove(PENDING_ACTIONS).apply()
        val actions = ArrayList<HashMap<String, String>>(array.length())
        for (index in 0 until array.length()) {
            // Entries that are not objects are skipped, and every value is flattened to a string
            // by optString.
            val item = array.optJSONObject(index) ?: continue
            val map = HashMap<String, String>()
            val keys = item.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = item.optString(key)
            }
            actions.add(map)
        }
        return actions
    }

    @Synchronized
    fun clearPendingActions(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().remove(PENDING_ACTIONS).apply()
        // The keys are copied first because finishBroadcastResult removes entries from the map.
        // Every held broadcast is finished, including those of actions already delivered.
        pendingBroadcastResults.keys.toList().forEach(::finishBroadcastResult)
    }

    @Synchronized
    fun markActionConsumerReady() {
        dartActionConsumerReady = true
        dispatchIfReady()
    }

    @Synchronized
    fun finishBroadcastResult(actionId: String) {
        pendingBroadcastResults.remove(actionId)?.finish()
    }

    @Synchronized
    private fun finishBroadcastResult(action: Map<String, String>) {
        // Actions enqueued without a pendingResult have no id, so nothing is finished for them.
        action["_native_action_id"]?.let(::finishBroadcastResult)
    }

    fun readActions(raw: String?): JSONArray {
        return try {
            if (raw.isNullOrBlank()) JSONArray() else JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
    }
}
