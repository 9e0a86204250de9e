/*
 * Hosts the Flutter UI on an engine obtained through MyApp and connects two native bridges: a
 * method channel for notification actions and a VPN plugin handler that the Application owns and
 * reuses across activity instances. Notification actions that arrive through onNewIntent are read
 * from prefixed extras, sent to Dart, and then removed so they are not replayed. The lifecycle
 * hooks keep the handler's activity reference and backgrounded flag current. onStop also drops a
 * VPN connection that is still in its first connect when the user leaves.
 */
package win.fkey.netboost

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import cache.ImageCache
import core.AppPlugin
import app.vpn.CodecProvider
import core.SplashExitListener
import diagnostics.ErrorLogger
import helpers.AppHelpers
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import logging.LogcatLogger
import app.boost.VpnPluginHandler
import kotlin.concurrent.thread
import win.fkey.netboost.service.AppLogger

class MainActivity : FlutterActivity(), CodecProvider {

    fun isEnabled(): kotlin.Boolean {
        return false
    }

    companion object {
        const val DEFAULT_VALUE = 0
        private const val FCM_EXTRA_PREFIX = "fkey_fcm_"
        private const val FCM_NOTIFICATION_ACTION = "fkey_fcm_notification_action"

        //用于传递FCM通知动作数据
        fun extractFcmData(intent: Intent?): HashMap<String, String>? {
            intent ?: return null
            // A missing or blank action returns null, so ordinary launches produce no data.
            val action = intent.getStringExtra(FCM_NOTIFICATION_ACTION)?.takeIf { it.isNotBlank() } ?: return null
            val result = hashMapOf<String, String>(
                "notification_action" to action
            )
            // The prefix is removed from each key: "fkey_fcm_room_id" becomes "room_id". The
            // action key shares the prefix, so it is copied again as "notification_action" with
            // the same value. Non-string extras are skipped.
            intent.extras?.keySet()?.forEach { key ->
                if (key.startsWith(FCM_EXTRA_PREFIX)) {
                    intent.getStringExtra(key)?.let { value ->
                        result[key.removePrefix(FCM_EXTRA_PREFIX)] = value
                    }
                }
            }
            return result
        }
    }

    @JvmField
    var talraTec: VpnPluginHandler? = null

    @JvmField
    var methodChannel: MethodChannel? = null

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        // The engine comes from MyApp rather than being created per activity, which is why plugin
        // registration below checks for duplicates.
        return MyApp.getOrCreateEngine(context, true)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 注册 AppPlugin，避免重复注册
        if (!flutterEngine.plugins.has(AppPlugin::class.java)) {
            flutterEngine.plugins.add(AppPlugin())
        }

        // FCM 通知动作通道
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val channel = MethodChannel(messenger, "win.fkey.netboost/fcm_actions")
        // Calls are handled by the Application, not by this activity, so the handler does not
        // depend on which activity instance is alive.
        channel.setMethodCallHandler { call, result -> (application as MyApp).handleFcmActionMethodCall(call, result) }
        this.methodChannel = channel

        // 复用 Application 持有的插件 handler
        val app = application as MyApp
        // Locking on the Application means only one handler is ever created and initialized; later
        // activities reuse it and just claim it through the activity field.
        talraTec = synchronized(app) {
            app.talraTec
                ?: VpnPluginHandler(app.applicationContext).also {
                    it.setUpMessageHandlers(flutterEngine.dartExecutor.binaryMessenger)
                    it.initialize()
                    app.talraTec = it
                    Log.i("MyApp", "Application-owned TalraTec initialized")
                }
        }.also { it.activity = this }

        Log.d("MainActivity", "FkeyCoreApi 和事件通道已注册")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only request code 111 is forwarded to the VPN handler; all other results are ignored
            // here.
            111 -> {
                talraTec?.handleActivityResult(requestCode, resultCode)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android 12+ 自定义 splash 退出动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener(SplashExitListener(this))
        }
        AppHelpers.setLightStatusBars(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        ErrorLogger.logWithValue(Process.myPid(), "MainActivity onCreate - 进程ID: ", "MainActivity")

        // The in-memory image cache is emptied every time an activity instance is created.
        ImageCache.instance.entries.clear()
    }

    override fun onDestroy() {
        talraTec?.let {
            // The shared handler is detached only if it still points to this instance, since a
            // newer activity may already have claimed it.
            if (it.activity == this) it.activity = null
        }
        talraTec = null
        super.onDestroy()
    }

    // ─── FCM 通知动作(onNewIntent 路径) ───

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this intent, which is the one clearFcmExtras then
        // strips.
        setIntent(intent)
        val fcmData = extractFcmData(intent) ?: return
        methodChannel?.invokeMethod("actionReceived", fcmData)
        clearFcmExtras()
    }

    fun clearFcmExtras() {
        intent?.removeExtra(FCM_NOTIFICATION_ACTION)
        // The keys are copied with toList before any are removed, so the extras' key set is not
        // changed while it is being iterated.
        intent?.extras?.keySet()?.toList()?.forEach { key ->
            if (key.startsWith(FCM_EXTRA_PREFIX)) {
                getIntent()?.removeExtra(key)
            }
        }
    }

    // ─── 生命周期 ───

    override fun onStart() { super.onStart(); LogcatLogger.log("Lifecycle onStart"); talraTec?.let { if (it.backgrounded) it.backgrounded = false } }

    override fun onResume() { super.onResume(); LogcatLogger.log("Lifecycle onResume") }

    override fun onPause() { super.onPause(); LogcatLogger.log("Lifecycle onPause") }

    override fun onStop() {
        super.onStop()
        LogcatLogger.log("Lifecycle onStop")
        // backgrounded acts as a once-per-stop latch that onStart clears. It is set only after the
        // permission check, so the VPN permission dialog does not count as leaving the app.
        val handler = talraTec ?: return
        if (handler.backgrounded) {
            LogcatLogger.log("disconnectIfConnecting already triggered, skipping")
            return
        }
        if (handler.awaitingPermission) { LogcatLogger.log("disconnectIfConnecting skipped: requesting VPN permission"); return }
        handler.backgrounded = true
        // Disconnects only when the handler reports state 1 with a config but its plugin is not
        // yet ready; in every other case, just marking the app as backgrounded is enough.
        if (handler.vpnState != 1 || handler.pluginReady || handler.config == null) return
        LogcatLogger.log("VPN is connecting (first time), disconnecting...")
        try {
            handler.disconnect()
            val store = AppLogger.getInstance(handler.appContext)
            // The same code is saved to the store asynchronously and sent as a status event; any
            // failure is logged, and onStop still completes.
            thread { store.updateAppJsonCode(1112) }
            handler.sendStatusEvent(1112)
        } catch (e: Exception) {
            ErrorLogger.logError("Error disconnecting VPN: ", e.message)
        }
    }
}
