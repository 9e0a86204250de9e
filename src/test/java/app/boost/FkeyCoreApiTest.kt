package app.boost

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.lifecycle.lifecycleScope
import app.vpn.CodecHolder
import io.flutter.embedding.engine.dart.DartExecutor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowVpnService
import shadows.ShadowAdvertisingIdClient
import shadows.ShadowTalraTecJni
import win.fkey.netboost.ConnectConfig
import win.fkey.netboost.MainActivity
import win.fkey.netboost.PingConfig
import win.fkey.netboost.VpnEvent
import win.fkey.netboost.service.VPNCoreService

/**
 * FkeyCoreApi as the Dart side reaches it: MainActivity wires the handler into the engine stand-in, the
 * test sends Pigeon messages on dev.flutter.pigeon.FKey.FkeyCoreApi.* encoded with the app's own codec,
 * and listens for events on FkeyCoreEventApi.onEvent.
 */
@RunWith(RobolectricTestRunner::class)
class FkeyCoreApiTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var app: Application
    private lateinit var handler: VpnPluginHandler
    private lateinit var dart: DartExecutor
    private val codec = CodecHolder.getCodec()
    private val events = CopyOnWriteArrayList<VpnEvent>()

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        app = controller.get().application
        handler = controller.get().talraTec!!
        dart = handler.eventApi!!.messenger as DartExecutor
        dart.setDartMessageHandler("dev.flutter.pigeon.FKey.FkeyCoreEventApi.onEvent") { message, reply ->
            events.add((codec.decodeMessage(message) as List<*>)[0] as VpnEvent)
            reply.reply(codec.encodeMessage(listOf<Any?>()))
        }
    }

    /** Calls a host method as Dart does and waits for the decoded reply (null when the handler threw). */
    private fun call(name: String, args: List<Any?>? = null): List<*>? {
        val done = CountDownLatch(1)
        val out = AtomicReference<Any?>()
        dart.dartSend("dev.flutter.pigeon.FKey.FkeyCoreApi.$name", codec.encodeMessage(args)) {
            out.set(codec.decodeMessage(it))
            done.countDown()
        }
        assertTrue("no reply on $name", done.await(10, TimeUnit.SECONDS))
        return out.get() as List<*>?
    }

    /** Lets the engine's callbacks and the main-looper event posts run, then returns the events so far. */
    private fun deliveredEvents(): List<VpnEvent> {
        ShadowTalraTecJni.awaitIdle()
        shadowOf(Looper.getMainLooper()).idle()
        return events.toList()
    }

    private fun statusCodes() = deliveredEvents().filter { it.event == "status" }.map { (it.content as Map<*, *>)["code"] }

    private fun seedServiceRunning() {
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, VPNCoreService::class.java)
        }))
    }

    private fun config(sessionId: String) = ConnectConfig(
        appName = "booster", sessionId = sessionId, ssServer = "relay.example:443", cdnRouter = "cdn-a",
        uid = "u1", passwd = "pw", deviceId = "dev-1", mode = 2L, allowVpnApps = listOf("com.example.racer"),
        baseUrls = listOf("https://api.example"), boostTimeInterval = 30L
    )

    /** Sends a broadcast the way the service side sends its EVENT. */
    private fun serviceBroadcast(action: String, vararg extras: Pair<String, Any>) {
        val intent = Intent(action).setPackage(app.packageName)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        app.sendBroadcast(intent)
    }

    @Test
    fun vpnChannelsConnectAndReportTheServiceStatus() {
        assertEquals(listOf(false), call("initVpn"))
        assertEquals(listOf(false), call("hasVpnPermission"))
        assertEquals(listOf(0L), call("getVpnStatus"))

        assertEquals(listOf(null), call("connect", listOf(config("s-1"))))
        val consent = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(111, consent.requestCode)
        shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        ShadowVpnService.setPrepareResult(null)
        assertEquals(listOf(true), call("hasVpnPermission"))
        val start = shadowOf(app).nextStartedService
        assertEquals("start", start.action)
        assertEquals(VPNCoreService::class.java.name, start.component!!.className)
        assertEquals("s-1", start.getStringExtra("sessionId"))
        assertEquals(2, start.getIntExtra("vpnMode", 0))
        assertEquals(30, start.getIntExtra("boostTimeInterval", 0))
        assertTrue(start.getStringArrayListExtra("allowVpnApps")!!.contains("com.example.racer"))

        assertEquals(listOf(null), call("getRemoteAddress"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.racer" })
        val service = Robolectric.buildService(VPNCoreService::class.java, start).create().startCommand(0, 1)
        val connected = VpnEvent("status", mapOf("status" to 2, "code" to 0, "session_id" to "s-1", "param" to ""))
        for (i in 0..500) if (connected in deliveredEvents()) break else Thread.sleep(20)
        assertTrue(deliveredEvents().toString(), connected in deliveredEvents())
        assertEquals(listOf(2L), call("getVpnStatus"))
        assertTrue((call("getRemoteAddress")!![0] as String).matches(Regex("relay\\.example,[1-9][0-9]*")))
        assertTrue((call("getAdRemoteAddress")!![0] as String).matches(Regex("relay\\.example,[1-9][0-9]*")))

        assertEquals(listOf(null), call("initPlugin"))
        assertTrue(handler.pluginReady)
        assertEquals(listOf(null), call("unInitPlugin"))
        assertEquals(listOf(false), call("isVpn"))
        assertEquals(listOf(false), call("getSpeedLimited"))

        assertEquals(listOf(null), call("disconnect"))
        val stop = shadowOf(app).nextStartedService
        assertEquals("stop", stop.action)
        assertFalse(handler.pluginReady)
        service.destroy()
        // A task already writing app.json or core.json ends before the next test uses the files.
        val serviceJob = service.get().lifecycleScope.coroutineContext.job
        for (i in 0..500) if (serviceJob.isCompleted) break else { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun initVpnMarksThePluginReadyWhenTheServiceRuns() {
        seedServiceRunning()
        assertEquals(listOf(true), call("initVpn"))
        assertTrue(handler.pluginReady)
    }

    @Test
    fun commandsReachTheRunningServiceAsBroadcasts() {
        seedServiceRunning()
        assertEquals(listOf(null), call("setVpnMode", listOf(3L)))
        assertEquals(listOf(null), call("changeConnectMode", listOf(1L)))
        assertEquals(listOf(null), call("setAutoStopDelay", listOf(90L)))
        assertEquals(listOf(null), call("turnOffAdLimit"))
        assertEquals(listOf(null), call("stopAdNode", listOf(15L)))
        assertEquals(listOf(null), call("addSkipIpDomains", listOf("skip.example")))
        assertEquals(listOf(null), call("sendCmd", listOf(8L, "cmd.example")))

        val sent = shadowOf(app).broadcastIntents.filter { it.`package` == app.packageName }.map { intent ->
            intent.action to (intent.extras ?: Bundle()).let { b -> b.keySet().associateWith { b.get(it) } }
        }
        assertEquals(listOf(
            "set_vpn_mode" to mapOf("mode" to 3),
            "change_connect_mode" to mapOf("mode" to 1),
            "set_auto_stop_delay" to mapOf("delay" to 90),
            "turn_off_ad_limit" to emptyMap(),
            "stop_ad_node" to mapOf("delay_seconds" to 15),
            "add_skip_ip_domains" to mapOf("param" to "skip.example"),
            "vpn_send_jni_cmd" to mapOf("cmd" to 8, "param" to "cmd.example"),
        ), sent)
    }

    @Test
    fun commandsAreDroppedWhileTheServiceIsNotRunning() {
        assertEquals(listOf(null), call("setVpnMode", listOf(3L)))
        assertEquals(listOf(null), call("sendCmd", listOf(8L, "cmd.example")))
        assertTrue(shadowOf(app).broadcastIntents.none { it.`package` == app.packageName })
    }

    @Test
    fun engineChannelsDriveTheEngineAndItsResultsComeBackAsEvents() {
        val engine = ShadowTalraTecJni.current()
        assertEquals(listOf(null), call("setPassIps", listOf(listOf("pass-a", "pass-b"))))
        assertEquals("pass-a,pass-b", engine.passIps)

        assertEquals(listOf(null), call("probeCustom", listOf("task-7", "{}")))
        val probe = deliveredEvents().single { it.event == "probe" }.content as Map<*, *>
        assertEquals("task-7", probe["taskId"])
        assertEquals(0, probe["code"])

        assertEquals(listOf(true), call("pingStart", listOf(PingConfig(mapOf("g1" to "host-a", "g2" to "host-b"), "r1", "cdn-a"))))
        val pings = deliveredEvents().filter { it.event == "ping" }.map { it.content as Map<*, *> }
        assertEquals(setOf("g1", "g2"), pings.map { it["groupId"] }.toSet())
        assertTrue(pings.all { it["result"] == true })
        assertEquals(listOf(null), call("pingStop"))

        assertEquals(listOf(null), call("addWebRtcTransparentProxy", listOf("relay.example", 3478L)))
        assertTrue(engine.commands.any { it.startsWith("11 ") && it.contains("\"port\":3478") && it.contains("relay.example") })

        assertEquals(listOf(true), call("startWebrtc", listOf(config("w-1"))))
        assertTrue(handler.running)
        assertEquals("w-1", engine.config.sessionId)
        assertEquals(listOf(null), call("stopWebrtc"))
        assertFalse(handler.running)
        assertFalse(engine.isRunning)
    }

    @Test
    fun deviceAndAppChannelsAnswerFromThePhone() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.racer"
            versionName = "1.2"
            @Suppress("DEPRECATION")
            versionCode = 12
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.racer"
                category = ApplicationInfo.CATEGORY_GAME
                nonLocalizedLabel = "Racer"
            }
        })
        val launcher = ComponentName("com.example.racer", "com.example.racer.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val apps = call("getApps")!![0] as List<*>
        val racer = apps.map { it as Map<*, *> }.single { it["packageName"] == "com.example.racer" }
        assertEquals("Racer", racer["appName"])
        assertEquals(true, racer["isGame"])
        val info = call("getAppInfo", listOf("com.example.racer"))!![0] as Map<*, *>
        assertEquals("1.2", info["versionName"])
        assertEquals(12, info["versionCode"])
        assertEquals(ApplicationInfo.CATEGORY_GAME, info["category"])
        assertEquals(listOf(null), call("getAppInfo", listOf("com.example.absent")))
        assertTrue((call("getGameApps")!![0] as List<*>).contains(mapOf("packageName" to "com.example.racer")))

        assertEquals(listOf(null), call("openOtherApp", listOf("com.example.racer")))
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        assertEquals(listOf(null), call("moveTaskToBack"))
        assertEquals(listOf("official"), call("getMetadata"))

        assertEquals(listOf(false), call("isPackageRunning", listOf("com.example.racer")))
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo("com.example.racer", 4242, arrayOf("com.example.racer")).apply {
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        ))
        assertEquals(listOf(true), call("isPackageRunning", listOf("com.example.racer")))
        assertEquals(listOf(app.getExternalFilesDir(null)!!.absolutePath), call("getLogFilePath"))

        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setSimOperator("46001")
            setSimOperatorName("Carrier A")
            setNetworkOperator("310260")
        }
        val sim = call("getSimInfo")!![0] as Map<*, *>
        assertEquals(true, sim["simReady"])
        assertEquals("Carrier A", sim["carrierName"])
        assertEquals(listOf("460", "01", "310", "260"), listOf(sim["mcc"], sim["mnc"], sim["networkMcc"], sim["networkMnc"]))

        assertEquals(listOf(ShadowAdvertisingIdClient.advertisingId), call("getAdvertisingId"))
        ShadowAdvertisingIdClient.playServicesMissing = true
        assertEquals(listOf(null), call("getAdvertisingId"))
    }

    @Test
    fun serviceAndPackageBroadcastsReachDartAsEvents() {
        serviceBroadcast("win.fkey.netboost.EVENT", "event" to 4, "param" to "{\"direct\":{}}")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.racer")))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.racer")))
        assertEquals(listOf(
            VpnEvent("event", mapOf("event" to 4, "param" to "{\"direct\":{}}")),
            VpnEvent("install", mapOf("packageName" to "com.example.racer")),
            VpnEvent("uninstall", mapOf("packageName" to "com.example.racer")),
        ), deliveredEvents())
    }

    @Test
    fun connectRefusalsAreReportedAsStatusEvents() {
        // Busy: the service already runs.
        seedServiceRunning()
        call("connect", listOf(config("busy")))
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(emptyList())

        // No external storage: the connect fails, and the next one still goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)
        assertEquals("IllegalStateException", call("connect", listOf(config("nostorage")))!![0])
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

        // Consent denied on the system dialog.
        call("connect", listOf(config("denied")))
        val consent = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(111, consent.requestCode)
        assertTrue(handler.awaitingPermission)
        shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertFalse(handler.awaitingPermission)

        // The app went to the background before the connect.
        controller.pause().stop()
        call("connect", listOf(config("late")))

        // No activity left to ask for consent.
        controller.destroy()
        assertEquals(listOf(null), call("connect", listOf(config("gone"))))

        assertEquals(listOf(1115, 1115, 1113, 1112, 1115), statusCodes())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun wrongArgumentsAndFailuresComeBackAsErrors() {
        assertNull(call("setVpnMode", listOf("three")))
        assertNull(call("connect", listOf("not a config")))

        val error = call("addWebRtcTransparentProxy", listOf("relay.example", 70000L))!!
        assertEquals("IllegalArgumentException", error[0])
        assertEquals("java.lang.IllegalArgumentException: Invalid WebRTC transparent proxy port: 70000", error[1])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: "))
        assertEquals("IllegalArgumentException", call("addWebRtcTransparentProxy", listOf(" ", 443L))!![0])
        assertTrue(ShadowTalraTecJni.current().commands.none { it.startsWith("11 ") })
    }

    @Test
    fun pigeonCodecCarriesAConnectConfigBothWays() {
        val full = ConnectConfig(
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", 3L, true, listOf("x", "y"), listOf("z"),
            false, 4L, "m", 5L, "n", "o", listOf("p"), "q", "r", "s", 6L, 7L, 8L, "t", true, false, true, 9L, 10L,
            true, 11L, "u", "v", 12L
        )
        val decoded = codec.decodeMessage(codec.encodeMessage(listOf(full, null)).also { it!!.flip() }) as List<*>
        assertEquals(listOf(full, null), decoded)
    }
}
