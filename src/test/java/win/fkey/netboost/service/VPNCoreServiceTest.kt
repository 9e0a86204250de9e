/*
 * Tests VPNCoreService as the app drives it. Each test starts it with the intent VpnPluginHandler
 * sends after a RESULT_OK consent, then sends command broadcasts, calls onRevoke or calls
 * TalraTecJni's static callbacks. The shadows in the shadows package take the place of the native
 * engine, the VpnService builder and socket protection. The tests read back what the service
 * handed them: TUN settings, engine config, engine commands and protected descriptors. Much of the
 * work runs on coroutines and the engine's thread, so waitFor cycles engine idling, main-looper
 * idling and short sleeps until a condition holds. tearDown waits for every service's
 * lifecycleScope job to finish before the next test touches app.json or core.json.
 */
package win.fkey.netboost.service

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.lifecycle.lifecycleScope
import org.robolectric.RuntimeEnvironment
import app.boost.EventReporter
import app.boost.VpnPluginHandler
import com.example.fkey_core.VpnStatus
import com.sun.net.httpserver.HttpServer
import com.talratec.sdk.TalraTecJni
import com.talratec.sdk.VpnClientConfig
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.job
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import shadows.ShadowTalraTecJni
import shadows.ShadowVpnServiceProtect
import shadows.ShadowVpnServiceBuilder

/**
 * VPNCoreService as the app drives it: the start intent VpnPluginHandler.handleActivityResult
 * sends, its stop intent, its command broadcasts, and the engine and TUN stand-ins underneath.
 */
@RunWith(RobolectricTestRunner::class)
class VPNCoreServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every service a test builds is kept here so tearDown can destroy it even after a failed
     * assertion.
     */
    private val controllers = ArrayList<ServiceController<VPNCoreService>>()
    private var server: HttpServer? = null
    /**
     * HttpServer handler threads add requests while the test thread reads them, so the list copies
     * on write.
     */
    private val requests = CopyOnWriteArrayList<Request>()

    /**
     * Only the first value of each header name is kept.
     */
    private class Request(val path: String, val headers: Map<String, String?>, val body: ByteArray)

    @Before
    fun setUp() {
        // The reporter and the log stores are process singletons; each test starts from new ones.
        ReflectionHelpers.setStaticField(EventReporter::class.java, "instance", null)
        ReflectionHelpers.setStaticField(AppLogger::class.java, "instance", null)
        ReflectionHelpers.setStaticField(BoostLogger::class.java, "instance", null)
    }

    @After
    fun tearDown() {
        // Services are destroyed and their jobs waited on before the server stops, so no report
        // task is still running when the next test begins.
        destroyServices()
        server?.stop(0)
    }

    // ─── Helpers ───────────────────────────────────────────────────────────

    private fun config(block: VpnClientConfig.() -> Unit = {}) = VpnClientConfig().apply {
        ssServer = "ss://node-7.example:8388"
        cdnRouter = "cdn-3"
        uid = "u1"
        token = "t1"
        deviceId = "d1"
        appName = "game"
        sessionId = "s-42"
        vpnMode = 1
        boostTimeInterval = 60
        peekTimeInterval = 600
        autoRefreshNotificationInterval = 30
        block()
    }

    /** The start intent exactly as VpnPluginHandler puts it after the user allowed the VPN. */
    private fun startIntent(cfg: VpnClientConfig): Intent {
        // A handler with a config set and a RESULT_OK result sends the service start.
        // nextStartedService takes that intent off the shadow application's queue, so each call
        // consumes one.
        val handler = VpnPluginHandler(app)
        handler.config = cfg
        handler.handleActivityResult(111, Activity.RESULT_OK)
        return shadowOf(app).nextStartedService
    }

    private fun startService(cfg: VpnClientConfig = config()): VPNCoreService {
        val controller = Robolectric.buildService(VPNCoreService::class.java, startIntent(cfg))
        controllers.add(controller)
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 on the test thread.
        // The work it launches may finish later.
        controller.create().startCommand(0, 1)
        return controller.get()
    }

    /** Starts and waits until the engine has reported connected and the periodic tasks run. */
    private fun connectedService(cfg: VpnClientConfig = config()): VPNCoreService {
        val service = startService(cfg)
        waitFor("connected") {
            // All three must hold: the engine reported CONNECTED, the revoke handling is armed and
            // the periodic job exists. Acting earlier could race the service's own setup.
            service.connectionState == VpnStatus.CONNECTED && service.revokeNotified && service.periodicJob != null
        }
        return service
    }

    /** Idles the engine and main threads until [condition] holds; a file caught mid-write reads as not yet. */
    private fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Any exception from the condition counts as false, for example a missing file or a
        // half-written JSON file.
        while (!runCatching(condition).getOrDefault(false)) {
            // check throws IllegalStateException naming what was awaited once the time limit has
            // passed.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowTalraTecJni.awaitIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Destroys the services and waits until their coroutines have ended: a task already writing
     * app.json or core.json finishes before the next step, or the next test, uses the files.
     */
    private fun destroyServices() {
        controllers.forEach { it.destroy() }
        // Destroying a service cancels its lifecycleScope, but the job only completes once running
        // children such as a file write have ended.
        controllers.forEach { c -> waitFor("service tasks to end") { c.get().lifecycleScope.coroutineContext.job.isCompleted } }
        controllers.clear()
    }

    /**
     * A service counts as stopped only when it both called stopSelf and set its state to
     * DISCONNECTED.
     */
    private fun stopped(service: VPNCoreService) =
        shadowOf(service).isStoppedBySelf && service.connectionState == VpnStatus.DISCONNECTED

    private fun sendCommand(command: String, integer: Int? = null, param: String? = null) {
        // The app's own sender builds the broadcast for each command, so names and extras match
        // what the service's receiver expects. Idling delivers the broadcast.
        VpnPluginHandler(app).sendCommandToService(command, integer, param)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lists VPNCoreService among the running services, which the command sender checks. */
    private fun markServiceRunning() {
        val am = app.getSystemService(ActivityManager::class.java)
        // Replaces the shadow's whole running-services list with a single VPNCoreService entry.
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, VPNCoreService::class.java)
        }))
    }

    /**
     * Each entry is [status, code, session_id], with -1 for a missing int extra. Broadcasts pile
     * up over a test, so last() is the most recent one.
     */
    private fun statuses(): List<List<Any?>> = shadowOf(app).broadcastIntents
        .filter { it.action == STATUS_BROADCAST }
        .map { listOf(it.getIntExtra("status", -1), it.getIntExtra("code", -1), it.getStringExtra("session_id")) }

    private fun logFile(name: String) = File(app.getExternalFilesDir(""), "boost_logs/$name")

    /** app.json as the Dart side writes it when a boost starts. */
    private fun writeAppJson(extra: JSONObject.() -> Unit = {}) {
        // elapsedRealtime is taken at the moment of writing, so a stop time the logger derives is
        // boostStartTime plus the realtime passed since this write.
        val session = JSONObject()
            .put("boostStartTime", 1_700_000_000_000L)
            .put("elapsedRealtime", android.os.SystemClock.elapsedRealtime())
            .apply(extra)
        logFile("app.json").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("sessionInfo", session).toString())
    }

    private fun sessionInfo() = JSONObject(logFile("app.json").readText()).getJSONObject("sessionInfo")

    private fun coreJson() = JSONObject(logFile("core.json").readText())

    private fun engine() = ShadowTalraTecJni.current()

    /** The engine commands sent, less the peek-log and summary queries of the periodic tasks. */
    private fun commands() = engine().commands.filterNot { it.startsWith("6 ") || it.startsWith("2 ") }

    private fun startServer(handle: (path: String, body: ByteArray) -> Pair<Int, ByteArray>): String {
        // Port 0 lets the system pick a free port, and the server listens only on the loopback
        // address.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            // The request is recorded before the handler runs, so attempts that end in an error
            // reply are counted too.
            requests.add(Request(ex.requestURI.path, ex.requestHeaders.keys.associateWith { ex.requestHeaders.getFirst(it) }, body))
            val (code, reply) = handle(ex.requestURI.path, body)
            ex.sendResponseHeaders(code, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        s.start()
        server = s
        // The base URL has no path, so tests can append "/down", "/up" and so on to tell targets
        // apart on one server.
        return "http://127.0.0.1:${s.address.port}"
    }

    // The report encryption, done here with the JDK alone: gzip, then AES/CTR.
    private val aesKeyText = Base64.encodeToString(ByteArray(16) { (it * 7 + 1).toByte() }, Base64.NO_WRAP)
    private val aesIvText = Base64.encodeToString(ByteArray(16) { (it * 3 + 5).toByte() }, Base64.NO_WRAP)

    private fun aes(mode: Int, data: ByteArray): ByteArray = Cipher.getInstance("AES/CTR/NoPadding").run {
        init(mode, SecretKeySpec(Base64.decode(aesKeyText, Base64.NO_WRAP), "AES"), IvParameterSpec(Base64.decode(aesIvText, Base64.NO_WRAP)))
        doFinal(data)
    }

    /**
     * The gzip stream is closed by use before toByteArray so its trailer is included in the sealed
     * bytes.
     */
    private fun seal(text: String): ByteArray =
        aes(Cipher.ENCRYPT_MODE, ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(text.toByteArray()) } }.toByteArray())

    /**
     * In CTR mode decryption applies the same keystream as encryption, so seal and open invert
     * each other with one key and IV.
     */
    private fun open(data: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(aes(Cipher.DECRYPT_MODE, data))).readBytes().toString(Charsets.UTF_8)

    // ─── Job 1: start ──────────────────────────────────────────────────────

    @Test
    fun start_buildsTunStartsEngineAndPassesEngineStatusOn() {
        // Installs com.other.game so the package named in disallowVpnApps exists on the device.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.other.game"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.other.game" }
        })
        val base = startServer { _, _ -> 200 to "{}".toByteArray() }
        writeAppJson()
        val service = startService(config {
            disallowVpnApps = arrayListOf("com.other.game")
            baseUrls = arrayListOf(base)
            accessToken = "Bearer x"
            aesKey = aesKeyText
            aesIv = aesIvText
            params = """{"app":"fkey"}"""
            locationId = 12
            locationCode = "JP"
            autoPingInterval = 7
        })

        // Checked straight after startCommand, without waiting: the service is already CONNECTED
        // here.
        assertEquals(VpnStatus.CONNECTED, service.connectionState)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(win.fkey.netboost.R.string.notification_channel_id), notification.channelId)

        val tun = ShadowVpnServiceBuilder.lastConfig
        assertEquals("26.26.26.2/24", tun.addresses.single().toString())
        assertEquals("0.0.0.0/0", tun.routes.single().destination.toString())
        assertEquals(1500, tun.mtu)
        assertEquals(listOf("com.other.game"), tun.disallowedApplications)
        assertTrue(tun.dnsServers.all { it == "26.26.26.3" })

        val cfg = engine().config
        assertEquals("ss://node-7.example:8388", cfg.server)
        assertEquals("cdn-3", cfg.cdnRouter)
        assertEquals("s-42", cfg.sessionId)
        assertEquals(1, cfg.vpnMode)
        // The engine's TUN spec is "<descriptor>:<mtu>", for example "37:1500" for descriptor 37.
        assertEquals("${service.tunDescriptor!!.fd}:1500", cfg.tunSpec)

        val reporter = EventReporter.getInstance()
        assertEquals(listOf(base), reporter.reportTargets.urls)
        assertEquals("Bearer x", reporter.reportTargets.authorization)
        assertTrue(reporter.encryptionEnabled)
        assertEquals("fkey", reporter.pendingJson!!.getString("app"))
        assertEquals(12, reporter.locationId)
        // autoPingInterval 7 ends up as core.json's dataCollectionInterval, the value
        // BoostLogger.init stores.
        assertEquals(7, coreJson().getJSONObject("performanceData").getInt("dataCollectionInterval"))

        waitFor("engine status") { statuses().size >= 2 }
        // The engine's status 1 and then 2 are passed on as STATUS broadcasts with code 0 and the
        // session id from the config.
        assertEquals(listOf(listOf<Any?>(1, 0, "s-42"), listOf<Any?>(2, 0, "s-42")), statuses())
        waitFor("boost outcome") { sessionInfo().has("success") }
        assertTrue(sessionInfo().getBoolean("success"))
        assertEquals(0, sessionInfo().getInt("errorCode"))
        // The success time must lie within 180 000 ms of boostStartTime, the window within which
        // AppLogger keeps a measured success time.
        assertTrue(sessionInfo().getLong("boostSuccessTime") - 1_700_000_000_000L in 0..180_000)
    }

    @Test
    fun engineError_recordsTheFailureAndItsCodeInAppJson() {
        val service = connectedService()
        writeAppJson()
        // Status 3 with code 1201 arriving through the static engine callback ends with success
        // false and errorCode 1201 in app.json.
        TalraTecJni.onTalraTecStatus(3, 1201, service.sessionId, "")
        waitFor("boost outcome") { sessionInfo().optInt("errorCode") == 1201 }
        assertFalse(sessionInfo().getBoolean("success"))
    }

    @Test
    fun start_refusedTun_records1115AndStops() {
        writeAppJson()
        // With the TUN refused, the service records 1115 in app.json, stops itself, never starts
        // the engine and keeps no TUN descriptor.
        ShadowVpnServiceBuilder.refuseEstablish = true

        val service = startService()

        waitFor("stop") { stopped(service) }
        waitFor("app.json code") { sessionInfo().optInt("errorCode") == 1115 }
        assertFalse(engine().isRunning)
        assertNull(service.tunDescriptor)
    }

    @Test
    fun start_twiceWhileTheLockIsHeld_buildsOneTunAndStartsTheEngineOnce() {
        val controller = Robolectric.buildService(VPNCoreService::class.java, startIntent(config()))
        controllers.add(controller)
        val service = controller.create().get()
        // Both starts arrive while the lock is held, as it is during a stop.
        assertTrue(service.mutex.tryLock())
        controller.startCommand(0, 1).startCommand(0, 2)
        service.mutex.unlock()

        waitFor("engine status") { statuses().size >= 2 }
        val tun = service.tunDescriptor!!
        // An extra idle flushes any late work from the second start. statuses() must still show
        // only one 1 and one 2, and tunSpec must name the surviving TUN.
        ShadowTalraTecJni.awaitIdle()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 2), statuses().map { it[0] })
        assertEquals("${tun.fd}:1500", engine().config.tunSpec)
    }

    // ─── Job 2: stop ───────────────────────────────────────────────────────

    @Test
    fun stop_writesSummaryStopsEngineClosesTunAndTellsDart() {
        writeAppJson()
        val service = connectedService(config { autoPing = true; autoPingInterval = 1 })
        // The other end of the TUN pipe is taken before the stop so the test can check afterwards
        // that the service's end was closed.
        val tunPeer = ShadowVpnServiceBuilder.tunPeer
        waitFor("a ping metric") {
            coreJson().getJSONObject("performanceData").getJSONArray("boostPerformanceMetrics").length() > 0
        }

        VpnPluginHandler(app).disconnect()
        // Robolectric does not deliver started services by itself, so the stop intent disconnect
        // queued is handed to the running service as its second command.
        controllers.single().withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

        waitFor("stop") { stopped(service) }
        val core = coreJson()
        // The stop writes totalUp, maxSpeeds and a non-empty performanceSummary into core.json,
        // and boostStopTime into app.json, before it broadcasts status 0.
        assertTrue(core.has("totalUp") && core.has("maxSpeeds"))
        val summary = core.getJSONObject("performanceData").getJSONObject("performanceSummary")
        assertTrue(summary.length() > 0)
        assertTrue(sessionInfo().has("boostStopTime"))
        assertFalse(engine().isRunning)
        assertNull(service.tunDescriptor)
        // The closed TUN end shows as end of stream on the peer.
        assertEquals(-1, android.os.ParcelFileDescriptor.AutoCloseInputStream(tunPeer).read())
        assertEquals(listOf<Any?>(0, 0, "s-42"), statuses().last())
    }

    // ─── Job 3: command broadcasts ─────────────────────────────────────────

    @Test
    fun commands_reachTheEngineWhileConnected() {
        // The command sender checks the running services, so the service must be listed before
        // commands are sent.
        markServiceRunning()
        val service = connectedService(config { loadAd = true })

        sendCommand("setVpnMode", 3)
        sendCommand("changeConnectMode", 2)
        sendCommand("addSkipIpDomains", param = "a.example,10.0.0.1")
        sendCommand("sendJniCmd", 11, "127.0.0.1:9000")
        sendCommand("turnOffAdLimit")
        sendCommand("stopAdNode", 0)

        assertEquals(3, engine().vpnMode)
        assertEquals(2, engine().connectMode)
        assertEquals(listOf("a.example,10.0.0.1"), engine().skipIpDomains)
        assertTrue(commands().containsAll(listOf("11 127.0.0.1:9000", "9 ")))
        assertFalse(service.adLimitEnabled)

        // A delay of 0 while connected stops the service at once, broadcasting status 3 with code
        // 1116.
        sendCommand("setAutoStopDelay", 0)
        waitFor("stop") { stopped(service) }
        assertEquals(listOf<Any?>(3, 1116, "s-42"), statuses().last())
    }

    @Test
    fun commands_guardsAndBadExtras() {
        markServiceRunning()
        // Not connected yet: every engine command is dropped; turn_off_ad_limit still applies.
        val idle = Robolectric.buildService(VPNCoreService::class.java).also { controllers.add(it) }.create().get()
        // Set first so the test can see turnOffAdLimit clear it even while not connected.
        idle.adLimitEnabled = true
        sendCommand("setVpnMode", 3)
        sendCommand("changeConnectMode", 2)
        sendCommand("addSkipIpDomains", param = "a.example")
        sendCommand("sendJniCmd", 11, "x")
        sendCommand("setAutoStopDelay", 0)
        sendCommand("turnOffAdLimit")
        assertTrue(engine().commands.isEmpty() && engine().skipIpDomains.isEmpty())
        assertEquals(0, engine().vpnMode)
        assertFalse(idle.adLimitEnabled)
        // setAutoStopDelay 0 did not stop a service that is not connected.
        assertFalse(shadowOf(idle).isStoppedBySelf)
        // Destroyed before the next service starts, so only one receiver gets the following
        // broadcasts.
        destroyServices()

        val service = connectedService()
        val before = commands()
        // Missing or bad extras are rejected.
        sendCommand("setVpnMode")
        sendCommand("changeConnectMode")
        sendCommand("setAutoStopDelay")
        sendCommand("addSkipIpDomains", param = "")
        // A jni command with no integer extra, sent by hand because the sender helper always has a
        // command number to put.
        app.sendBroadcast(Intent(SEND_JNI_CMD_ACTION).setPackage(app.packageName).putExtra("param", "x"))
        shadowOf(Looper.getMainLooper()).idle()
        // vpnMode is still the 1 from config, because the setVpnMode command without a value was
        // ignored.
        assertEquals(1, engine().vpnMode)
        assertEquals(before, commands())
        assertTrue(engine().skipIpDomains.isEmpty())
        assertEquals(VpnStatus.CONNECTED, service.connectionState)

        // stop_ad_node is a one-shot latch, and a delay defers it.
        sendCommand("stopAdNode", 2)
        sendCommand("stopAdNode", 0)
        assertEquals(before, commands())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The delayed stopAdNode sent its command once the looper advanced two seconds. The
        // immediate one sent nothing, so exactly one "9 " was added.
        assertEquals(before + "9 ", commands())
    }

    // ─── Job 4: revoke ─────────────────────────────────────────────────────

    @Test
    fun revoke_records1114StopsAndTellsDart() {
        writeAppJson()
        val controller = Robolectric.buildService(VPNCoreService::class.java, startIntent(config()))
        controllers.add(controller)
        val service = controller.create().get()

        // onRevoke is called before any start command, so no session id is known and the status
        // carries an empty one.
        service.onRevoke()

        waitFor("stop") { stopped(service) }
        waitFor("app.json code") { sessionInfo().optInt("errorCode") == 1114 }
        assertEquals(listOf<Any?>(3, 1114, ""), statuses().last())
    }

    @Test
    fun revoke_afterEngineConnected_stopsWithoutRecordingACode() {
        writeAppJson { put("errorCode", 0) }
        val service = connectedService()

        service.onRevoke()

        waitFor("stop") { stopped(service) }
        assertFalse(engine().isRunning)
        assertEquals(listOf<Any?>(3, 1114, "s-42"), statuses().last())
        // Once connected, a revoke still broadcasts code 1114, but app.json keeps the errorCode 0
        // it was seeded with.
        assertEquals(0, sessionInfo().getInt("errorCode"))
    }

    // ─── Job 5: auto-stop countdown ────────────────────────────────────────

    @Test
    fun countdown_fromCommand_showsTimeLeftThenStops() {
        markServiceRunning()
        val service = connectedService(config { enableAutoRefreshNotification = true })

        sendCommand("setAutoStopDelay", 90)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val nm = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(nm).getNotification(1)
        assertEquals(app.getString(win.fkey.netboost.R.string.will_stop_in), shadowOf(shown).contentTitle)
        // 90 − 30 = 60 s left. The notification may read 01:00 or 01:01 depending on how the
        // countdown rounds its last tick.
        assertTrue(shadowOf(shown).contentText.toString() in setOf("01:00", "01:01"))
        assertEquals(VpnStatus.CONNECTED, service.connectionState)

        // 30 + 61 = 91 s of looper time is past the 90 s delay, so the countdown has run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor("stop") { stopped(service) }
        assertEquals(listOf<Any?>(3, 1116, "s-42"), statuses().last())
    }

    @Test
    fun countdown_fromAppJson_nullZeroAndPositive() {
        // No countdown in app.json (null): the VPN keeps running.
        writeAppJson()
        val plain = connectedService()
        // Two hours of main-looper time without a countdown leave the connection up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2))
        assertEquals(VpnStatus.CONNECTED, plain.connectionState)
        // Its outcome write reads and rewrites app.json; the next app.json goes in after it.
        waitFor("boost outcome") { sessionInfo().has("boostSuccessTime") }
        destroyServices()

        // Five countdown minutes: the stop comes after them, not before.
        writeAppJson { put("timerMode", "countdown").put("countdownMinutes", 5) }
        val timed = connectedService()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        assertEquals(VpnStatus.CONNECTED, timed.connectionState)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        waitFor("countdown stop") { stopped(timed) }
        assertEquals(listOf<Any?>(3, 1116, "s-42"), statuses().last())
    }

    @Test
    fun countdown_zeroWhileConnectedStopsAtOnce_butNotWhenDisconnected() {
        val idle = Robolectric.buildService(VPNCoreService::class.java).also { controllers.add(it) }.create().get()
        idle.setAutoStopDelay(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(idle).isStoppedBySelf)
        // Not connected: no stop and no status broadcast at all.
        assertTrue(statuses().isEmpty())
        destroyServices()

        val service = connectedService()
        service.setAutoStopDelay(0)
        waitFor("stop") { stopped(service) }
        assertEquals(listOf<Any?>(3, 1116, "s-42"), statuses().last())
    }

    // ─── Job 6: connected-phase periodic tasks ─────────────────────────────

    @Test
    fun connected_runsPingDnsStopTimePeekLogAndNotificationRefresh() {
        writeAppJson()
        val base = startServer { _, _ -> 200 to "{}".toByteArray() }
        // Every interval is 1 so each periodic task fires within waitFor's time limit.
        val service = connectedService(config {
            autoPing = true
            autoPingInterval = 1
            boostTimeInterval = 1
            peekTimeInterval = 1
            enableAutoRefreshNotification = true
            autoRefreshNotificationInterval = 1
            baseUrls = arrayListOf(base)
            params = """{"app":"fkey"}"""
            locationCode = "JP"
        })

        // Ping path: the engine's answer becomes an EVENT broadcast and a core.json metric.
        waitFor("ping event") { shadowOf(app).broadcastIntents.any { it.action == EVENT_BROADCAST } }
        val event = shadowOf(app).broadcastIntents.first { it.action == EVENT_BROADCAST }
        // The ping answer is broadcast under EVENT_PING_PATH, with a JSON param that has a "boost"
        // entry. The engine received command "1 ".
        assertEquals(TalraTecJni.EVENT_PING_PATH, event.getIntExtra("event", -1))
        assertTrue(JSONObject(event.getStringExtra("param")!!).has("boost"))
        assertTrue(engine().commands.contains("1 "))
        waitFor("metric") {
            coreJson().getJSONObject("performanceData").getJSONArray("boostPerformanceMetrics").length() > 0
        }
        // DNS refresh handed to the engine.
        waitFor("dns") { engine().dnsServer.isNotEmpty() }
        // The DNS servers the engine got are the ones the service itself reports.
        assertEquals(service.getDnsServers(), engine().dnsServer)
        // Stop time written into app.json.
        waitFor("stop time") { sessionInfo().has("boostStopTime") }
        // Peek log POSTed to {baseUrl}/api/v1/event, in plain JSON without key and IV.
        waitFor("peek log") { requests.isNotEmpty() }
        val request = requests.first()
        assertEquals("/api/v1/event", request.path)
        val body = JSONObject(String(request.body))
        assertEquals("fkey", body.getString("app"))
        // Report fields sit under items[0].fields. They carry the config's locationCode and
        // sessionId and the current maxSpeeds.
        val fields = body.getJSONArray("items").getJSONObject(0).getJSONObject("fields")
        assertEquals("JP", fields.getString("locationCode"))
        assertEquals("s-42", fields.getString("boostSessionId"))
        assertTrue(fields.getJSONObject("maxSpeeds").length() > 0)
        // Notification refresh.
        val nm = app.getSystemService(NotificationManager::class.java)
        waitFor("notification refresh") {
            // No notification with id 1 yet counts as not yet, rather than failing on null.
            shadowOf(shadowOf(nm).getNotification(1) ?: return@waitFor false).contentText ==
                app.getString(win.fkey.netboost.R.string.refresh_notification)
        }
    }

    @Test
    fun adLimit_stopsWith1112AfterAMinuteUnlessTurnedOff() {
        writeAppJson()
        // With loadAd set and no turnOffAdLimit, 61 s of looper time stops the service, and
        // app.json gets errorCode 1112.
        val limited = connectedService(config { loadAd = true })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor("ad-limit stop") { stopped(limited) }
        waitFor("app.json code") { sessionInfo().optInt("errorCode") == 1112 }
        destroyServices()

        markServiceRunning()
        val free = connectedService(config { loadAd = true })
        sendCommand("turnOffAdLimit")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(VpnStatus.CONNECTED, free.connectionState)
        // turnOffAdLimit keeps the service connected past the minute and sends the engine "9 ".
        assertTrue(commands().contains("9 "))
    }

    // ─── Reports: failover and encryption ──────────────────────────────────

    @Test
    fun peekLog_failsOverAcrossBaseUrlsAndRemembersTheGoodOne() {
        // Paths under /down answer 503, and everything else answers 200 with an empty JSON object.
        val base = startServer { path, _ ->
            if (path.startsWith("/down")) 503 to "busy".toByteArray() else 200 to "{}".toByteArray()
        }
        val service = connectedService(config {
            baseUrls = arrayListOf("$base/down", "$base/up")
            accessToken = "tok"
            params = "{}"
        })

        // The peek task may also have sent its first report; the sends are serialised either way.
        service.reportPeekLog()
        service.reportPeekLog()
        // Three attempts: the first report tries /down, fails and retries on /up. Later reports go
        // straight to the remembered /up.
        waitFor("three attempts") { requests.size >= 3 }
        // Lets any periodic report still in flight arrive, so the check on the remaining paths
        // covers it too.
        Thread.sleep(300)
        assertEquals(listOf("/down/api/v1/event", "/up/api/v1/event"), requests.take(2).map { it.path })
        assertTrue(requests.drop(2).all { it.path == "/up/api/v1/event" })
        assertEquals("tok", requests[1].headers["Authorization"])
        assertEquals("fkey", requests[1].headers["X-nl-product-code"])
        assertEquals("application/json", requests[1].headers["Content-type"])
        val indexes = requests.drop(1).map {
            JSONObject(String(it.body)).getJSONArray("items").getJSONObject(0).getJSONObject("fields").getInt("peekLogIndex")
        }
        // The retry to /up carries the same peekLogIndex as the failed /down attempt. After
        // dropping that attempt, the indexes count 1, 2, 3 and so on.
        assertEquals((1..indexes.size).toList(), indexes)
    }

    @Test
    fun peekLog_withKeyAndIv_isCompressedAndEncryptedBothWays() {
        // The sealed path decrypts the body, counts its items and answers with a sealed JSON
        // object. "ok" from the plain path is not valid sealed data.
        val base = startServer { path, body ->
            // The first URL answers in plain text, which does not decrypt: the reporter moves on.
            if (path.startsWith("/plain")) 200 to "ok".toByteArray()
            else 200 to seal(JSONObject().put("echo", JSONObject(open(body)).getJSONArray("items").length()).toString())
        }
        val service = connectedService(config {
            baseUrls = arrayListOf("$base/plain", "$base/sealed")
            aesKey = aesKeyText
            aesIv = aesIvText
            params = """{"app":"fkey"}"""
        })

        service.reportPeekLog()
        waitFor("two attempts") { requests.size >= 2 }
        assertEquals(listOf("/plain/api/v1/event", "/sealed/api/v1/event"), requests.take(2).map { it.path })
        val sent = requests[1].body
        // ISO_8859_1 maps each byte to one char, so the raw body can be searched for plain text.
        assertFalse(String(sent, Charsets.ISO_8859_1).contains("FK_PeekLog"))
        val json = JSONObject(open(sent))
        assertEquals("fkey", json.getString("app"))
        assertEquals("FK_PeekLog", json.getJSONArray("items").getJSONObject(0).getString("module"))
        // Index 1 is the /sealed URL, kept as the target for later reports.
        waitFor("index moved") { EventReporter.getInstance().reportTargets.index == 1 }

        // Key without IV: encryption stays off and the body is plain JSON.
        destroyServices()
        requests.clear()
        // A key with no IV leaves encryption off, so this service's reports go out as plain JSON.
        val plain = connectedService(config { baseUrls = arrayListOf("$base/plain"); aesKey = aesKeyText; params = "{}" })
        plain.reportPeekLog()
        // (A report of the first service may still arrive, encrypted.)
        waitFor("a plain JSON report") {
            requests.any { runCatching { JSONObject(String(it.body)).has("items") }.getOrDefault(false) }
        }
    }

    // ─── Job 7: engine callbacks ───────────────────────────────────────────

    @Test
    fun engineCallbacks_restartByeDpiWithItsArgumentsAndProtectSockets() {
        val service = connectedService()

        // The protect callback answers true, and the service passes descriptor 42 on to
        // VpnService.protect.
        assertTrue(TalraTecJni.vpnProtecteFd(42))
        assertEquals(listOf(42), ShadowVpnServiceProtect.protectedFds)

        // onRunByeDpi returns 0 and splits the string on whitespace, dropping leading, trailing
        // and repeated spaces.
        assertEquals(0, TalraTecJni.onRunByeDpi("  -p 1080   -d 1 "))
        waitFor("proxy") { service.byeDpiProxy.isRunning }
        assertEquals(listOf("-p", "1080", "-d", "1"), service.byeDpiProxy.args.getArgs().toList())

        // A second call restarts the proxy with the new arguments alone.
        TalraTecJni.onRunByeDpi("-p 2080")
        waitFor("proxy restart") { service.byeDpiProxy.args.getArgs().toList() == listOf("-p", "2080") }
    }
}
