/*
 * Runs the device VPN as a foreground service. It builds a TUN interface with VpnService.Builder
 * and hands that descriptor, plus a VpnClientConfig built from the start intent's extras, to the
 * TalraTecJni native engine. Everything is torn down again on a stop command, a revoke, an expired
 * countdown or a failed start. Start and stop arrive through onStartCommand and run as lifecycle
 * coroutines, while runtime changes arrive as app-local broadcasts handled by commandReceiver.
 * Native start and stop are serialized by mutex, report tasks are chained so each waits for the
 * one before it, and the engine calls back into runByeDpi to restart the local proxy.
 */
package win.fkey.netboost.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.boost.EventReporter
import app.boost.NetworkProbe
import app.boost.StatusUpdateTask
import app.boost.countdownTimer
import app.boost.delayedAdEnableJob
import app.boost.pingResponseCoroutine
import app.boost.send
import app.boost.startPeriodicTasksJob
import app.boost.stopCommandCoroutine
import app.dispatch.ActionCallable
import byedpi.ByeDpiArgs
import com.example.fkey_core.VpnStatus
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talratec.sdk.TalraTecJni
import com.talratec.sdk.VpnClientConfig
import io.nekohasekai.sfa.ByeDpiProxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.Logger
import notifications.NotificationFactory
import org.json.JSONException
import org.json.JSONObject
import report.ReportTargets
import tasks.StatusReportTask
import win.fkey.netboost.R

/**
 * The native engine reports events and asks for proxy restarts through the callback interface
 * implemented here. The callback is registered in startVpn just before the engine starts and
 * cleared in stopVpn before the engine stops.
 */
class VPNCoreService : LifecycleVpnService(), TalraTecJni.TalraTecConnectionCallback {
    // ─── Concurrency ────────────────────────────────────────────────────────
    val mutex: Mutex = Mutex()

    /**
     * Guards the read and replacement of reportJob in launchTask. Without it, two threads could
     * both chain onto the same previous job and lose the ordering between their tasks.
     */
    val jobLock = Any()

    /**
     * Holds a comma-separated list of the system resolvers, rewritten by the DNS check that
     * startVpn launches, which hands each change to the engine. Its current value is copied into
     * the engine config at start, before the check's first run, so at start the field still holds
     * whatever the last check left, or empty after stopVpn clears it.
     */
    @Volatile
    @JvmField
    var dnsServers: String = ""

    /**
     * Filled from the start extras. When it is empty, runConnectivityTest only sends its engine
     * command and skips the log coroutine.
     */
    @Volatile
    var connectivityTestUrl: String = ""

    /**
     * Attached to every status broadcast, copied into the engine config and used as the key when a
     * peek log is cached.
     */
    @Volatile
    var sessionId: String = ""

    /**
     * Sets the number of seconds between stop-time updates in the pipeline; 60 becomes a 60 000
     * ms delay. startVpn overwrites it with getInt, which yields 0 when the extra is absent, and 0
     * turns the updates off.
     */
    @Volatile
    var boostTimeInterval: Int = 60

    @Volatile
    var peekTimeInterval: Int = 600

    @Volatile
    var enableAutoRefreshNotification: Boolean = false

    @Volatile
    var autoRefreshNotificationInterval: Int = 30

    @Volatile
    var passIps: String = ""

    /**
     * Gates most receiver commands and the already-connected check in startVpn. It is written only
     * through setConnectionState, so every transition is logged.
     */
    @Volatile
    @JvmField
    var connectionState: VpnStatus = VpnStatus.DISCONNECTED

    /**
     * The service owns this descriptor. It is set from establish() under mutex, then closed and
     * nulled in stopVpn once the engine has been stopped.
     */
    var tunDescriptor: ParcelFileDescriptor? = null

    val byeDpiProxy = ByeDpiProxy()

    /**
     * Uses a single thread, so a newly submitted proxy starts only after the previous startProxy
     * call has returned. cancel(true) on proxyFuture interrupts that thread.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Tracks the pending or running proxy task so that runByeDpi and stopVpn can cancel it.
     */
    var proxyFuture: Future<*>? = null

    @Volatile
    var loadAd: Boolean = false

    @Volatile
    var autoPing: Boolean = false

    @Volatile
    var autoPingInterval: Int = 0

    /**
     * Holds the countdown started by setAutoStopDelay. It is cancelled on every stop path and in
     * onDestroy, so an old countdown never stops a later session.
     */
    var autoStopJob: Job? = null

    /**
     * Initialised from the same "loadAd" extra as loadAd, and cleared by the turn_off_ad_limit
     * broadcast. That broadcast works even when the VPN is not connected.
     */
    @Volatile
    var adLimitEnabled: Boolean = false

    /**
     * Acts as a one-shot latch set by stop_ad_node. Nothing here resets it, so after the first
     * such broadcast every later one for this service instance is ignored.
     */
    @Volatile
    var adNodeStopped: Boolean = false

    /**
     * Holds the DNS refresh loop. It is cancelled before a new one is launched and on every stop,
     * so at most one loop runs at a time.
     */
    var pipelineJob: Job? = null

    /**
     * Marks the tail of the launchTask chain: the next queued task joins this job before it runs.
     */
    var reportJob: Job? = null

    /**
     * Holds the last performance-summary report. A new summary waits for it so that summaries are
     * sent in order.
     */
    var performanceJob: Job? = null

    var periodicJob: Job? = null

    @Volatile
    var retryCount: Int = 0

    /**
     * When true, onRevoke skips queuing its status report but still stops the VPN and broadcasts
     * the status.
     */
    @Volatile
    var revokeNotified: Boolean = false

    /**
     * Handles the runtime-control actions registered in onCreate. Each branch validates its extras
     * and returns early on a bad value, logging a warning. Engine calls are wrapped in try/catch,
     * so one failing command only logs an error and leaves the service running.
     */
    val commandReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without an action is ignored.
            val action = intent.action ?: return
            when (action) {
                "set_vpn_mode" -> {
                    // Engine commands need a running engine. Before startVpn completes, or after a
                    // stop, the broadcast is dropped with a warning.
                    if (connectionState != VpnStatus.CONNECTED) {
                        Logger.warn("VPN service not connected, cannot set VPN mode")
                        return
                    }
                    // The -1 default marks a missing extra. Any negative mode is rejected before
                    // it reaches the engine.
                    val mode = intent.getIntExtra("mode", -1)
                    if (mode < 0) {
                        Logger.warn("Invalid VPN mode: $mode")
                        return
                    }
                    try {
                        Logger.info("Setting VPN mode: $mode")
                        TalraTecJni.getInstance().changeVpnMode(mode)
                    } catch (e: Exception) {
                        Logger.error("Failed to set VPN mode: ${e.message}")
                    }
                }
                "set_auto_stop_delay" -> {
                    if (connectionState != VpnStatus.CONNECTED) {
                        Logger.warn("VPN service not connected, cannot set auto stop delay")
                        return
                    }
                    // The extra is given in seconds. A missing extra reads as -1 and is rejected,
                    // but 0 passes. For example, 90 becomes 90 000 ms and restarts the countdown,
                    // while 0 reaches setAutoStopDelay as 0 ms and stops the connected VPN at
                    // once.
                    val delay = intent.getIntExtra("delay", -1)
                    if (delay < 0) {
                        Logger.warn("Invalid auto stop delay: $delay")
                        return
                    }
                    try {
                        Logger.info("Setting auto stop delay: $delay seconds")
                        setAutoStopDelay(delay * 1000L)
                    } catch (e: Exception) {
                        Logger.error("Failed to set auto stop delay: ${e.message}")
                    }
                }
                "turn_off_ad_limit" -> {
                    try {
                        Logger.info("Turning off ad limit")
                        adLimitEnabled = false
                    } catch (e: Exception) {
                        Logger.error("Failed to turn off ad limit: ${e.message}")
                    }
                }
                "stop_ad_node" -> {
                    if (adNodeStopped) {
                        Logger.warn("Ad node already stopped")
                        return
                    }
                    // When the extra is absent it defaults to 0, which means the test runs
                    // immediately.
                    val delaySeconds = intent.getIntExtra("delay_seconds", 0)
                    try {
                        Logger.info("Stopping ad node with delay: $delaySeconds seconds")
                        adNodeStopped = true
                        // With 0, the test runs right away on the receiver's thread. Otherwise,
                        // for example with 5, a lifecycle coroutine waits 5 000 ms before running
                        // it. The latch is set before either path, so a second broadcast during
                        // the wait is ignored.
                        if (delaySeconds == 0) {
                            runConnectivityTest()
                        } else {
                            lifecycleScope.launch {
                                delay(delaySeconds * 1000L)
                                runConnectivityTest()
                            }
                        }
                    } catch (e: Exception) {
                        Logger.error("Failed to stop ad node: ${e.message}")
                    }
                }
                "change_connect_mode" -> {
                    if (connectionState != VpnStatus.CONNECTED) {
                        Logger.warn("VPN service not connected, cannot change connect mode")
                        return
                    }
                    val mode = intent.getIntExtra("mode", -1)
                    if (mode < 0) {
                        Logger.warn("Invalid connect mode: $mode")
                        return
                    }
                    try {
                        Logger.info("Changing connect mode: $mode")
                        TalraTecJni.getInstance().changeConnectMode(mode)
                    } catch (e: Exception) {
                        Logger.error("Failed to change connect mode: ${e.message}")
                    }
                }
                "vpn_send_jni_cmd" -> {
                    if (connectionState != VpnStatus.CONNECTED) {
                        Logger.warn("VPN service not connected, cannot send JNI cmd")
                        return
                    }
                    // Int.MIN_VALUE serves as the missing-extra sentinel, so that 0 and negative
                    // numbers can still be sent as commands.
                    val cmd = intent.getIntExtra("cmd", Int.MIN_VALUE)
                    if (cmd == Int.MIN_VALUE) {
                        Logger.warn("send JNI cmd: missing or invalid cmd extra")
                        return
                    }
                    // A missing param is sent as an empty string rather than rejecting the
                    // command.
                    val param = intent.getStringExtra("param") ?: ""
                    try {
                        Logger.info("send JNI cmd in VPNCoreService: cmd=$cmd param=$param")
                        TalraTecJni.getInstance().sendCmd(cmd, param)
                    } catch (e: Exception) {
                        Logger.error("send JNI cmd error: ${e.message}")
                    }
                }
                "add_skip_ip_domains" -> {
                    if (connectionState != VpnStatus.CONNECTED) {
                        Logger.warn("VPN service not connected, cannot add skip IP domains")
                        return
                    }
                    // A missing param returns silently, while an empty one logs a warning first.
                    // Only a non-empty value is forwarded.
                    val param = intent.getStringExtra("param") ?: return
                    if (param.isEmpty()) {
                        Logger.warn("Empty skip IP domains parameter")
                        return
                    }
                    try {
                        Logger.info("Adding skip IP domains: $param")
                        // Goes through the same sendCmd path as vpn_send_jni_cmd, but with a fixed
                        // command number.
                        TalraTecJni.getInstance().sendCmd(TalraTecJni.CMD_SKIP_IPDOMAIN, param)
                    } catch (e: Exception) {
                        Logger.error("Failed to add skip IP domains: ${e.message}")
                    }
                }
            }
        }
    }


    /**
     * Creates the notification channel and enters the foreground before any other setup, then sets
     * up native logging, crash reporting and the command receiver. Logging and crash reporting
     * each catch their own exceptions, so a failure in one does not prevent the receiver from
     * being registered.
     */
    override fun onCreate() {
        super.onCreate()
        val channelId = getString(R.string.notification_channel_id)
        // Channels exist only from Oreo on. Low importance, no badge and no sound keep the
        // persistent notification quiet, and the channel id doubles as its visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            if (manager != null) {
                val oreoNotificationChannel =
                    NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW)
                oreoNotificationChannel.setShowBadge(false)
                oreoNotificationChannel.setSound(null, null)
                manager.createNotificationChannel(oreoNotificationChannel)
            }
        }
        // Enters the foreground as early as possible. onStartCommand repeats the call for each
        // start or stop intent.
        startForegroundNotification()
        try {
            // getExternalFilesDir can return null when shared storage is unavailable. In that case
            // native logging stays uninitialised and only a warning is written.
            val logPath = getExternalFilesDir("")?.absolutePath
            if (logPath != null) {
                TalraTecJni.getInstance().init(logPath, "", false)
                TalraTecJni.getInstance().newLogFile("$logPath/virtlan1.log")
            } else {
                Logger.warn("initVLog error: logPath is null")
            }
        } catch (e: Exception) {
            Logger.error("initVLog error: ${e.message}")
        }
        try {
            FirebaseApp.initializeApp(this)
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } catch (e: Exception) {
            Logger.error("Failed to initialize Firebase in VPN service: ${e.message}")
        }
        val filter = IntentFilter().apply {
            addAction("set_vpn_mode")
            addAction("change_connect_mode")
            addAction("set_auto_stop_delay")
            addAction("turn_off_ad_limit")
            addAction("stop_ad_node")
            addAction("add_skip_ip_domains")
            addAction("vpn_send_jni_cmd")
        }
        // Registered as not exported, so broadcasts from other apps do not reach commandReceiver.
        // Senders inside the app must use one of the actions added above.
        ContextCompat.registerReceiver(this, commandReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Cancels the countdown first so it cannot fire stopVpn while the service is being torn down.
     * super.onDestroy sits in finally so the lifecycle completes even if uninit throws. If uninit
     * does throw, the job cancellations after it are skipped.
     */
    override fun onDestroy() {
        Logger.info("service destroy")
        autoStopJob?.cancel(null)
        autoStopJob = null
        try {
            // unregisterReceiver throws if the receiver is not registered. The catch keeps that
            // from aborting the rest of the teardown.
            unregisterReceiver(commandReceiver)
        } catch (e: Exception) {
            Logger.error("Failed to unregister command receiver: ${e.message}")
        }
        try {
            TalraTecJni.getInstance().uninit()
            pipelineJob?.cancel(null)
            pipelineJob = null
            periodicJob?.cancel(null)
            periodicJob = null
            // Lets the proxy thread end once its current task does.
            executor.shutdown()
            stopForeground(true)
        } catch (e: Exception) {
            Logger.error("service destroy error: ${e.message}")
        } finally {
            super.onDestroy()
        }
    }

    /**
     * VpnService calls this when VPN permission is withdrawn. The stop runs in a coroutine while
     * the status broadcast is sent synchronously, so listeners usually hear about the revoke
     * before the teardown has finished.
     */
    override fun onRevoke() {
        Logger.info("vpn revoked")
        if (!revokeNotified) {
            // Uses the same code as the broadcast below. The report is chained behind any earlier
            // report tasks.
            launchTask(StatusReportTask(this, 1114, 1))
        }
        lifecycleScope.launch {
            stopVpn("vpn revoked")
        }
        broadcastStatus(3, 1114)
    }

    /**
     * The return value is the restart mode the system applies if it kills the service. "start"
     * returns a different value from "stop" and unrecognised actions. After a system restart the
     * intent can be null, which falls into the else branch and does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            "start" -> {
                // Enters the foreground before launching the suspending start, so the service is
                // already in the foreground while startVpn waits on the mutex or the engine.
                startForegroundNotification()
                lifecycleScope.launch {
                    startVpn(intent?.extras)
                }
                return START_STICKY
            }
            "stop" -> {
                startForegroundNotification()
                lifecycleScope.launch {
                    stopCommandCoroutine()
                }
                return START_NOT_STICKY
            }
            else -> {
                if (intent?.action != null) {
                    Logger.info("Received action in onStartCommand: ${intent.action} (handled by receiver if registered)")
                }
                return START_NOT_STICKY
            }
        }
    }

    /**
     * Connection callbacks are re-posted to the main dispatcher and passed on as STATUS
     * broadcasts. Status 2 (connected) lets the connected periodic tasks run, sends the nodes and
     * records success in app.json; status 3 (error) records the failure with its code.
     */
    override fun onTalraTecConnection(
        status: Int,
        code: Int,
        sessionId: String,
        param: String
    ) {
        lifecycleScope.launch(Dispatchers.Main) {
            Logger.info("vpn connection: mode=$status event=$code session=$sessionId param=$param")
            if (status == 2) {
                revokeNotified = true
                broadcastNodes()
            }
            if (status == 2 || status == 3) {
                launchTask(StatusUpdateTask(this@VPNCoreService, status == 2, code))
            }
            broadcastStatus(status, code, sessionId, param)
        }
    }

    override fun onTalraTecEvent(event: Int, param: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            Logger.info("vpn event: $event param=$param")
            if (event == TalraTecJni.EVENT_PING_PATH) {
                pingResponseCoroutine(event, param)
            }
        }
    }

    /** Keeps the engine's own socket out of the tunnel. */
    override fun vpnProtecteFd(fd: Int): Boolean = protect(fd)

    /**
     * Stops any running proxy and cancels its future before starting the new one, so only one
     * proxy instance is launched at a time. The arguments are trimmed and split on runs of
     * whitespace. For example, "  -p 1080  -d 1 " becomes ["-p","1080","-d","1"], and an empty
     * string becomes an empty array. The method returns 0 as soon as the task is queued, whatever
     * the proxy later does.
     */
    override fun runByeDpi(args: String?): Int {
        byeDpiProxy.stopProxy()
        proxyFuture?.cancel(true)
        proxyFuture = null
        val trimmedArgs = args!!.trim { it <= ' ' }
        val splitArgs = trimmedArgs.split("\\s+".toRegex())
        val cmd = splitArgs.dropLastWhile { it.isEmpty() }.toTypedArray()
        val proxyArgs = ByeDpiArgs(cmd)
        proxyFuture = executor.submit(Runnable { byeDpiProxy.startProxy(proxyArgs) })
        return 0
    }

    /**
     * Routes all IPv4 traffic into the tunnel. Its MTU of 1500 must match the ":1500" suffix that
     * startVpn puts in tunSpec. When an allow list is given, any disallow list is ignored, and
     * this app itself is also added to the allow list. The Builder does not accept both kinds of
     * list together. addAllowedApplication throws NameNotFoundException for a package that is not
     * installed, and startVpn catches that in its general handler and stops the VPN.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun buildVpnBuilder(allowVpnApps: ArrayList<String>?, disallowVpnApps: ArrayList<String>?): VpnService.Builder {
        Logger.info("dns: 26.26.26.3")
        // The tunnel's /24 subnet is also the range that getDnsServers filters out of the system
        // resolver list.
        val builder = Builder().setSession("FKey").setMtu(1500).addAddress("26.26.26.2", 24)
        builder.addRoute("0.0.0.0", 0)
        builder.addDnsServer("26.26.26.3")
        when {
            allowVpnApps != null && allowVpnApps.isNotEmpty() -> {
                for (app in allowVpnApps) {
                    builder.addAllowedApplication(app)
                    Logger.warn("start vpn add allowed app :$app")
                }
                builder.addAllowedApplication(packageName)
                Logger.warn("start vpn add allowed app :$packageName")
            }
            disallowVpnApps != null && disallowVpnApps.isNotEmpty() -> {
                for (app in disallowVpnApps) {
                    builder.addDisallowedApplication(app)
                    Logger.warn("start vpn add disallowed app :$app")
                }
            }
        }
        if (!"26.26.26.3".isBlank()) {
            builder.addDnsServer("26.26.26.3")
        }
        // setMetered exists from Q on. From that version the platform treats a VPN network as
        // metered by default, so it is set to false here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        return builder
    }

    /** Queues the app.json stop-time update behind the earlier report tasks. */
    fun updateStopTime() {
        launchTask(ActionCallable(15, this))
    }

    /** Queues [task] on the IO dispatcher so that it runs after the previously queued task. */
    fun launchTask(task: () -> Unit): Job {
        return synchronized(jobLock) {
            val prev = reportJob
            val launched = lifecycleScope.launch(Dispatchers.IO) {
                prev?.join()
                task()
            }
            reportJob = launched
            launched
        }
    }

    /**
     * Always cancels the existing countdown first, so a new value replaces the old one rather than
     * adding to it, and null just clears it. A positive value, for example 30 000, broadcasts and
     * stops after 30 s. Zero or a negative value stops at once, but only while connected;
     * otherwise nothing happens.
     */
    fun setAutoStopDelay(millis: Long?) {
        autoStopJob?.cancel(null)
        autoStopJob = null
        if (millis != null) {
            if (millis > 0) {
                autoStopJob = lifecycleScope.launch {
                    countdownTimer(millis, this)
                }
            } else if (connectionState == VpnStatus.CONNECTED) {
                Logger.info("countdown already expired (server), stopping VPN")
                broadcastStatus(3, 1116)
                lifecycleScope.launch {
                    stopVpn("countdown expired")
                }
            }
        }
    }

    /**
     * Order matters in this teardown. The performance summary is requested while the engine is
     * still running, and the engine is then stopped under mutex with its callback detached first.
     * The TUN descriptor is closed only after the engine has stopped, and the service leaves the
     * foreground last. reportPerformanceSummary suspends until its reports finish, so a stop can
     * take as long as those reports. A repeated call finds every handle already null and only
     * redoes the state change and stopSelf.
     */
    suspend fun stopVpn(reason: String) {
        autoStopJob?.cancel(null)
        autoStopJob = null
        Logger.info("stop : $reason")
        pipelineJob?.cancel(null)
        pipelineJob = null
        periodicJob?.cancel(null)
        periodicJob = null
        reportPerformanceSummary()
        dnsServers = ""
        // Waits for any start still holding the lock, so that start is not torn down halfway
        // through.
        mutex.withLock {
            TalraTecJni.getInstance().setTalraTecConnectionCallback(null)
            try {
                TalraTecJni.getInstance().stop()
            } catch (e: Exception) {
                Logger.error("stop error: ${e.message}")
            }
        }
        val fd = tunDescriptor
        if (fd != null) {
            try {
                fd.close()
            } catch (e: Exception) {
                Logger.error("close file descriptor error: ${e.message}")
            }
            tunDescriptor = null
        }
        byeDpiProxy.stopProxy()
        val future = proxyFuture
        if (future != null) {
            future.cancel(true)
            proxyFuture = null
        }
        // Set to Disconnected before stopSelf, so commandReceiver rejects engine commands from
        // this point on.
        setConnectionState(VpnStatus.DISCONNECTED)
        stopForeground(true)
        stopSelf()
    }

    /**
     * Sends the engine command even when no URL is configured. The URL itself is only logged and
     * is not fetched here.
     */
    fun runConnectivityTest() {
        TalraTecJni.getInstance().sendCmd(TalraTecJni.CMD_STOP_LOAD_AD, "")
        val url = connectivityTestUrl
        if (url.isEmpty()) {
            return
        }
        lifecycleScope.launch {
            Logger.info("connectivity test: $url")
        }
    }

    /**
     * The timeout's unit is defined by the native doCmd. The method waits for the previous
     * performance report, chains the new one after it and joins it, so it returns only after the
     * summary has been sent. If doCmd throws, the summary is skipped, but the second report is
     * still queued through launchTask. That second report also waits for every earlier launchTask
     * task.
     */
    suspend fun reportPerformanceSummary() {
        try {
            val perfJson = TalraTecJni.getInstance().doCmd(TalraTecJni.CMD_DUMP_STATS, HashMap<String, String>(), 1000)
            Logger.info("getPerformanceSummary: $perfJson")
            performanceJob?.join()
            val task = ActionCallable(14, perfJson)
            val previous = performanceJob
            val job = lifecycleScope.launch(Dispatchers.IO) {
                previous?.join()
                task()
            }
            performanceJob = job
            job.join()
        } catch (e: Exception) {
            Logger.error("getPerformanceSummary error: ${e.message}")
        }
        launchTask(ActionCallable(15, this)).join()
    }

    /**
     * The only writer of connectionState. Because the field is volatile, the receiver and the
     * start checks see the new value at once.
     */
    fun setConnectionState(state: VpnStatus) {
        Logger.info("service status changed from $connectionState to $state")
        connectionState = state
    }

    /**
     * setPackage limits delivery to this app's own receivers. Unless the engine's own values are
     * given, the session id is read at send time and param is empty.
     */
    fun broadcastStatus(
        status: Int,
        code: Int,
        session: String = sessionId,
        param: String = ""
    ) {
        val statusIntent = Intent("win.fkey.netboost.STATUS").apply {
            setPackage(packageName)
            putExtra("status", status)
            putExtra("code", code)
            putExtra("session_id", session)
            putExtra("param", param)
        }
        sendBroadcast(statusIntent)
    }

    /** Sends the land and ad nodes the engine reports, in NODE_BROADCAST to this app's own receivers. */
    fun broadcastNodes() {
        val land = queryNodeInfo(TalraTecJni.QUERY_LAND_NODE)
        val ad = queryNodeInfo(TalraTecJni.QUERY_AD_NODE)
        sendBroadcast(Intent(NODE_BROADCAST).apply {
            setPackage(packageName)
            putExtra("remote_ip", land?.remoteIp ?: "")
            putExtra("node_id", land?.nodeId ?: 0)
            putExtra("ad_remote_ip", ad?.remoteIp ?: "")
            putExtra("ad_node_id", ad?.nodeId ?: 0)
        })
    }

    /**
     * Notification id 1 is the one used by startForeground, so this replaces the ongoing
     * foreground notification. Failures are logged, not thrown.
     */
    fun notifyForegroundNotification(notification: Notification) {
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.notify(1, notification)
        } catch (e: Exception) {
            Logger.error("notify foreground notification: ${e.message}")
        }
    }

    /**
     * A null bundle, an already connected state, or another start's tunnel found once the lock is
     * held returns without stopping anything. Missing extras read as 0, false or null depending on
     * getter. Reporter settings change only when baseUrls is present; otherwise the singleton keeps
     * earlier values. Any exception, including a refused establish(), leads to the catch path:
     * Error state, a queued status report, then stopVpn, which ends in Disconnected. The catch lies
     * outside withLock, so the mutex is already free when stopVpn takes it.
     */
    suspend fun startVpn(bundle: Bundle?) {
        Logger.info("start")
        if (bundle == null) {
            Logger.warn("bundle is null")
            return
        }
        if (connectionState == VpnStatus.CONNECTED) {
            Logger.warn("vpn already connected")
            return
        }
        try {
            val ssServer = bundle.getString("ssServer")
            val cdnRouter = bundle.getString("cdnRouter")
            val uid = bundle.getString("uid")
            val token = bundle.getString("token")
            val deviceId = bundle.getString("deviceId")
            val appName = bundle.getString("appName")
            val productName = bundle.getString("productName")
            val locationId = bundle.getInt("locationId")
            val locationCode = bundle.getString("locationCode")
            val baseUrls = bundle.getStringArrayList("baseUrls")
            val accessToken = bundle.getString("accessToken")
            val aesKey = bundle.getString("aesKey")
            val aesIv = bundle.getString("aesIv")
            val cachedParams = bundle.getString("params")
            val enableDebug = bundle.getBoolean("enableDebug")
            val enableUdp = bundle.getBoolean("enableUdp")
            val enableTcp = bundle.getBoolean("enableTcp")
            val connectMode = bundle.getInt("connectMode")
            val appId = bundle.getInt("appId")
            val allowVpnApps = bundle.getStringArrayList("allowVpnApps")
            val disallowVpnApps = bundle.getStringArrayList("disallowVpnApps")
            val vpnMode = bundle.getInt("vpnMode")
            val adTimeout = bundle.getInt("adTimeout")
            val retryTimeout = bundle.getInt("retryTimeout")
            autoPing = bundle.getBoolean("autoPing")
            autoPingInterval = bundle.getInt("autoPingInterval")
            sessionId = bundle.getString("sessionId") ?: ""
            connectivityTestUrl = bundle.getString("connectiveTestUrl") ?: ""
            boostTimeInterval = bundle.getInt("boostTimeInterval")
            peekTimeInterval = bundle.getInt("peekTimeInterval")
            // Both fields come from the same "loadAd" extra.
            adLimitEnabled = bundle.getBoolean("loadAd")
            loadAd = bundle.getBoolean("loadAd")
            enableAutoRefreshNotification = bundle.getBoolean("enableAutoRefreshNotification")
            autoRefreshNotificationInterval = bundle.getInt("autoRefreshNotificationInterval")
            val skipIps = bundle.getString("skipIps")
            val skipDomains = bundle.getString("skipDomains")
            val forceSkipIps = bundle.getString("forceSkipIps")
            val forceSkipDomains = bundle.getString("forceSkipDomains")
            val passIps = bundle.getString("passIps") ?: ""
            val customDns = bundle.getString("customDns") ?: ""
            val customDnsMode = bundle.getInt("customDnsMode")
            if (baseUrls != null) {
                val customRouters = baseUrls.toList()
                EventReporter.getInstance().reportTargets = ReportTargets(customRouters, accessToken)
                Logger.info("NetworkReporter initialized with ${customRouters.size} base URLs")
                EventReporter.getInstance().aesKey = aesKey
                EventReporter.getInstance().aesIv = aesIv
                // Encryption turns on only when both key and IV are non-empty; one alone leaves it
                // off.
                EventReporter.getInstance().encryptionEnabled = !aesKey.isNullOrEmpty() && !aesIv.isNullOrEmpty()
                if (EventReporter.getInstance().encryptionEnabled) {
                    Logger.info("Encryption enabled")
                }
                // An empty or unparseable params string becomes null instead of failing the start.
                EventReporter.getInstance().pendingJson = if (cachedParams.isNullOrEmpty()) {
                    null
                } else {
                    try {
                        JSONObject(cachedParams)
                    } catch (e: Exception) {
                        Logger.error("Failed to parse cached JSON parameters: ${e.message}")
                        null
                    }
                }
                EventReporter.getInstance().locationId = locationId
                EventReporter.getInstance().locationCode = locationCode
            }
            BoostLogger.getInstance().init(applicationContext, autoPingInterval)
            mutex.withLock {
                // A start that waited here while another start held the lock finds that start's
                // descriptor and leaves its tunnel and engine running.
                if (tunDescriptor != null) {
                    Logger.warn("vpn already connected")
                    return
                }
                // establish() returns null when the app does not currently hold VPN permission.
                // That case is turned into an exception so it follows the same failure path as any
                // other start error.
                tunDescriptor = buildVpnBuilder(allowVpnApps, disallowVpnApps).establish()
                    ?: throw IllegalStateException("VPN connection failed")
                val fd = tunDescriptor?.fd
                // Tells the engine which descriptor to read and at what MTU. For example, fd 87
                // gives "87:1500".
                val tunSpec = "$fd:1500"
                Logger.info("start tun:$tunSpec")
                // Registered before start so that events raised while the engine starts reach this
                // service.
                TalraTecJni.getInstance().setTalraTecConnectionCallback(this@VPNCoreService)
                val vpnClientConfig = VpnClientConfig().apply {
                    this.ssServer = ssServer
                    this.cdnRouter = cdnRouter
                    this.uid = uid
                    this.token = token
                    this.deviceId = deviceId
                    this.skipIps = skipIps
                    this.skipDomains = skipDomains
                    this.forceSkipIps = forceSkipIps
                    this.forceSkipDomains = forceSkipDomains
                    this.passIps = passIps
                    this.tunSpec = tunSpec
                    this.vpnMode = vpnMode
                    this.dnsServers = this@VPNCoreService.dnsServers
                    this.enableUdp = enableUdp
                    this.enableTcp = enableTcp
                    this.connectMode = connectMode
                    this.sessionId = this@VPNCoreService.sessionId
                    this.appId = appId
                    this.appName = appName
                    this.productName = productName
                    this.loadAd = this@VPNCoreService.loadAd
                    this.adTimeout = adTimeout
                    this.retryTimeout = retryTimeout
                    this.customDns = customDns
                    this.customDnsMode = customDnsMode
                }
                Logger.info("uid:${vpnClientConfig.uid}")
                Logger.info("deviceId:${vpnClientConfig.deviceId}")
                Logger.info("dnsserver:${vpnClientConfig.dnsServers}")
                Logger.info("customDns:${vpnClientConfig.customDns}")
                Logger.info("customDnsMode:${vpnClientConfig.customDnsMode}")
                Logger.info("loadAd:${vpnClientConfig.loadAd}")
                if (enableDebug) {
                    TalraTecJni.getInstance().enableLogConsole()
                }
                TalraTecJni.getInstance().start(applicationContext, vpnClientConfig)
                pipelineJob?.cancel(null)
                pipelineJob = null
                Logger.info("start vpn pipeline periodic tasks (dns, update stop time)")
                // Launched after the engine has started: the DNS check runs at once and then every
                // 5 s, the stop-time update every boostTimeInterval seconds.
                pipelineJob = lifecycleScope.launch(Dispatchers.IO) {
                    launchPeriodicTasks(this@VPNCoreService)
                }
            }
            // Set only after the lock is released and every start step has succeeded.
            setConnectionState(VpnStatus.CONNECTED)
            lifecycleScope.launch { startPeriodicTasksJob() }
            if (loadAd) {
                lifecycleScope.launch { delayedAdEnableJob() }
            }
        } catch (e: Exception) {
            Logger.error("failed to start vpn: ${e.message}")
            setConnectionState(VpnStatus.ERROR)
            launchTask(StatusReportTask(this, 1115, 1))
            stopVpn("start exception : ${e.message}")
        }
    }

    /**
     * Caches the peek result under the current session id in any case. The request is sent only
     * when reporter endpoints with base URLs exist. That send runs on a new scope that is not tied
     * to the service lifecycle, so it can outlive the service.
     */
    fun reportPeekLog() {
        try {
            val peekResult = TalraTecJni.getInstance().doCmd(TalraTecJni.CMD_DUMP_SPEED, HashMap<String, String>(), 300)
            EventReporter.getInstance().addPeekLogParams(peekResult, sessionId)
            val core = EventReporter.getInstance()
            val endpoints = core.reportTargets
            if (!endpoints.urls.isEmpty()) {
                val fkPeekLog = core.getModule("FK_PeekLog")
                CoroutineScope(Dispatchers.IO).launch {
                    core.send(endpoints, fkPeekLog)
                }
            }
            Logger.info("Peek log reported successfully")
        } catch (e: Exception) {
            Logger.error("callPeekInterface error: ${e.message}")
        }
    }

    /**
     * On Android 14 and later, startForeground is given the special-use type. If that throws a
     * SecurityException, it is retried without a type. The outer catch logs any other refusal, so
     * onCreate and onStartCommand carry on instead of crashing.
     */
    fun startForegroundNotification() {
        val title = getString(R.string.notification_vpn_running)
        val content = getString(R.string.notification_vpn_running_msg)
        val notification = NotificationFactory.create(this, title, content)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } catch (e: SecurityException) {
                    Logger.warn("Failed to start foreground with special use type: ${e.message}, fallback to default")
                    startForeground(1, notification)
                }
            } else {
                startForeground(1, notification)
            }
        } catch (e: Exception) {
            Logger.error("Failed to start foreground service: ${e.message}")
        }
    }

    /**
     * Missing keys default to node 0 and an empty ip. Only JSONException is caught, so malformed
     * JSON yields null, but any other exception from queryInfo reaches the caller.
     */
    fun queryNodeInfo(nodeId: Int): TalraTecJni.RemoteIp? {
        try {
            val info = TalraTecJni.RemoteIp()
            val infoJson = TalraTecJni.getInstance().queryInfo(nodeId)
            val obj = JSONObject(infoJson)
            info.setNodeId(obj.optInt("node_id", 0))
            info.setRemoteIp(obj.optString("ip", ""))
            return info
        } catch (e: JSONException) {
            Logger.error("failed to parse node info: ${e.message}")
            return null
        }
    }

    fun getDnsServers(): String {
        // The shared provider is created lazily with double-checked locking, so concurrent callers
        // end up with the same instance.
        val provider = NetworkProbe.getInstance(applicationContext)
        try {
            // Keeps the system order and drops empty entries, IPv6 entries and the tunnel's own
            // addresses. For example, two IPv4 servers plus one IPv6 server give "first,second".
            // Any exception returns an empty string, which the refresh loop then stores.
            val sb = StringBuilder(64)
            for (element in provider.getDnsServers()) {
                // Skips IPv6 addresses and the tunnel's own addresses.
                if (element.isNotEmpty() && !element.contains(":") && "26.26.26.3" != element && !element.startsWith("26.26.26.")) {
                    // Adds a comma only between kept entries, so there is no leading or trailing
                    // separator.
                    if (sb.length > 0) {
                        sb.append(",")
                    }
                    sb.append(element)
                }
            }
            return sb.toString()
        } catch (e: Exception) {
            Logger.error("getDnsServers error: ${e.message}")
            return ""
        }
    }

    /**
     * A missing PowerManager counts as screen off, while an exception counts as screen on.
     */
    fun isScreenOff(): Boolean {
        return try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm == null || !pm.isInteractive
        } catch (e: Exception) {
            Logger.error("isScreenOff error: ${e.message}")
            false
        }
    }

    companion object {
        const val ZERO: Int = 0
    }
}
