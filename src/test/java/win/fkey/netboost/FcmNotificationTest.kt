/*
 * Drives FcmNotificationService.onMessageReceived with data-only messages and inspects the
 * notifications posted to the shadow NotificationManager. A loopback HttpServer serves avatar
 * images and counts requests, which shows whether an avatar was downloaded or taken from a cache.
 * startApp brings up MainActivity and its cached engine, then installs a handler on the engine's
 * DartExecutor, so calls that native code sends over the fcm_actions channel land in toDart.
 * dartCall sends calls in the other direction and returns the native reply. Tests that use
 * dartCall must call startApp first, because dart is only assigned there.
 */
package win.fkey.netboost

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Firebase data messages as FcmNotificationService receives them (a RemoteMessage built from data, the app in
 * the background), the decline broadcast through FcmNotificationActionReceiver, and channel
 * win.fkey.netboost/fcm_actions as MainActivity and MyApp wire it, with the test playing Dart on the engine
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class FcmNotificationTest {
    /**
     * Robolectric's application, shared by the service, the receiver and the activity under test.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val codec = StandardMethodCodec.INSTANCE
    /**
     * Every method call that native code sent to the Dart side, decoded, in arrival order.
     */
    private val toDart = CopyOnWriteArrayList<MethodCall>()
    /**
     * When false, the Dart handler never replies, which leaves the native side waiting and keeps
     * the decline broadcast held.
     */
    private var dartReplies = true
    private lateinit var dart: DartExecutor
    /**
     * Set only by serve and stopped in tearDown, so a test that never serves leaves it null.
     */
    private var server: HttpServer? = null
    /**
     * Counts HTTP requests to serve's server; a count that stays flat across messages shows that
     * an image came from a cache.
     */
    private val hits = AtomicInteger()

    @Before
    fun setUp() {
        // Clears static state that would otherwise carry over between tests: the cached engine,
        // held broadcast results and the voice-call service flags. It also marks the app as
        // backgrounded, because nothing is shown while it is in the foreground.
        FlutterEngineCache.getInstance().clear()
        FcmNotificationActionDispatcher.pendingBroadcastResults.clear()
        VoiceCallForegroundService.isActive = false
        VoiceCallForegroundService.isStarting = false
        inForeground(false)
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun inForeground(foreground: Boolean) {
        // Replaces the shadow ActivityManager's process list with one entry for this pid, either
        // foreground or cached importance.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = if (foreground) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
    }

    private fun receive(data: Map<String, String>) {
        // Builds a fresh service for each message and calls onMessageReceived directly; only the
        // data map varies between calls.
        Robolectric.buildService(FcmNotificationService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1").setData(data).build())
    }

    /**
     * A chat message whose content is the per-type JSON the caller passes, titled with the room
     * display name "Team <room>".
     */
    private fun message(room: String, msgType: String, content: String) = mapOf(
        "type" to "new_message", "msg_type" to msgType, "room_id" to room, "room_display_name" to "Team $room",
        "sender_name" to "Bob", "content" to content,
    )

    /** A call record in a message's content; [extra] adds members to the call object. */
    private fun call(state: String, extra: String = "", avatar: String = "", roomType: String = "direct") = mapOf(
        "type" to "new_message", "msg_type" to "call", "room_id" to "room-9", "room_type" to roomType, "room_name" to "Squad",
        "content" to """{"call":{"sessionId":"s1","state":"$state","startedAt":1000$extra,""" +
            """"initiator":{"userUuid":"u1","name":"Alice","avatar":"$avatar"}}}""",
    )

    /**
     * A missed record that the service accepts: it ends at 1030, after its start at 1000, has a
     * duration of 0 and has no answeredAt.
     */
    private val missed = ""","endedAt":1030,"durationSec":0,"byAdmin":false"""

    /**
     * Only notifications still posted; cancelled ones drop out of this list, which the cancel and
     * replace tests rely on.
     */
    private fun shown(): List<Notification> = shadowOf(nm).allNotifications
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun PendingIntent.intent(): Intent = shadowOf(this).savedIntent
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The JSON queue of notification actions that no Dart consumer has taken yet; null means
     * nothing is queued.
     */
    private fun queued() = app.getSharedPreferences("fkey_fcm_notification_actions", Context.MODE_PRIVATE)
        .getString("pending_actions", null)

    /** Serves a small PNG on loopback and returns its URL base. */
    private fun serve(png: ByteArray = png()): String {
        // Port 0 lets the system pick a free port, and every path under "/" returns the same PNG
        // bytes with status 200.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                hits.incrementAndGet()
                ex.sendResponseHeaders(200, png.size.toLong())
                ex.responseBody.use { it.write(png) }
            }
            start()
        }
        return "http://${InetAddress.getLoopbackAddress().hostAddress}:${server!!.address.port}"
    }

    /**
     * A 4x4 RGB image encoded as PNG, small enough for a large-icon decode.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** Starts the app as Android does (MyApp, MainActivity, the engine) and plays Dart on fcm_actions. */
    private fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
        // setup() runs the activity through create, start and resume, after which the app has put
        // its engine in the cache under fkey_primary_engine; the !! fails the test if it has not.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        dart = FlutterEngineCache.getInstance().get("fkey_primary_engine")!!.dartExecutor
        // Handler for messages native code sends to Dart on the channel; it records each call and
        // replies with a null success unless dartReplies is false.
        dart.setDartMessageHandler(CHANNEL) { message, reply ->
            toDart.add(codec.decodeMethodCall(message!!))
            if (dartReplies) reply.reply(codec.encodeSuccessEnvelope(null))
        }
        return controller
    }

    private fun dartCall(method: String): Any? {
        var out: Any? = "no reply"
        // The native handler's reply sets out only if it arrives before dartSend returns.
        // Otherwise the result stays "no reply", which fails any assertion that expects null or a
        // list.
        dart.dartSend(CHANNEL, codec.encodeMethodCall(MethodCall(method, null))) { out = codec.decodeEnvelope(it!!) }
        return out
    }

    private fun ringAndDecline(): Notification {
        receive(call("ringing"))
        // Selects the ringing notification by channel, because other notifications may already be
        // shown.
        val ringing = shown().single { it.channelId == "voice_call_incoming_channel_v3" }
        // actions[0] is Decline; idling the main looper lets the broadcast receiver run before the
        // caller asserts.
        ringing.actions[0].actionIntent.send()
        idle()
        return ringing
    }

    @Test
    fun newMessage_textAudioAndSticker() {
        // Creates the legacy channel first, so its removal by the service can be observed below.
        nm.createNotificationChannel(NotificationChannel("voice_call_incoming_channel", "old", NotificationManager.IMPORTANCE_HIGH))
        receive(message("r1", "text", """{"text":{"text":"hello"}}"""))
        receive(message("r2", "audio", """{"audio":{"url":"a.m4a"}}"""))
        receive(message("r3", "sticker", """{"sticker":{"id":"7"}}"""))

        // Audio and sticker messages show fixed placeholders instead of their content.
        assertEquals(setOf("hello", "[Voice message]", "[Sticker]"), shown().map { it.text() }.toSet())
        val text = shown().single { it.text() == "hello" }
        assertEquals("Team r1", text.title())
        assertEquals("chat_channel_v2", text.channelId)
        assertEquals("chat_group_key", text.group)
        val open = text.contentIntent.intent()
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("open", open.getStringExtra("fkey_fcm_notification_action"))
        assertEquals("r1", open.getStringExtra("fkey_fcm_room_id"))
        // The channels are made, and the legacy ones removed.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("chat_channel_v2").importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("missed_call_channel_v2").importance)
        assertTrue(shadowOf(nm).isChannelDeleted("voice_call_incoming_channel"))
    }

    @Test
    fun callInvitation_ringsFullScreenWithDeclineAndJoin() {
        val base = serve()
        // The avatar URL points at the loopback server, so the one request counted below is the
        // avatar download behind the large icon.
        receive(call("ringing", avatar = "$base/alice.png"))

        val n = shown().single()
        assertEquals("voice_call_incoming_channel_v3", n.channelId)
        assertEquals("Incoming call", n.title())
        assertEquals("Alice is calling you", n.text())
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertTrue(shadowOf(n.fullScreenIntent).isActivity)
        assertNotNull(n.getLargeIcon())
        assertEquals(1, hits.get())
        // Decline is a broadcast to FcmNotificationActionReceiver carrying the room and the
        // initiator's uuid; Join opens an activity.
        assertEquals(listOf("Decline", "Join"), n.actions.map { it.title.toString() })
        val decline = n.actions[0].actionIntent
        assertTrue(shadowOf(decline).isBroadcast)
        assertEquals(FcmNotificationActionReceiver::class.java.name, decline.intent().component!!.className)
        assertEquals("fcm_decline", decline.intent().action)
        assertEquals("room-9", decline.intent().getStringExtra("fkey_fcm_room_id"))
        assertEquals("u1", decline.intent().getStringExtra("fkey_fcm_sender_uuid"))
        val join = n.actions[1].actionIntent
        assertTrue(shadowOf(join).isActivity)
        assertEquals("fcm_join", join.intent().getStringExtra("fkey_fcm_notification_action"))
    }

    @Test
    fun missedCall_replacesTheRingingOne_andNamesTheGroup() {
        receive(call("ringing"))
        // The missed record for the same call replaces the ringing notification instead of adding
        // a second one.
        receive(call("missed", missed))

        val n = shown().single()
        assertEquals("missed_call_channel_v2", n.channelId)
        assertEquals("Alice", n.title())
        assertEquals("You missed a call", n.text())

        // For a group room, the title becomes the room_name and the text names the caller.
        receive(call("missed", missed, roomType = "group"))
        assertEquals("Squad", shown().single().title())
        assertEquals("Missed group call from Alice", shown().single().text())
    }

    @Test
    fun roomInvitation() {
        // A room invitation is shown from the top-level fields, so content that is not JSON still
        // produces it.
        receive(message("r5", "room.created", "not json"))

        val n = shown().single()
        assertEquals("general_channel_v2", n.channelId)
        assertEquals("Team r5", n.title())
        assertEquals("Bob invited you to a room", n.text())
    }

    @Test
    fun friendRequestAndFriendOnline() {
        receive(mapOf("type" to "friend_request", "sender_uuid" to "u3", "sender_name" to "Carol"))
        // An empty sender_name falls back to the generic "Friend online" title.
        receive(mapOf("type" to "friend_online", "sender_uuid" to "u4", "sender_name" to ""))

        assertEquals(setOf("Carol" to "wants to be your friend", "Friend online" to "is online now"),
            shown().map { it.title() to it.text() }.toSet())
        assertTrue(shown().all { it.channelId == "general_channel_v2" })
    }

    @Test
    fun callEnded_cancelsThatCallsNotification() {
        receive(message("r1", "text", """{"text":{"text":"hello"}}"""))
        receive(call("ringing"))
        assertEquals(2, shown().size)

        // The duration of 60 equals endedAt 1070 minus answeredAt 1010; this ended record removes
        // only the call's notification and leaves the chat one.
        receive(call("ended", ""","answeredAt":1010,"endedAt":1070,"durationSec":60,"byAdmin":false"""))

        assertEquals(listOf("hello"), shown().map { it.text() })
    }

    @Test
    fun decline_afterProcessDeath_onlyRemovesTheNotification() {
        // No startApp here, so no engine is cached: the decline cancels the notification and
        // queues nothing.
        ringAndDecline()

        assertTrue(shown().isEmpty())
        assertNull(queued())
    }

    @Test
    fun decline_withDartRunning_isDispatchedToDart_andTheBroadcastFinished() {
        startApp()
        // Marks the consumer ready first, so the decline goes straight to Dart instead of into the
        // queue.
        assertNull(dartCall("markActionConsumerReady"))

        ringAndDecline()

        assertTrue(shown().isEmpty())
        val action = toDart.single { it.method == "actionReceived" }.arguments as Map<*, *>
        assertEquals("fcm_decline", action["notification_action"])
        assertEquals("room-9", action["room_id"])
        assertEquals("Alice", action["sender_name"])
        assertNotNull(action["_native_action_id"])
        // Once Dart replied, the held broadcast result is released, and nothing is left queued for
        // getPendingActions.
        assertTrue(FcmNotificationActionDispatcher.pendingBroadcastResults.isEmpty())
        assertEquals(emptyList<Any>(), dartCall("getPendingActions"))

        // Dart never answers: the held broadcast is finished after 25 s all the same.
        dartReplies = false
        // With Dart silent, the broadcast stays held in pendingBroadcastResults until the 25 s
        // timeout on the main looper finishes it.
        ringAndDecline()
        val held = FcmNotificationActionDispatcher.pendingBroadcastResults.values.single()
        assertFalse(shadowOf(held).future.isDone)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertTrue(shadowOf(held).future.isDone)
    }

    @Test
    fun getPendingActions_returnsTheQueueOnce() {
        startApp()
        ringAndDecline()
        // The consumer was never marked ready, so the decline is queued instead of sent to Dart.
        assertTrue(toDart.isEmpty())

        val pending = dartCall("getPendingActions") as List<*>

        assertEquals("fcm_decline", (pending.single() as Map<*, *>)["notification_action"])
        // The first read empties the queue, so a second read returns an empty list.
        assertEquals(emptyList<Any>(), dartCall("getPendingActions"))
    }

    @Test
    fun markActionConsumerReady_pushesTheQueue() {
        startApp()
        ringAndDecline()
        // While the action waits in the queue, its broadcast result is still held.
        assertEquals(1, FcmNotificationActionDispatcher.pendingBroadcastResults.size)

        // Marking ready sends the queued action to Dart, finishes the held broadcast and removes
        // the stored queue.
        assertNull(dartCall("markActionConsumerReady"))

        assertEquals("fcm_decline", (toDart.single { it.method == "actionReceived" }.arguments as Map<*, *>)["notification_action"])
        assertTrue(FcmNotificationActionDispatcher.pendingBroadcastResults.isEmpty())
        assertNull(queued())
    }

    @Test
    fun clearAllNotifications_cancelsAllAndDropsTheQueue() {
        startApp()
        receive(message("r1", "text", """{"text":{"text":"hello"}}"""))
        ringAndDecline()
        val held = FcmNotificationActionDispatcher.pendingBroadcastResults.values.single()

        // Cancels every notification, finishes the held broadcast and discards the queued decline.
        assertNull(dartCall("clearAllNotifications"))

        assertTrue(shown().isEmpty())
        assertTrue(shadowOf(held).future.isDone)
        assertEquals(emptyList<Any>(), dartCall("getPendingActions"))
    }

    @Test
    fun getInitialAction_returnsTheLaunchingActionOnce() {
        receive(call("ringing"))
        val join = shown().single().actions[1].actionIntent.intent()
        // Launches the activity with the Join action's intent, as tapping Join would.
        val controller = startApp(join)

        val action = dartCall("getInitialAction") as Map<*, *>

        assertEquals("fcm_join", action["notification_action"])
        assertEquals("room-9", action["room_id"])
        // The launch extras prefixed fkey_fcm_ are removed after being read, so a second
        // getInitialAction call returns null.
        assertTrue(controller.get().intent.extras?.keySet().orEmpty().none { it.startsWith("fkey_fcm_") })
        assertNull(dartCall("getInitialAction"))
    }

    @Test
    fun onNewIntent_sendsTheActionToDart_andClearsTheExtras() {
        val controller = startApp()
        receive(message("r1", "text", """{"text":{"text":"hello"}}"""))

        // A tap delivered to the running activity is sent to Dart at once, without
        // markActionConsumerReady, and its extras are cleared.
        controller.newIntent(shown().single().contentIntent.intent())

        val call = toDart.single()
        assertEquals("actionReceived", call.method)
        assertEquals("open", (call.arguments as Map<*, *>)["notification_action"])
        assertEquals("r1", (call.arguments as Map<*, *>)["room_id"])
        assertTrue(controller.get().intent.extras?.keySet().orEmpty().none { it.startsWith("fkey_fcm_") })
    }

    @Test
    fun nothingShown_inTheForeground() {
        inForeground(true)
        receive(call("ringing"))
        receive(message("r1", "text", """{"text":{"text":"hello"}}"""))

        assertTrue(shown().isEmpty())
    }

    @Test
    fun callRecords_mustAgreeWithTheirStateAndTimestamps() {
        // Each of the four records varies one thing from a consistent one: a ringing call with an
        // answeredAt, an end time of 990 before the start at 1000, byAdmin as a string, or an
        // explicit null answeredAt. After all four, nothing is shown.
        receive(call("ringing", ""","answeredAt":1010"""))
        receive(call("missed", ""","endedAt":990,"durationSec":0,"byAdmin":false"""))
        receive(call("missed", ""","endedAt":1030,"durationSec":0,"byAdmin":"false""""))
        receive(call("missed", ""","answeredAt":null$missed"""))
        assertTrue(shown().isEmpty())

        receive(call("ringing"))
        // An ended record whose duration disagrees with its times is dropped, so the ringing stays.
        receive(call("ended", ""","answeredAt":1010,"endedAt":1070,"durationSec":59,"byAdmin":false"""))
        assertEquals("voice_call_incoming_channel_v3", shown().single().channelId)
    }

    @Test
    fun settings_doNotDisturb_localNotifications_andACallInProgress() {
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Do-not-disturb suppresses everything, and turning off local notifications suppresses
        // everything as well.
        prefs.edit().putBoolean("flutter.dnd_enabled", true).commit()
        receive(message("r1", "text", """{"text":{"text":"hello"}}"""))
        assertTrue(shown().isEmpty())

        prefs.edit().putBoolean("flutter.dnd_enabled", false).putBoolean("flutter.local_notification_enabled", false).commit()
        receive(message("r1", "text", """{"text":{"text":"hello"}}"""))
        assertTrue(shown().isEmpty())

        prefs.edit().remove("flutter.local_notification_enabled").commit()
        // With a voice call in progress, the incoming ringing call is not shown, but chat messages
        // still are.
        VoiceCallForegroundService.start(app)
        receive(call("ringing"))
        receive(message("r1", "text", """{"text":{"text":"hello"}}"""))
        assertEquals(listOf("chat_channel_v2"), shown().map { it.channelId })
    }

    @Test
    fun galleryAvatar_isCachedOnlyWhenItsHashMatches() {
        val png = png()
        val base = serve(png)
        // Lowercase hex MD5 of the exact bytes being served, 32 characters, matching the form of
        // the recorded hashes.
        val md5 = MessageDigest.getInstance("MD5").digest(png).joinToString("") { "%02x".format(it) }
        val dir = File(app.filesDir, "gallery/" + "ab".repeat(32))
        fun entry(source: String, hash: String) = JSONObject()
            .put("source", "$base/$source.png").put("path", File(dir, "$source.$hash.png").path).put("hash", hash)
        // The gallery-source map in Flutter preferences maps each avatar key to its source URL,
        // cache path and expected hash.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString(
            "flutter.official_gallery_avatar_sources_v3",
            JSONObject().put("avatar/cat/blue", entry("avatar/cat/blue", md5))
                .put("avatar/cat/red", entry("avatar/cat/red", "0".repeat(32))).toString(),
        ).commit()
        fun friend(uuid: String, avatar: String) =
            receive(mapOf("type" to "friend_request", "sender_uuid" to uuid, "sender_name" to "C", "sender_avatar_url" to avatar))

        friend("u1", "avatar/cat/blue")
        friend("u2", "avatar/cat/blue")
        // The second friend with the same avatar uses the stored file instead of fetching it
        // again, so the server is hit only once.
        assertEquals(1, hits.get())
        assertTrue(File(dir, "avatar/cat/blue.$md5.png").isFile)
        assertTrue(shown().all { it.getLargeIcon() != null })

        // The red entry's recorded hash is not the digest of the served PNG: the image is fetched,
        // but no file is kept and that notification has no large icon.
        friend("u3", "avatar/cat/red")
        assertEquals(2, hits.get())
        assertFalse(File(dir, "avatar/cat/red.${"0".repeat(32)}.png").exists())
        assertEquals(1, shown().count { it.getLargeIcon() == null })
    }

    private companion object {
        /**
         * The same name serves both the native-to-Dart handler and dartSend, matching the channel
         * that MainActivity registers.
         */
        const val CHANNEL = "win.fkey.netboost/fcm_actions"
    }
}
