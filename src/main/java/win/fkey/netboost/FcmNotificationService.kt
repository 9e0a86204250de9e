/*
 * Turns incoming Firebase data messages into system notifications, but only while the app's
 * process is not in the foreground. onMessageReceived drops empty payloads and foreground cases,
 * then buildNotificationData maps the raw data to a NotificationData. Message payloads go through
 * buildMessageData, and call records go on to buildCallData, which parses the JSON "content" field
 * and checks the call state against its timestamps. The result sets a localized title and body, a
 * channel, a group key, a priority and an avatar, and ringing calls also get a full-screen intent
 * and decline/join actions. Display conditions are read twice: once before building and again just
 * before notify.
 */
package win.fkey.netboost

import android.app.ActivityManager
import android.app.NotificationManager
import android.os.Process
import android.util.Log
import androidx.core.app.NotificationCompat
import app.util.AppUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import core.NotificationData
import helpers.AppHelpers
import util.JsonUtil

class FcmNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("FcmNotificationService", "FCM received id=${message.messageId} type=${message.data["type"].orEmpty()}")

        // A message with no data payload stops here, because every later step reads its keys from
        // message.data.
        if (message.data.isEmpty()) return

        // 前台状态不显示 FCM 通知
        val am = getSystemService(ActivityManager::class.java)
        val appProcesses = am.runningAppProcesses
        val myProcess = appProcesses?.find { it.pid == Process.myPid() }
        // If runningAppProcesses is null or lacks this pid, inForeground is false and the
        // notification goes ahead; only IMPORTANCE_FOREGROUND suppresses it.
        val inForeground = myProcess?.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        if (inForeground) return

        // Unknown types, unparseable content and call records that fail validation all come back
        // as null and end handling without any log.
        val notifData = buildNotificationData(message.data) ?: return

        val isDnd = JsonUtil.isDndEnabled(this)
        val isLocalNotif = JsonUtil.isLocalNotifEnabled(this)
        // A call that is still starting counts as active, so shouldShow sees it before the
        // foreground service has finished coming up.
        val callActive = VoiceCallForegroundService.isActive || VoiceCallForegroundService.isStarting

        // This filter runs before the call_ended branch, so a call_ended message that shouldShow
        // rejects never reaches onCallEnded.
        if (!notifData.shouldShow(isDnd, isLocalNotif, callActive)) return

        // call_ended：不显示新通知
        if (notifData.type == "call_ended") {
            val room = notifData.data["room_id"].orEmpty()
            JsonUtil.onCallEnded(this, room)
            return
        }

        // Only messages that will actually build a notification reach this call; call_ended and
        // filtered messages return before it.
        JsonUtil.prepareNotification(this)

        // 标题
        val title = when (notifData.type) {
            "new_message" -> notifData.data["room_display_name"].orEmpty()
                .ifEmpty { notifData.data["sender_name"].orEmpty().ifEmpty { getString(R.string.notification_default_title) } }
            "call_invitation" -> {
                // A group call is titled by its room name, while a one-to-one invitation gets a
                // generic call title and the caller's name goes into the content line instead.
                if (notifData.data["room_type"] == "group") {
                    notifData.data["room_name"].orEmpty().ifEmpty { getString(R.string.notification_default_room_name) }
                } else {
                    getString(R.string.notification_call_default_title)
                }
            }
            "room_invitation" -> notifData.data["room_display_name"].orEmpty()
                .ifEmpty { getString(R.string.notification_default_room_name) }
            "call_missed" -> {
                if (notifData.data["room_type"] == "group") {
                    notifData.data["room_name"].orEmpty().ifEmpty { getString(R.string.notification_default_room_name) }
                } else {
                    notifData.data["sender_name"].orEmpty().ifEmpty { getString(R.string.notification_missed_call_default_title) }
                }
            }
            "friend_request" -> notifData.data["sender_name"].orEmpty().ifEmpty { getString(R.string.notification_default_user_title) }
            "friend_online" -> notifData.data["sender_name"].orEmpty().ifEmpty { getString(R.string.notification_friend_online_default_title) }
            else -> ""
        }

        // 本地化消息内容
        val content = if (notifData.type == "new_message") {
            // buildMessageData sets either contentResId (audio, sticker) or notificationContent
            // (text), never both, so this picks whichever one is present.
            notifData.contentResId?.let { getString(it) } ?: notifData.notificationContent
        } else {
            when (notifData.type) {
                "call_invitation" -> getString(R.string.notification_content_call_invitation, notifData.data["sender_name"].orEmpty().ifEmpty { getString(R.string.notification_default_sender) })
                "room_invitation" -> getString(R.string.notification_content_room_invitation, notifData.data["sender_name"].orEmpty().ifEmpty { getString(R.string.notification_default_sender) })
                "call_missed" -> if (notifData.data["room_type"] == "group") getString(R.string.notification_content_missed_call_group, notifData.data["sender_name"].orEmpty().ifEmpty { getString(R.string.notification_default_caller) }) else getString(R.string.notification_content_missed_call)
                "friend_request" -> getString(R.string.notification_content_friend_request)
                "friend_online" -> getString(R.string.notification_content_friend_online)
                else -> ""
            }
        }

        // Types with no case above yield "" and stop here, as does a text message whose text is
        // empty.
        if (title.isEmpty() || content.isEmpty()) return

        val isIncomingCall = notifData.type == "call_invitation"

        // 确定 channel
        val channelId = when {
            notifData.type == "call_invitation" -> "voice_call_incoming_channel_v3"
            notifData.type == "new_message" -> "chat_channel_v2"
            notifData.type == "call_missed" -> "missed_call_channel_v2"
            else -> "general_channel_v2"
        }

        // group key
        val groupKey = when {
            // Invitations and missed calls share one group key, so they stack together apart from
            // chat messages.
            notifData.type == "call_invitation" -> "voice_call_group"
            notifData.type == "call_missed" -> "voice_call_group"
            notifData.type == "new_message" -> "chat_group_key"
            else -> "general_group_key"
        }

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setGroup(groupKey)
            .setAutoCancel(true)
            .setCategory(if (isIncomingCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(
                when {
                    // Missed calls are deliberately quieter than other messages; on Android 8+ the
                    // channel's importance takes over from this per-notification priority.
                    isIncomingCall -> NotificationCompat.PRIORITY_MAX
                    notifData.type == "call_missed" -> NotificationCompat.PRIORITY_LOW
                    else -> NotificationCompat.PRIORITY_HIGH
                }
            )
            .setContentIntent(JsonUtil.buildActionIntent(this, "open", notifData.data))

        // 头像
        val avatarKey = if (notifData.type.startsWith("call_") && notifData.data["room_type"] == "group") {
            "room_avatar"
        } else "sender_avatar_url"
        // Group call notifications use room_avatar; every other case, group chat messages
        // included, uses sender_avatar_url, which buildCallData also fills in for calls.
        val avatarUrl = notifData.data[avatarKey].orEmpty()
        // The bitmap is returned directly on this callback's thread; if it is null, the
        // notification is simply shown without a large icon.
        val avatarBitmap = AppUtil.loadNotificationAvatar(this, avatarUrl)
        if (avatarBitmap != null) {
            builder.setLargeIcon(avatarBitmap)
        }

        // 来电专用：全屏意图 + 操作按钮 + 振动
        if (isIncomingCall) {
            // Passing true asks the system to treat this as high priority, so the call screen can
            // be launched over the lock screen.
            builder.setFullScreenIntent(JsonUtil.buildFullScreenIntent(this), true)
            builder.setVibrate(VIBRATION_PATTERN)
            // Both actions carry the full data map, so the receiving side gets the room and sender
            // fields; icon 0 means the buttons have no icon.
            builder.addAction(0, getString(R.string.notification_call_decline), JsonUtil.buildActionIntent(this, "fcm_decline", notifData.data))
            builder.addAction(0, getString(R.string.notification_call_join), JsonUtil.buildActionIntent(this, "fcm_join", notifData.data))
        }

        // 发送通知（重新检查显示条件）
        if (notifData.shouldShow(JsonUtil.isDndEnabled(this), JsonUtil.isLocalNotifEnabled(this), VoiceCallForegroundService.isActive || VoiceCallForegroundService.isStarting)) {
            val nm = getSystemService(NotificationManager::class.java)
            // The id is derived from the data map, so two messages that yield the same id replace
            // each other instead of stacking.
            nm.notify(JsonUtil.notificationId(notifData.data), builder.build())
            Log.i("FcmNotificationService", "Notification displayed type=${notifData.type}")
        }
    }

    private fun buildNotificationData(data: Map<String, String>): NotificationData? {
        return when {
            data["type"] == "friend_online" || data["type"] == "friend_request" ->
                NotificationData(data["type"]!!, data)
            // Room creation and join events become room_invitation without any parsing of content;
            // this case must come before the general new_message branch below.
            data["type"] == "new_message" && data["msg_type"] in setOf("room.created", "member.joined") ->
                NotificationData("room_invitation", data)
            // For update_message only call records ever produce a result, since buildMessageData
            // builds non-call content only for new_message.
            data["type"] == "new_message" || data["type"] == "update_message" ->
                buildMessageData(data, data["type"])
            else -> null
        }
    }

    private fun buildMessageData(data: Map<String, String>, eventType: String?): NotificationData? {
        val content = data["content"].orEmpty()
        // Only JsonParseException is caught; valid JSON that is not an object also gives null
        // through the safe cast.
        val contentObj = try { JsonUtil.parseJson(content) as? JsonObject } catch (e: JsonParseException) { null } ?: return null

        return when {
            // 通话消息处理
            data["msg_type"] == "call" -> buildCallData(data, contentObj)
            eventType == "new_message" -> {
                // 音频/贴纸/文本消息
                val contentResId = when (data["msg_type"]) {
                    "audio" -> if (AppHelpers.getObject(contentObj, "audio") != null) R.string.notification_content_audio else null
                    "sticker" -> if (AppHelpers.getObject(contentObj, "sticker") != null) R.string.notification_content_sticker else null
                    else -> null
                }
                // Audio and sticker messages get a resource id only when their nested object
                // exists; if it is missing, msg_type is not "text", so the result is null.
                if (contentResId != null) {
                    NotificationData(eventType!!, data, contentResId = contentResId)
                } else if (data["msg_type"] == "text") {
                    val text = AppHelpers.getObject(contentObj, "text")?.let { AppHelpers.getString(it, "text") }
                    // A text message without a nested text string is dropped rather than shown
                    // with empty content.
                    if (text != null) NotificationData(eventType!!, data, notificationContent = text) else null
                } else null
            }
            else -> null
        }
    }

    private fun buildCallData(data: Map<String, String>, content: JsonObject): NotificationData? {
        val callObj = AppHelpers.getObject(content, "call") ?: return null
        // This checks whether the key exists, not its value, so an explicit JSON null for
        // answeredAt still makes a "missed" record invalid.
        val hasAnsweredAtField = callObj.has("answeredAt")

        val initiatorObj = AppHelpers.getObject(callObj, "initiator") ?: return null
        val senderUuid = AppHelpers.getString(initiatorObj, "userUuid") ?: return null
        if (senderUuid.isBlank()) return null
        val senderName = AppHelpers.getString(initiatorObj, "name") ?: return null
        // Name and avatar must be present as strings but may be empty; the title code falls back
        // to a default when the name is empty.
        val senderAvatar = AppHelpers.getString(initiatorObj, "avatar") ?: return null
        val sessionId = AppHelpers.getString(callObj, "sessionId")
        if (sessionId.isNullOrBlank()) return null
        val roomId = data["room_id"] ?: return null
        if (roomId.isBlank()) return null
        val startedAt = AppHelpers.getLong(callObj, "startedAt") ?: return null

        val answeredAt = AppHelpers.getLong(callObj, "answeredAt")
        val endedAt = AppHelpers.getLong(callObj, "endedAt")
        val durationSec = AppHelpers.getLong(callObj, "durationSec")
        val byAdmin = callObj.get("byAdmin")
        // byAdmin must be a JSON boolean, so the string "true" or a number fails the ended and
        // missed checks.
        val byAdminIsBoolean = byAdmin is JsonPrimitive && byAdmin.asJsonPrimitive.isBoolean
        val callState = AppHelpers.getString(callObj, "state") ?: return null

        // Each state allows a fixed set of fields. For example, "ended" with answeredAt 100 and
        // endedAt 160 is valid only if durationSec is exactly 60, and "ringing" must have none of
        // the four later fields.
        val isValidByState = when (callState) {
            "ringing" -> listOf("answeredAt", "endedAt", "durationSec", "byAdmin").none { callObj.has(it) }
            "in_call" -> answeredAt != null && listOf("endedAt", "durationSec", "byAdmin").none { callObj.has(it) }
            "ended" -> answeredAt != null && endedAt != null &&
                durationSec == endedAt - answeredAt && byAdminIsBoolean
            "missed" -> !hasAnsweredAtField && durationSec == 0L && byAdminIsBoolean
            else -> false
        }
        if (!isValidByState) return null

        // Times must not run backwards. With startedAt 100, answeredAt 90 is rejected; a missed
        // call with endedAt 120 and no answeredAt is compared against startedAt and passes.
        val isValidByTime = (answeredAt == null || answeredAt >= startedAt) &&
                (endedAt == null || endedAt >= (answeredAt ?: startedAt))
        if (!isValidByTime) return null

        // Both "in_call" and "ended" map to call_ended, so onMessageReceived sends either one to
        // onCallEnded instead of showing a notification.
        val notifType = when {
            callState == "ringing" -> "call_invitation"
            callState == "missed" -> "call_missed"
            else -> "call_ended"
        }

        // Map plus lets the right-hand keys win, so a sender_name already in data is replaced by
        // the initiator's name.
        val finalData = data + mapOf(
            "sender_uuid" to senderUuid,
            "sender_name" to senderName,
            "sender_avatar_url" to senderAvatar
        )

        return NotificationData(notifType, finalData)
    }

    companion object {
        @JvmField
        val VIBRATION_PATTERN = longArrayOf(0, 700, 500, 700, 500, 700)
    }
}
