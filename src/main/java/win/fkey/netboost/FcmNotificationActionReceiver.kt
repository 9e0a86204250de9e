/*
 * Handles a notification's decline action by building a payload from prefixed string extras and
 * cancelling the notification. If the cached Flutter engine is running Dart, the payload is queued
 * as JSON in shared preferences, the broadcast is kept open with goAsync, and
 * FcmNotificationActionDispatcher dispatches it. Otherwise only the notification is removed.
 */
package win.fkey.netboost

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngineCache
import java.util.UUID
import org.json.JSONObject

class FcmNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "fcm_decline") {
            return
        }

        val action = "fcm_decline"
        // An extra fkey_fcm_room_id="abc" becomes room_id="abc"; fkey_fcm_notification_action is
        // skipped so it cannot overwrite the fixed action.
        val payload = hashMapOf<String, Any>("notification_action" to action)
        // Copy the `fkey_fcm_*` string extras into the payload without their prefix.
        intent.extras?.keySet()
            ?.filter { key -> key.startsWith("fkey_fcm_") && key != "fkey_fcm_notification_action" }
            ?.forEach { key ->
                intent.getStringExtra(key)?.let { value ->
                    payload[key.removePrefix("fkey_fcm_")] = value
                }
            }
        val notificationId = intent.getIntExtra("notification_id", 0)
        // 0 is the getIntExtra default, so it means no id was sent and nothing is cancelled.
        if (notificationId != 0) {
            context.getSystemService(NotificationManager::class.java).cancel(notificationId)
        }
        val engine = FlutterEngineCache.getInstance().get("fkey_primary_engine")
        if (engine?.dartExecutor?.isExecutingDart == true) {
            val pendingResult: BroadcastReceiver.PendingResult? = goAsync()
            // Queue the action in shared preferences for the running Flutter side.
            val nativeActionId = synchronized(FcmNotificationActionDispatcher) {
                val prefs = context.applicationContext
                    .getSharedPreferences("fkey_fcm_notification_actions", Context.MODE_PRIVATE)
                var actionId: String? = null
                val pending = FcmNotificationActionDispatcher.readActions(prefs.getString("pending_actions", null))
                val queued = payload.toMutableMap()
                // Without a pending result, the action is queued with no _native_action_id and the
                // returned id stays null.
                if (pendingResult != null) {
                    actionId = UUID.randomUUID().toString()
                    queued["_native_action_id"] = actionId
                    FcmNotificationActionDispatcher.pendingBroadcastResults[actionId] = pendingResult
                }
                pending.put(JSONObject(queued))
                prefs.edit().putString("pending_actions", pending.toString()).apply()
                Log.i("FcmNotificationAction", "Queued background action=${queued["notification_action"]}")
                actionId
            }
            FcmNotificationActionDispatcher.dispatchIfReady()
            // After 25 seconds on the main thread, the held broadcast for this id is finished, even
            // if no other completion arrives.
            Handler(Looper.getMainLooper()).postDelayed({
                nativeActionId?.let(FcmNotificationActionDispatcher::finishBroadcastResult)
            }, 25_000)
            // room_id is present only when the intent carried fkey_fcm_room_id as a string extra.
            val roomId = payload["room_id"] as? String
            android.util.Log.i("FcmNotificationAction", "Forwarded reject to live Flutter room=${roomId.orEmpty()} action=$nativeActionId")
        } else {
            android.util.Log.i("FcmNotificationAction", "Rejected notification after process death; notification removed only")
        }
    }
}
