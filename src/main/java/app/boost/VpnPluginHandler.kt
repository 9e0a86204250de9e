/*
 * Bridges a Flutter UI and the VPN engine: setUpMessageHandlers binds Pigeon channels to handlers
 * and creates the EventApi that carries every event back to Flutter, and initialize prepares the
 * native TalraTecJni layer, the ping sender and the broadcast receivers. connect turns a
 * ConnectConfig into a VpnClientConfig, asks for VPN permission, and handleActivityResult packs
 * that config into a start intent for VPNCoreService. Native callbacks for ping, detection and
 * skip lists arrive here; they are either forwarded to Flutter as ping, probe or status events, or
 * sent on to the running service as broadcasts. The volatile flags connecting, backgrounded,
 * awaitingPermission and pluginReady are shared across threads and decide which commands are
 * accepted. setUpMessageHandlers must run before any event can reach Flutter, and activity must be
 * set before connect can ask for permission.
 */
package app.boost

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.compat.ReceiverRegistrar
import com.talratec.sdk.VLog
import app.vpn.EventApi
import app.vpn.CodecHolder
import app.vpn.CodecProvider
import app.vpn.VpnMethodHandler
import app.vpn.VpnQueryHandler
import com.talratec.sdk.PingGroupSender
import com.talratec.sdk.TalraTecJni
import com.talratec.sdk.VpnClientConfig
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import java.io.Serializable
import win.fkey.netboost.ConnectConfig
import win.fkey.netboost.MainActivity
import win.fkey.netboost.service.AppLogger
import win.fkey.netboost.service.PackageReceiver
import win.fkey.netboost.service.StatusReceiver
import win.fkey.netboost.service.VPNCoreService

/**
 * VpnPluginHandler
 * 管理 VPN 插件的生命周期和 Flutter 通信
 */
class VpnPluginHandler(
    context: Context
) : CodecProvider, TalraTecJni.PingStatusCallback, TalraTecJni.DetectCallback, TalraTecJni.SkipIpDomainCallback {

    // ========== 生命周期管理 ==========

    @Volatile var pluginReady = false
    /**
     * Set to true just before the system VPN consent screen is launched. It is cleared in
     * handleActivityResult, or right away if the launch throws.
     */
    @Volatile var awaitingPermission = false
    // 待连接的配置
    var config: VpnClientConfig? = null

    // ========== VPN 运行状态 ==========
    @Volatile var backgrounded = false// 连接开始前已进入后台
    @Volatile var running = false
    /**
     * Set by connect and cleared on every exit of the permission-and-start flow. While it is true,
     * connect reports status 1115 and disconnect returns without doing anything.
     */
    @Volatile var connecting = false

    @Volatile var nodeId: Int = 0
    @Volatile var vpnState: Int = 0
    @Volatile var adNodeId: Int = 0

    /**
     * Application Context
     */
    // ========== Android 上下文 ==========
    val appContext: Context = context.applicationContext

    // ========== Activity 和权限 ==========
    var activity: MainActivity? = null

    /**
     * Created once by initialize and reused after that. Its started flag makes sure pingInit runs
     * only once per sender, even if initialize is called again.
     */
    var talraTecClient: PingGroupSender? = null

    // ========== 广播接收器 ==========
    var packageReceiver: PackageReceiver? = null

    // ========== Flutter 通信 ==========
    var eventApi: EventApi? = null

    // ========== 缓存数据 ==========
    @Volatile var remoteIp: String = ""

    @Volatile
    var adRemoteIp: String = ""

    /**
     * Skip entries received from the native callback. setSkipIpDomain appends to it while
     * synchronized on the list itself, so any other reader or writer must lock the same monitor.
     */
    val pendingSkipIps = java.util.ArrayList<String>()

    // ========== 核心方法 ==========

    /**
     * 初始化插件
     */
    @SuppressLint("BatteryLife")
    fun initPlugin() {
        VLog.i("initPlugin called")
        // Only initPlugin sets this to true. connect and disconnect both clear it, so after either
        // call it stays false until initPlugin runs again.
        this.pluginReady = true
    }

    /**
     * 反初始化插件
     */
    fun unInitPlugin() {
        // disconnect calls this after sending the stop intent. It only logs and changes no state.
        VLog.i("unInitPlugin called")
    }

    /**
     * 初始化 VPN 环境和资源
     */
    @SuppressLint("BatteryLife", "QueryPermissionsNeeded")
    fun initialize() {
        // The native layer is initialised with the external files directory, so getLogDirectory
        // throwing here aborts initialize before any callback or receiver is registered.
        TalraTecJni.getInstance().init(getLogDirectory(), "fkey", false)
        TalraTecJni.getInstance().enableLogConsole()
        TalraTecJni.getInstance().setDetectCallback(this)
        TalraTecJni.getInstance().setSkipIpDomainCallback(this)

        // The sender is kept across calls, so a second initialize reuses it instead of replacing
        // the one the native ping layer already reports to.
        if (talraTecClient == null) {
            talraTecClient = PingGroupSender()
        }
        // 在锁内设置 ping 回调
        talraTecClient?.let { sender ->
            sender.lock.lock()
            // The callback is assigned while holding the sender's own lock, so code that reads
            // callback under that lock never sees it half-set.
            try {
                sender.callback = this
            } finally {
                sender.lock.unlock()
            }
        }

        val client = talraTecClient
        // pingInit runs only for a sender that has not started yet. Marking it started right
        // afterwards means repeated initialize calls do not start native pinging again.
        if (client != null && !client.started) {
            TalraTecJni.getInstance().pingInit()
            client.started = true
        }

        // 仅在主进程注册包状态接收器
        if (isMainProcess()) {
            // Package add and remove broadcasts are registered only in the main process. The
            // status receiver below is registered in every process that calls initialize.
            @Suppress("DEPRECATION")
            packageReceiver = PackageReceiver(this)
            val filter = IntentFilter().apply {
                addAction("android.intent.action.PACKAGE_ADDED")
                addAction("android.intent.action.PACKAGE_REMOVED")
                // Without the package data scheme, PACKAGE_ADDED and PACKAGE_REMOVED broadcasts
                // would not match this filter, because those intents carry a package URI.
                addDataScheme("package")
            }
            try {
                // A failure to register is logged and ignored, so initialize still goes on to
                // register the status receiver.
                appContext.registerReceiver(packageReceiver, filter)
            } catch (e: Exception) {
                VLog.e("Failed to register package receiver: ${e.message}")
            }
        }

        // 注册状态接收器
        val filter = IntentFilter().apply {
            // These four custom actions are how the service side reports status, events, boost
            // results and node information back to this handler's StatusReceiver.
            addAction("win.fkey.netboost.STATUS")
            addAction("win.fkey.netboost.EVENT")
            addAction("win.fkey.netboost.BOOST_RESULT")
            addAction("win.fkey.netboost.NODE_BROADCAST")
        }
        @Suppress("DEPRECATION")
        val statusReceiver = StatusReceiver(this)
        try {
            // On API 33 and up the platform expects an export flag for receivers registered at run
            // time, so registration goes through ReceiverRegistrar there. On older versions
            // ContextCompat keeps the receiver from other apps with a signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverRegistrar.register(appContext, statusReceiver, filter)
            } else {
                ContextCompat.registerReceiver(appContext, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        } catch (e: Exception) {
            VLog.e("Failed to register status receiver: ${e.message}")
        }
    }
    /**
     * Runs once per detection result. It forwards the timings to Flutter as a probe event tagged
     * with taskId, then stops detection, so each detect run gives a single result.
     */
    override fun onDetectResult(taskId: String, result: TalraTecJni.DetectResult) {
        VLog.i(
            "Detect code:${result.code} tcp time:${result.tcpConnectTime} udp time:${result.udpConnectTime} channel time:${result.channelConnectTime} speed:${result.speed}"
        )
        val payload = HashMap<String,Any>().apply {
            this["taskId"]=taskId
            this["code"] = result.code
            this["tcpConnectTime"] = result.tcpConnectTime
            this["udpConnectTime"] = result.udpConnectTime
            this["channelConnectTime"] = result.channelConnectTime
            this["speed"] = result.speed
        }
        sendEvent("probe", payload)
        // An exception from detectStop is only logged. The probe event has already been queued by
        // then, so Flutter still receives the result.
        try {
            TalraTecJni.getInstance().detectStop()
        } catch (t: Exception) {
            VLog.e("detectStop error: ${t.message}")
        }
    }


    /**
     * 发送状态码事件到 Flutter
     */
    fun sendStatusEvent(code: Int) {

        // Every status event built here uses status 3 with an empty session_id and param, and only
        // code changes. For example, sendStatusEvent(1115) sends {status=3, code=1115,
        // session_id="", param=""}.
        val payload = HashMap<String, Any>().apply {
            this["status"] = 3
            this["code"] = code
            this["session_id"] = ""
            this["param"] = ""
        }
        sendEvent("status", payload)
    }

    /**
     * Events are dropped, with only a warning, until setUpMessageHandlers has created eventApi.
     * Nothing is queued, so events raised earlier are lost.
     */
    fun sendEvent(name: String, payload: Serializable) {
        if (eventApi == null) {
            VLog.w("EventApi is not initialized, cannot send event: $name")
            return
        }
        try {
            // Delivery is posted to the main looper because Flutter platform channels must be
            // called on the platform thread. The try only guards the posting; the Map cast and
            // onStatus run later, outside it, so callers must pass a Map. The reply callback is
            // ignored.
            Handler(Looper.getMainLooper()).post {
                @Suppress("UNCHECKED_CAST")
                eventApi?.onStatus(name, payload as Map<String, Any?>) { _ -> }
            }
        } catch (e: Exception) {
            VLog.e("Exception while sending event to Flutter: ${e.message}")
        }
    }

    // ========== Pigeon API 初始化 ==========

    fun setUpMessageHandlers(binaryMessenger: BinaryMessenger) {
        // eventApi is created before any channel is bound, so handlers that fire events during
        // their first call already find it set.
        eventApi = EventApi(binaryMessenger)
        // VPN 基础操作
        BasicMessageChannel(binaryMessenger,
            "dev.flutter.pigeon.FKey.FkeyCoreApi.initVpn", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 10))

        // Each channel gets a fresh handler constructed with this instance and an integer. Within
        // each handler class here no two channels share an integer, but VpnMethodHandler and
        // VpnQueryHandler reuse the same low values.
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.connect", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 2))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.disconnect", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 14))

        // WebRTC 操作
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.startWebrtc", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 19))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.stopWebrtc", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 21))

        // 应用列表和信息
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getApps", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 22))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getAppInfo", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 23))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getGameApps", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 24))

        // 系统和应用
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.pingStart", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 25))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.pingStop", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 26))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.openOtherApp", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 20))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getMetadata", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 27))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.sendCmd", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 28))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.addWebRtcTransparentProxy", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 29))

        // 查询操作
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.isPackageRunning", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnQueryHandler(this, 0))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getLogFilePath", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnQueryHandler(this, 1))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getSimInfo", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnQueryHandler(this, 2))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getRemoteAddress", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnQueryHandler(this, 3))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getAdRemoteAddress", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 0))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getVpnStatus", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 1))

        // 任务和其他
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.moveTaskToBack", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 3))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.probeCustom", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 4))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.setPassIps", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 5))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.setVpnMode", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 6))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.changeConnectMode", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 7))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.setAutoStopDelay", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 8))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getSpeedLimited", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 9))

        // 生命周期管理
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.initPlugin", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 11))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.unInitPlugin", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 12))

        // 广告和限制
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.turnOffAdLimit", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 13))

        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.getAdvertisingId", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 15))

        // Skip IP/Domain
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.addSkipIpDomains", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 16))

        // VPN 权限
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.hasVpnPermission", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 17))

        // VPN 查询
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.isVpn", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnQueryHandler(this, 4))

        // Ad 节点管理
        BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.FKey.FkeyCoreApi.stopAdNode", CodecHolder.getCodec(), null)
            .setMessageHandler(VpnMethodHandler(this, 18))

        VLog.i("Pigeon API initialized")
    }

    // ========== 命令处理 ==========

    @SuppressLint("Range")
    fun connect(connectConfig: ConnectConfig) {
        VLog.i("connect called with config: ${connectConfig.sessionId}")
        // The first guard refuses to connect while another connect is in flight or while
        // VPNCoreService already appears in the running-service list. Either way it reports 1115
        // and leaves every flag untouched.
        if (connecting || VpnPluginHandler.isServiceRunning(appContext)) {
            VLog.e("VPN is in action, cannot connect")
            sendStatusEvent(1115)
            return
        }
        // A pending background flag is used up here: it is reset and this connect attempt is
        // refused with 1112, so the next connect call goes ahead normally.
        if (backgrounded) {
            backgrounded = false
            VLog.e("The VPN has already entered the background before it started.")
            sendStatusEvent(1112)
            return
        }
        // From this point connecting stays true until handleActivityResult finishes or a failure
        // branch below clears it.
        connecting = true
        backgrounded = false
        pluginReady = false

        // Without external storage buildClientConfig throws, and the flag is cleared first so
        // later connects and disconnects are not refused.
        config = try {
            buildClientConfig(connectConfig)
        } catch (e: IllegalStateException) {
            connecting = false
            sendStatusEvent(1115)
            throw e
        }

        // 如果传入的 allowVpnApps 非空，则获取系统浏览器列表并添加
        if (!connectConfig.allowVpnApps.isNullOrEmpty()) {
            config?.allowVpnApps?.let { allowApps ->

                // 获取系统浏览器列表的 packageName
                val browserPackages = appContext.packageManager
                    .queryIntentActivities(
                        Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_APP_BROWSER),
                        0
                    )
                    .map { it.activityInfo.packageName }

                allowApps.addAll(browserPackages)

            }
        }

        if (config?.enableDebug == true) {
            VLog.i("enable vpn debug")
        }

        val logPath = getLogDirectory()
        config?.logPath = logPath
        try {
            // The native layer gets a log file named fkey1.log in the external files directory. If
            // creating it fails, the error is logged and connect continues.
            TalraTecJni.getInstance().newLogFile("$logPath/fkey1.log")
        } catch (t: Exception) {
            VLog.e("Failed to create log file: ${t.message}")
        }
        VLog.i("sessionId: ${config?.sessionId}")
        // 获取 VPN 权限并启动服务
        activity?.let { act ->
            val intent = VpnService.prepare(act)
            if (intent != null) {
                try {
                    awaitingPermission = true
                    // The outcome arrives later through handleActivityResult, which the activity
                    // must forward. Until then connecting and awaitingPermission both stay true.
                    act.startActivityForResult(intent, 111)
                } catch (e: Exception) {
                    VLog.e("Failed to start activity for result: ${e.message}")
                    awaitingPermission = false
                    connecting = false
                    sendStatusEvent(1115)
                    // The flags are reset and 1115 is sent before the exception is rethrown to the
                    // caller.
                    throw e
                }
            } else {
                // 已有权限，直接启动
                handleActivityResult(111, Activity.RESULT_OK)
            }
        } ?: run {
            // The fallback also runs if the let block ever evaluates to null, so each branch above
            // must end in a non-null expression such as a Unit-returning call.
            VLog.e("Activity is null, cannot request VPN permission")
            connecting = false
            sendStatusEvent(1115)
        }
    }

    /**
     * Maps a ConnectConfig onto the engine's VpnClientConfig, adding the skip_geo file contents.
     * connect and startWebrtc both start the engine from it.
     */
    fun buildClientConfig(connectConfig: ConnectConfig): VpnClientConfig {
        // 读取 skip_geo resource 文件
        val skipIps = readSkipFile(true)
        val skipDomains = readSkipFile(false)

        // 构造 VpnClientConfig 对象
        return VpnClientConfig().apply {
            appName = connectConfig.appName
            productName = connectConfig.productName
            ssServer = connectConfig.ssServer

            uid = connectConfig.uid
            token = connectConfig.passwd
            deviceId = connectConfig.deviceId
            dbPath = connectConfig.dbPath

            // 设置 skip_geo 文件内容
            this.skipIps = skipIps
            this.skipDomains = skipDomains

            // Missing optional fields fall back to fixed defaults. For example, a null mode gives
            // vpnMode 1, a null boostTimeInterval gives 60, a null adTimeout gives 15, and a null
            // enableUdp leaves UDP on. TCP is always enabled.
            appId = connectConfig.appId?.toInt() ?: 0
            forceSkipIps = connectConfig.forceSkipIps ?: ""
            forceSkipDomains = connectConfig.forceSkipDomains ?: ""
            passIps = connectConfig.passIps ?: ""
            // Null entries are filtered out of the incoming lists and the result is copied into a
            // new ArrayList. A null list becomes an empty ArrayList, so later addAll and Bundle
            // calls always get a list.
            disallowVpnApps = connectConfig.disallowVpnApps?.filterNotNull()?.let { ArrayList(it) } ?: ArrayList()
            allowVpnApps = connectConfig.allowVpnApps?.filterNotNull()?.let { ArrayList(it) } ?: ArrayList()

            enableDebug = connectConfig.enableDebug ?: false
            sessionId = connectConfig.sessionId
            vpnMode = connectConfig.mode?.toInt() ?: 1

            logPath = getLogDirectory()
            enableUdp = connectConfig.enableUdp ?: true
            enableTcp = true
            autoPing = connectConfig.autoPing ?: false
            autoPingInterval = connectConfig.autoPingInterval?.toInt() ?: 0

            cdnRouter = connectConfig.cdnRouter

            connectiveTestUrl = connectConfig.connectiveTestUrl
            accessToken = connectConfig.accessToken ?: ""
            baseUrls = connectConfig.baseUrls?.filterNotNull()?.let { ArrayList(it) } ?: ArrayList()
            aesKey = connectConfig.aesKey ?: ""
            aesIv = connectConfig.aesIv ?: ""
            params =connectConfig.params ?: ""
            boostTimeInterval = connectConfig.boostTimeInterval?.toInt() ?: 60
            peekTimeInterval = connectConfig.peekTimeInterval?.toInt() ?: 600
            locationId = connectConfig.locationId?.toInt() ?: 0
            locationCode = connectConfig.locationCode ?: ""
            loadAd = connectConfig.loadAd ?: false
            adTimeout = connectConfig.adTimeout?.toInt() ?: 15
            retryTimeout = connectConfig.retryTimeout?.toInt() ?: 0
            customDns = connectConfig.customDns ?: ""
            customDnsMode = connectConfig.customDnsMode?.toInt() ?: 0
            // 通知相关配置
            enableAutoRefreshNotification = connectConfig.enableAutoRefreshNotification ?: false
            autoRefreshNotificationInterval = connectConfig.autoRefreshNotificationInterval?.toInt() ?: 30
        }
    }

    fun disconnect() {
        VLog.i("disconnect called")
        // A disconnect during a connect is ignored without sending any event to Flutter. It does
        // not check whether the service is running, so it can send stop when nothing is running.
        if (connecting) {
            VLog.e("VPN is in action, cannot disconnect")
            return
        }
        backgrounded = false
        pluginReady = false

        // 停止 VPN 服务
        val intent = Intent(appContext, VPNCoreService::class.java).apply {
            // VPNCoreService tells stop apart from start by the intent action;
            // handleActivityResult uses start for the other direction.
            action = "stop"
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // From Android O on, startService from the background throws
                    // IllegalStateException. The fallback goes through
                    // ContextCompat.startForegroundService, and any other failure is caught by
                    // the outer catch and only logged.
                    appContext.startService(intent)
                } catch (e: IllegalStateException) {
                    VLog.w("startService(STOP) not allowed, fallback to startForegroundService: ${e.message}")
                    ContextCompat.startForegroundService(appContext, intent)
                }
            } else {
                appContext.startService(intent)
            }
        } catch (e: Exception) {
            VLog.e("stop service error: ${e.message}")
        }

        unInitPlugin()
    }

    // ========== 辅助方法 ==========

    fun getLogDirectory(): String {
        // Throws IllegalStateException when external storage is unavailable. readSkipFile catches
        // this, while initialize and connect let it propagate to their callers.
        return appContext.getExternalFilesDir(null)?.absolutePath
            ?: throw IllegalStateException("External files dir is null")
    }

    /**
     * 读取 skip_geo 目录下的文件内容
     * @param isIps true 表示读取 ips.txt，false 表示读取 domains.txt
     * @return 文件内容，如果失败返回空字符串
     */
    fun readSkipFile(isIps: Boolean): String {
        // Any failure, including getLogDirectory throwing, gives an empty string. For example,
        // with no skip_geo/ips.txt in the external files directory, readSkipFile(true) returns "".
        return try {
            val fileName = if (isIps) "skip_geo/ips.txt" else "skip_geo/domains.txt"
            val file = java.io.File(getLogDirectory(), fileName)
            if (file.exists() && file.canRead()) {
                file.readText(kotlin.text.Charsets.UTF_8)
            } else {
                ""
            }
        } catch (e: Exception) {
            VLog.e("readSkipFile error: ${e.message}")
            ""
        }
    }

    // ========== 事件处理 ==========

    /**
     * Activity 返回结果处理
     * 当用户返回权限授予结果时调用
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int) {
        // Results for other request codes are ignored without touching any flag, so only the 111
        // request that connect launches moves the flow on.
        if (requestCode != 111) return
        awaitingPermission = false

        if (resultCode != Activity.RESULT_OK) {
            connecting = false
            VLog.e("VPN permission denied")
            // A denial is saved through AppLogger with code 1113 before Flutter is told, so the
            // stored session info and the event both report the same code.
            AppLogger.getInstance(appContext).updateAppJsonCode(1113)
            sendStatusEvent(1113)
            return
        }

        // A missing config ends the flow quietly: connecting is cleared but no status event is
        // sent.
        val cfg = config ?: run {
            VLog.e("handleActivityResult: config is null")
            connecting = false
            return
        }

        val intent = Intent(appContext, VPNCoreService::class.java).apply {
            action = "start"

            val extras = Bundle().apply {
                putString("ssServer", cfg.ssServer)
                putString("cdnRouter", cfg.cdnRouter)
                putString("appName", cfg.appName)
                putString("productName", cfg.productName)
                putString("uid", cfg.uid)
                putString("token", cfg.token)
                putString("deviceId", cfg.deviceId)
                // connectMode is taken from cfg, which connect never assigns from ConnectConfig,
                // so it carries whatever value VpnClientConfig holds by default.
                putInt("connectMode", cfg.connectMode)
                putString("sessionId", cfg.sessionId)
                putString("dbPath", cfg.dbPath)
                putString("connectiveTestUrl", cfg.connectiveTestUrl)
                putString("accessToken", cfg.accessToken)
                putStringArrayList("baseUrls", cfg.baseUrls)
                putString("aesKey", cfg.aesKey)
                putString("aesIv", cfg.aesIv)
                putString("params", cfg.params)
                putInt("boostTimeInterval", cfg.boostTimeInterval)
                putInt("peekTimeInterval", cfg.peekTimeInterval)
                putInt("locationId", cfg.locationId)
                putString("locationCode", cfg.locationCode)
                putString("logPath", cfg.logPath)
                val skipIps = cfg.skipIps
                // The skip and force-skip strings are added only when non-empty, so the service
                // sees a missing key rather than "". passIps and customDns, by contrast, are
                // always added, with "" when null.
                if (!skipIps.isNullOrEmpty()) {
                    putString("skipIps", skipIps)
                }
                val skipDomains = cfg.skipDomains
                if (!skipDomains.isNullOrEmpty()) {
                    putString("skipDomains", skipDomains)
                }
                val forceSkipIps = cfg.forceSkipIps
                if (!forceSkipIps.isNullOrEmpty()) {
                    putString("forceSkipIps", forceSkipIps)
                }
                val forceSkipDomains = cfg.forceSkipDomains
                if (!forceSkipDomains.isNullOrEmpty()) {
                    putString("forceSkipDomains", forceSkipDomains)
                }
                val passIps = cfg.passIps
                putString("passIps", passIps ?: "")
                putStringArrayList("allowVpnApps", cfg.allowVpnApps)
                putStringArrayList("disallowVpnApps", cfg.disallowVpnApps)
                putInt("vpnMode", cfg.vpnMode)
                putBoolean("enableDebug", cfg.enableDebug)
                putBoolean("enableUdp", cfg.enableUdp)
                putBoolean("enableTcp", cfg.enableTcp)
                putBoolean("autoPing", cfg.autoPing)
                putInt("autoPingInterval", cfg.autoPingInterval)
                putInt("appId", cfg.appId)
                putBoolean("loadAd", cfg.loadAd)
                putInt("adTimeout", cfg.adTimeout)
                putInt("retryTimeout", cfg.retryTimeout)
                val customDns = cfg.customDns
                putString("customDns", customDns ?: "")
                putInt("customDnsMode", cfg.customDnsMode)
                // 通知相关配置
                putBoolean("enableAutoRefreshNotification", cfg.enableAutoRefreshNotification)
                putInt("autoRefreshNotificationInterval", cfg.autoRefreshNotificationInterval)
            }

            putExtras(extras)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, the start goes through
                // ContextCompat.startForegroundService. A failure is logged and reported as 1115,
                // and connecting is cleared afterwards whether or not the start succeeded.
                ContextCompat.startForegroundService(appContext, intent)
            } else {
                appContext.startService(intent)
            }
        } catch (e: Exception) {
            VLog.e("start service error: ${e.message}")
            sendStatusEvent(1115)
        }
        connecting = false
    }

    // ========== PingStatusCallback 实现 ==========

    override fun onPingStatus(hostId: String, host: String, result: TalraTecJni.PingHostResult) {
        // Each ping result becomes a Flutter ping event. hostId is sent under the key groupId, and
        // the host string appears only in the log.
        VLog.i("ping, hostId:$hostId host:$host success:${result.success} udp total rtt:${result.udpRttTotal} udp min rtt:${result.udpRttMin} udp echo:${result.udpEcho} udp missing:${result.udpMissing} tcp rtt:${result.tcpRtt}")
        val payload = HashMap<String,Any>().apply {
            this["groupId"]=hostId
            this["result"]=result.success
            this["udpRttTotal"]=result.udpRttTotal
            this["udpRttMin"]=result.udpRttMin
            this["udpEcho"]=result.udpEcho
            this["udpMissing"]=result.udpMissing
            this["tcpRtt"]=result.tcpRtt
        }
        sendEvent("ping", payload)
    }

    override fun onPingRawStatus(result: TalraTecJni.PingRawResult?) {
        // A null raw result is ignored. Raw results are only logged and never sent to Flutter.
        result ?: return
        VLog.i(
            "ping raw, ip:${result.ip} rtt total:${result.rttTotal} rtt min:${result.rttMin} echo:${result.echoCount} missing:${result.missingCount}"
        )
    }

    /**
     * 不直接调用 JNI，而是通过广播把命令发送给 VPNCoreService。
     */
    override fun setSkipIpDomain(param: String) {
        VLog.i("ping skip ip domain:$param")
        // An empty parameter is dropped before it is stored or sent.
        if (param.isEmpty()) return

        synchronized(pendingSkipIps) {
            // The entry is recorded before the broadcast. If the service is not running,
            // sendCommandToService drops the command but the entry stays in pendingSkipIps.
            pendingSkipIps.add(param)
        }
        sendJniCommand(TalraTecJni.CMD_SKIP_IPDOMAIN.toLong(), param)
    }

    /**
     * 发送 JNI 命令（通过 VPNCoreService 广播）
     */
    fun sendJniCommand(cmd: Long, param: String) {
        VLog.i("sendCmd called: cmd=$cmd, param=$param")
        try {
            // The Long command is narrowed with toInt, so 8L is sent as 8 in the cmd extra of a
            // vpn_send_jni_cmd broadcast.
            sendCommandToService("sendJniCmd", cmd.toInt(), param)
        } catch (e: Exception) {
            VLog.e("sendCmd error: ${e.message}")
        }
    }

    /**
     * 发送命令到 VPNCoreService
     */
    fun sendCommandToService(command: String, integer: Int? = null, param: String? = null) {
        val ctx = appContext
        try {
            // Nothing is sent unless VPNCoreService shows up in isServiceRunning. A command sent
            // while the service is stopped is dropped with only a warning.
            if (!VpnPluginHandler.isServiceRunning(ctx)) {
                VLog.w("VPN service is not running, cannot send command: $command")
                return
            }

            val intent = Intent().apply {
                // Setting the package limits delivery to receivers in this application.
                `package` = ctx.packageName
                when (command) {
                    "addSkipIpDomains" -> {
                        action = "add_skip_ip_domains"
                        param?.let { putExtra("param", it) }
                    }
                    "sendJniCmd" -> {
                        if (integer == null) {
                            VLog.w("sendJniCmd requires int cmd")
                            // Because apply is inline, this return and the one in the else branch
                            // leave sendCommandToService itself, so no broadcast is sent for a
                            // sendJniCmd without an integer or for an unknown command.
                            return
                        }
                        action = "vpn_send_jni_cmd"
                        putExtra("cmd", integer)
                        putExtra("param", param ?: "")
                    }
                    "setAutoStopDelay" -> {
                        action = "set_auto_stop_delay"
                        // For the commands that take an integer, a null integer means the extra is
                        // left out; the broadcast still goes out with just its action.
                        integer?.let { putExtra("delay", it) }
                    }
                    "turnOffAdLimit" -> {
                        action = "turn_off_ad_limit"
                    }
                    "changeConnectMode" -> {
                        action = "change_connect_mode"
                        integer?.let { putExtra("mode", it) }
                    }
                    "setVpnMode" -> {
                        action = "set_vpn_mode"
                        integer?.let { putExtra("mode", it) }
                    }
                    "stopAdNode" -> {
                        action = "stop_ad_node"
                        integer?.let { putExtra("delay_seconds", it) }
                    }
                    else -> {
                        VLog.w("Unknown command: $command")
                        return
                    }
                }
            }

            // Exceptions from building or sending the broadcast are only logged, so callers cannot
            // tell whether delivery happened.
            ctx.sendBroadcast(intent)
            VLog.i("Sent broadcast command: $command")
        } catch (e: Exception) {
            VLog.e("sendCommandToService error: ${e.message}")
        }
    }

    /**
     * These helpers use no instance state, so they can be called without a handler.
     */
    companion object {
        // ==================== 工具方法 ====================

        /**
         * 检查 VPN 服务是否运行中
         */
        @Suppress("DEPRECATION")
        fun isServiceRunning(context: Context): Boolean {
            return try {
                // Scans up to 300 running services for VPNCoreService by class name. A missing
                // ActivityManager or any exception counts as not running, which lets connect go
                // ahead and makes sendCommandToService drop commands.
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                am?.getRunningServices(300)?.any {
                    VPNCoreService::class.java.name == it.service.className
                } ?: false
            } catch (e: Exception) {
                VLog.e("isServiceRunning error: ${e.message}")
                false
            }
        }

        /**
         * 将 Bitmap 转换为 PNG 字节数组
         */
        fun bitmapToPngBytes(bitmap: Bitmap): ByteArray {
            // The PNG format is lossless, so the quality value of 100 has no effect. use closes
            // the stream after the bytes are copied out.
            return java.io.ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }
        }

        /**
         * 将 Drawable 转换为 Bitmap（宽高最大 128）
         */
        fun drawableToBitmap(drawable: Drawable): Bitmap {
            // Each side is capped at 128 separately, and the drawable is drawn into those bounds,
            // so the aspect ratio can change. For example, 192x96 gives a 128x96 bitmap, squashed
            // horizontally, while 64x64 stays 64x64. Positive intrinsic sizes are required, since
            // createBitmap rejects zero or negative sizes.
            val width = minOf(drawable.intrinsicWidth, 128)
            val height = minOf(drawable.intrinsicHeight, 128)
            // Drawables that are not opaque get ARGB_8888 to keep their alpha; opaque ones use
            // RGB_565, which takes half the memory per pixel.
            val bitmap = Bitmap.createBitmap(
                width, height,
                if (drawable.opacity != android.graphics.PixelFormat.OPAQUE)
                    Bitmap.Config.ARGB_8888
                else
                    Bitmap.Config.RGB_565
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            return bitmap
        }

    }

    /**
     * 添加 WebRTC 透明代理规则
     */
    fun addWebRtcTransparentProxy(port: Long, remote: String) {
        // Both checks throw before any native call, so a rejected request changes nothing. For
        // example, port 0 or 70000 throws, while 443 goes through.
        if (remote.isBlank()) {
            throw IllegalArgumentException("WebRTC transparent proxy remote is empty")
        }
        if (port !in 1L..65535L) {
            val message = "Invalid WebRTC transparent proxy port: $port"
            throw IllegalArgumentException(message)
        }
        VLog.i("addWebRtcTransparentProxy: remote=$remote port=$port")

        val param: HashMap<String?, Any?> = HashMap()
        param["remote"] = remote
        // The range check above ensures the port fits in an Int, so toInt keeps its value.
        param["port"] = port.toInt()
        // Unlike setSkipIpDomain, this calls the native layer directly instead of broadcasting to
        // VPNCoreService, so it does not check whether the service is running.
        TalraTecJni.getInstance().sendCmd(TalraTecJni.CMD_ADD_TRANSPARENT_PROXY, param)
    }
    /**
     * 检查当前进程是否为主进程
     */
    fun isMainProcess(): Boolean {
        // The main process is the one whose name equals the package name. For example, a process
        // named with a ":suffix" after the package returns false.
        val mainProcessName = appContext.packageName
        val currentProcessName = try {
            val pid = android.os.Process.myPid()
            val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // If this process is missing from the list, or the lookup throws, the package name is
            // used instead, so an unknown process counts as the main one.
            manager?.runningAppProcesses?.find { it.pid == pid }?.processName ?: appContext.packageName
        } catch (e: Exception) {
            VLog.e("getProcessName error: ${e.message}")
            appContext.packageName
        }
        return mainProcessName == currentProcessName
    }
}
