/*
 * Starts MainActivity with Robolectric and then acts as the Dart side by sending messages straight
 * into the cached engine's DartExecutor. Method-channel calls are encoded with
 * StandardMethodCodec, and Pigeon calls use the app's own codec from CodecHolder. Status events
 * come back through a Dart message handler that a test registers on the FkeyCoreEventApi channel.
 * setUp empties the process-wide engine cache so that each test's activity has to build the engine
 * again. The tests check that two activities share one engine and one handler, and how stopping
 * the activity during a first connect differs from stopping it at any other time.
 */
package win.fkey.netboost

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.vpn.CodecHolder
import core.AppPlugin
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import win.fkey.netboost.service.VPNCoreService

/** The start as Android runs it: MyApp from the manifest, then MainActivity on the engine MyApp caches. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so every access reads the application Robolectric set up for the current test
     * rather than one captured when the instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApp
    /**
     * The app's Pigeon codec, so messages sent here decode exactly as the app's FkeyCoreApi
     * handlers expect, including types such as ConnectConfig and VpnEvent.
     */
    private val pigeon = CodecHolder.getCodec()

    @Before
    fun setUp() {
        // FlutterEngineCache is a process-wide singleton, so without this a test could pick up the
        // engine an earlier test cached under the same key.
        FlutterEngineCache.getInstance().clear()
    }

    /**
     * The !! throws until an activity has been set up, because that is what puts the engine in the
     * cache.
     */
    private fun dart(): DartExecutor = FlutterEngineCache.getInstance().get("fkey_primary_engine")!!.dartExecutor

    /** Calls a method channel as Dart does: the result, "error:<code>", or "notImplemented" for the empty reply. */
    private fun invoke(channel: String, method: String, args: Any? = null): Any? {
        val codec = StandardMethodCodec.INSTANCE
        // out is read as soon as dartSend returns, so this value only survives when the handler
        // does not answer synchronously.
        var out: Any? = "no reply"
        dart().dartSend(channel, codec.encodeMethodCall(MethodCall(method, args))) { reply ->
            out = if (reply == null) "notImplemented" else try {
                // decodeEnvelope returns the success value and throws FlutterException for an
                // error envelope, which is turned into "error:<code>".
                codec.decodeEnvelope(reply)
            } catch (e: FlutterException) {
                "error:${e.code}"
            }
        }
        return out
    }

    /**
     * Unlike invoke, this waits up to 10 seconds for the reply, so an answer posted later from
     * another thread still arrives. It returns null on timeout.
     */
    private fun pigeonCall(name: String, args: List<Any?>? = null): Any? {
        val out = LinkedBlockingQueue<List<Any?>>()
        dart().dartSend("dev.flutter.pigeon.FKey.FkeyCoreApi.$name", pigeon.encodeMessage(args)) {
            // The decoded reply is wrapped in a list because a LinkedBlockingQueue rejects null,
            // and a void Pigeon reply may decode to null.
            out.add(listOf(pigeon.decodeMessage(it)))
        }
        return out.poll(10, TimeUnit.SECONDS)?.get(0)
    }

    /**
     * Replaces any handler on the event channel and keeps only the "code" of events named
     * "status". The returned list is live and fills as events arrive, and it copies on write
     * because the handler may run off the test thread.
     */
    private fun statusEvents(): List<Any?> {
        val events = CopyOnWriteArrayList<Any?>()
        dart().setDartMessageHandler("dev.flutter.pigeon.FKey.FkeyCoreEventApi.onEvent") { message, reply ->
            val event = (pigeon.decodeMessage(message) as List<*>)[0] as VpnEvent
            if (event.event == "status") events.add((event.content as Map<*, *>)["code"])
            // Every event is answered with an empty Pigeon list as the void reply.
            reply.reply(pigeon.encodeMessage(listOf<Any?>()))
        }
        return events
    }

    @Test
    fun startBringsUpOneEngineThePluginTheChannelsAndOneSharedHandler() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = FlutterEngineCache.getInstance().get("fkey_primary_engine")!!
        assertSame(engine, MyApp.getOrCreateEngine(app, false))
        assertTrue(engine.plugins.has(AppPlugin::class.java))
        assertTrue(engine.dartExecutor.isExecutingDart)
        // The handler belongs to the application and is shared with the activity, which points it
        // back at itself.
        val handler = app.talraTec!!
        assertSame(handler, first.get().talraTec)
        assertSame(first.get(), handler.activity)

        // Pigeon success replies are one-element lists: before any connect, getVpnStatus answers
        // [0].
        assertEquals(listOf(0L), pigeonCall("getVpnStatus"))
        assertEquals(listOf<Any>(), invoke("win.fkey.netboost/fcm_actions", "getPendingActions"))
        // An empty reply means the method is not handled on this channel, and an unknown effect
        // name comes back as an error envelope with code invalid_effect.
        assertEquals("notImplemented", invoke("win.fkey.netboost/voice_foreground_service", "setCallBusy"))
        assertEquals("error:invalid_effect", invoke("win.fkey.netboost/voice_ringtone", "playEffect", mapOf("effect" to "beep")))

        // A second activity reuses the engine and the handler and claims it; the older one lets go only of its own.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(engine, MyApp.getOrCreateEngine(app, true))
        assertSame(handler, app.talraTec)
        assertSame(second.get(), handler.activity)
        first.pause().stop().destroy()
        assertSame(second.get(), handler.activity)
        second.pause().stop().destroy()
        assertNull(handler.activity)
    }

    @Test
    fun stopDuringTheFirstConnectDisconnectsRecords1112AndReportsIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // app.json is seeded with errorCode 0 so that the 1112 written later can be seen replacing
        // it.
        val appJson = File(app.getExternalFilesDir(""), "boost_logs/app.json")
        appJson.parentFile!!.mkdirs()
        appJson.writeText("""{"sessionInfo":{"errorCode":0}}""")
        val codes = statusEvents()
        val config = ConnectConfig(appName = "booster", sessionId = "s-1", ssServer = "relay.example:443",
            cdnRouter = "cdn-a", uid = "u1", passwd = "pw", deviceId = "dev-1", mode = 2L,
            allowVpnApps = listOf(), baseUrls = listOf("https://api.example"), boostTimeInterval = 30L)
        // connect answers with a void Pigeon reply, [null], and asks for VPN consent through
        // startActivityForResult, which the next lines pick up.
        assertEquals(listOf(null), pigeonCall("connect", listOf(config)))
        // The user grants the VPN consent that connect asked for.
        val consent = shadowOf(controller.get()).nextStartedActivityForResult
        // Returning RESULT_OK makes the handler send the service its "start" intent.
        shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals("start", shadowOf(app).nextStartedService.action)
        // The service reports that it is connecting.
        app.sendBroadcast(Intent("win.fkey.netboost.STATUS").setPackage(app.packageName)
            .putExtra("status", 1).putExtra("code", 0).putExtra("session_id", "s-1").putExtra("param", ""))
        // Broadcasts are delivered on the main looper, so it has to be idled before the stop.
        shadowOf(Looper.getMainLooper()).idle()

        controller.pause().stop()
        val stop = shadowOf(app).nextStartedService
        // Stopping the activity while this first connect is under way sends VPNCoreService a
        // "stop" action and a status event with code 1112, so codes becomes [0, 1112].
        assertEquals(VPNCoreService::class.java.name to "stop", stop.component!!.className to stop.action)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1112), codes)
        val deadline = System.currentTimeMillis() + 5000
        // The app.json update is written off the main thread, so the file is polled for up to 5
        // seconds before it is parsed.
        while (!appJson.readText().contains("1112") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1112, JSONObject(appJson.readText()).getJSONObject("sessionInfo").getInt("errorCode"))
    }

    @Test
    fun stopOtherwiseOnlyMarksTheAppBackgroundedUntilItStartsAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val handler = app.talraTec!!
        val codes = statusEvents()

        controller.pause().stop()
        // With no connect in progress, stopping the activity only sets backgrounded, and
        // restarting it clears the flag again.
        assertTrue(handler.backgrounded)
        controller.restart().resume()
        assertFalse(handler.backgrounded)

        // The VPN consent screen covering the activity does not count as leaving it.
        handler.awaitingPermission = true
        controller.pause().stop()
        assertFalse(handler.backgrounded)
        controller.restart().resume()
        handler.awaitingPermission = false

        // A connect that Dart has already taken over (plugin ready) is left running.
        handler.vpnState = 1
        handler.config = com.talratec.sdk.VpnClientConfig()
        handler.pluginReady = true
        controller.pause().stop()
        assertTrue(handler.backgrounded)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(listOf<Any?>(), codes)
    }
}
