/*
 * Bridges a Flutter app to a native VPN and network-measurement engine. A method channel sends
 * each named call to a handler that reads the arguments, then acts on the TalraTec instance, the
 * TalraTecJni singleton, the PingClient or an Android system service, and answers through the
 * MethodChannel.Result. Engine callbacks arrive through the implemented interfaces and become map
 * payloads sent to Dart through FkeyEventNotifyer, most of them after a repost to the main thread.
 * Connecting takes two steps: dealConnect builds a VpnClientConfig and asks for VPN consent, then
 * handleActivityResult starts the VPN with it. Engine attach creates and wires the clients and the
 * package receiver, and engine detach releases them.
 */
package com.example.fkey_core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.ActivityCompat

import com.talratec.sdk.AppLogger
import com.talratec.sdk.NetworkReporter
import com.talratec.sdk.PingClient
import com.talratec.sdk.VLog
import com.talratec.sdk.TalraTec
import com.talratec.sdk.TalraTecJni
import com.talratec.sdk.VpnClientConfig

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One object per Flutter engine serves as both the channel handler and the listener for the
 * engine's status, speed, ping, detection and skip-list callbacks, so channel calls and callbacks
 * share inAction, currentState and speedLimited.
 */
class FkeyCorePlugin: FlutterPlugin, ActivityAware, TalraTecJni.PingStatusCallback,
    com.talratec.sdk.TalraTec.TalraTecEvent, TalraTecJni.DetectCallback, TalraTecJni.SkipIpDomainCallback {

    /**
     * The three channels are lateinit: they are assigned in onAttachedToEngine and read again in
     * onDetachedFromEngine, so that attach must come first.
     */
    private lateinit var appChannel: MethodChannel
    private lateinit var statusChannel: EventChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Created at engine attach and set to null at engine detach. Every handler reaches it through
     * ?. or ?.let, so a call after detach gets a "VPN not initialized" error, success(false),
     * success(0) or a plain true, depending on the branch.
     */
    private var talraTec: TalraTec? = null
    /**
     * Application context from the plugin binding. System-service lookups, getLogPath and the
     * receiver all use it, and it is never cleared.
     */
    private var context: Context? = null
    /**
     * Non-null only between activity attach and detach. The VPN consent dialog, moveTaskToBack and
     * openOtherApp need it: connect fails with "Activity is null", and the other two do nothing
     * when it is missing.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Kept so that the same listener instance can be removed from the binding in
     * onDetachedFromActivity.
     */
    private var activityResultListener: PluginRegistry.ActivityResultListener? = null
    private val TAG = "Fkey"
    /**
     * Volatile, so a value written on one thread is seen by the others. Only the disconnect branch
     * and dealConnect test it, and both refuse with "-1"/"in action" while it is true.
     */
    @Volatile
    private var inAction = false
    /**
     * Built by dealConnect and read later by handleActivityResult, possibly after the consent
     * activity returns, so it must outlive the connect call. Each new connect replaces it.
     */
    private var config : VpnClientConfig? = null
    private var pingClient: PingClient? = null
    // @param APP_CHANNEL_NAME: name: method channel
    private val APP_CHANNEL_NAME = "fkey_core_app_method_channel"
    // @param APP_STATUS_NAME: name: event channel, notify for vpn status
    private val APP_STATUS_NAME = "fkey_core_status_event_channel"
    // @param APP_EVENT_NAME: name: event channel, notify for other events, e.g. install/uninstall
    private val APP_EVENT_NAME = "fkey_core_event_event_channel"
    /**
     * Request code for the VPN consent activity. handleActivityResult acts only on results with
     * this code.
     */
    private val VPN_SERVICE_REQ_CODE = 111

    /**
     * Main-looper handler created at engine attach. Until it exists, postOnMainThread runs actions
     * inline on the caller's thread.
     */
    private var mainThreadHandler: Handler? = null
    /**
     * SupervisorJob stops one failed child from cancelling the others. Cancelling this scope at
     * engine detach also cancels getApps, getGameApps and getAdvertisingId work still running on
     * Dispatchers.IO.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Last speed-limit flag reported by onVPNSpeed. getSpeedLimited returns it, and it is reset to
     * false at the start of each connect.
     */
    @Volatile
    private var speedLimited = false
    /**
     * Package add/remove receiver. It stays null outside the main process, so unInitReceiver has
     * nothing to release there.
     */
    private var receiver: BroadcastReceiver? = null
    @SuppressLint("NewApi")
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Stored once and used by every system-service lookup and by getLogPath.
        context = flutterPluginBinding.applicationContext
        appChannel = MethodChannel(flutterPluginBinding.binaryMessenger, APP_CHANNEL_NAME)
        // Both lambda parameters are declared nullable. If either is null, the call is logged and
        // dropped without any reply.
        appChannel.setMethodCallHandler { call: MethodCall?, result: MethodChannel.Result? ->
            call?.let { currentCall ->
                result?.let { currentResult ->
                    onAppChannelCall(currentCall, currentResult)
                } ?: run {
                    Log.e(TAG, "onAppChannelCall: call or result is null")
                }
            } ?: run {
                Log.e(TAG, "onAppChannelCall: call or result is null")
            }
        }

        statusChannel = EventChannel(flutterPluginBinding.binaryMessenger, APP_STATUS_NAME)
        // The status and event stream handlers are shared objects, the same ones the engine
        // callbacks below send to.
        statusChannel.setStreamHandler(FkeyStatusNotifyer)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, APP_EVENT_NAME)
        eventChannel.setStreamHandler(FkeyEventNotifyer)

        // Initialize main thread handler
        mainThreadHandler = Handler(Looper.getMainLooper())
        
        // pingClient must be assigned before initJniAndPingClient runs; otherwise the ?. calls
        // there would silently skip setting the ping callback and init.
        pingClient = PingClient()

        // Initialize TalraTec instance
        talraTec = TalraTec(context)
        // Native logging is set up under the external files dir. An IllegalStateException from
        // getLogPath is not caught here and leaves the attach unfinished.
        initJniAndPingClient()
        // The receiver is registered only in the main process, so other processes of the app never
        // send install or uninstall events.
        initReceiver()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A config change calls onDetachedFromActivity and then this method again, so the listener
        // is replaced rather than added a second time.
        activityBinding = binding
        // Create and store activity result listener
        activityResultListener = PluginRegistry.ActivityResultListener { requestCode, resultCode, data ->
            handleActivityResult(requestCode, resultCode, data)
            // The listener reports every activity result as handled; handleActivityResult filters
            // on the request code.
            true
        }
        // Add the listener to the binding
        binding.addActivityResultListener(activityResultListener!!)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A config-change detach is treated as a full detach. The matching reattach below
        // registers a fresh listener on the new binding.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reuses the normal attach path, so the binding and listener fields are rebuilt from the
        // new binding.
        onAttachedToActivity(binding)
    }

    // Clean up activity result listener in onDetachedFromActivity
    override fun onDetachedFromActivity() {
        // The listener is removed while the old binding is still known. Clearing activityBinding
        // first would leave the listener on the old binding.
        activityResultListener?.let {
            activityBinding?.removeActivityResultListener(it)
        }
        activityBinding = null
        activityResultListener = null
    }
    
    /**
     * The default process of an app is named after its package, so an equal name means this is the
     * main process.
     */
    private fun isMainProcess(context: Context): Boolean {
        return context.packageName == getProcessName(context)
    }

    /**
     * Looks up the current pid in runningAppProcesses. If the list is null or the pid is not in
     * it, the package name is returned, and the caller then treats the process as the main one.
     */
    private fun getProcessName(context: Context): String {
        val pid = Process.myPid()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = am.runningAppProcesses
        runningProcesses?.forEach {
            if (it.pid == pid) {
                return it.processName
            }
        }
        return context.packageName
    }

    private fun initReceiver() {
        // Copied to a local val so that the null check smart-casts for the rest of the method.
        val context = this.context
        if (context == null) {
            return
        }
        if (!isMainProcess(context)) {
            return
        }
        receiver = object : BroadcastReceiver() {
            @SuppressLint("UnsafeProtectedBroadcastReceiver")
            override fun onReceive(context: Context, intent: Intent) {
                // Uses the receiver's own context argument and checks the process again for each
                // broadcast.
                if (!isMainProcess(context)) return 
                val action = intent.action
                // For a package: URI the scheme-specific part is the bare package name; for
                // example, package:com.example.app gives com.example.app.
                val packageName = intent.data?.schemeSpecificPart
                
                // EXTRA_REPLACING is not checked, so an app update that Android reports as a
                // removal followed by an addition reaches Dart as UNINSTALL and then INSTALL. Any
                // other action is ignored.
                if (action == Intent.ACTION_PACKAGE_ADDED) {
                    packageName?.let {
                        FkeyEventNotifyer.notifyEvent(VpnEvents.INSTALL, it)
                    }
                } else if (action == Intent.ACTION_PACKAGE_REMOVED) {
                    packageName?.let {
                        FkeyEventNotifyer.notifyEvent(VpnEvents.UNINSTALL, it)
                    }
                }
            }
        }
        // Package broadcasts carry a package: data URI, so the filter needs this data scheme for
        // any intent to match.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        try {
            // A failure is only logged and receiver stays assigned, so unInitReceiver will later
            // attempt an unregister as well, and log its failure.
            context.registerReceiver(receiver, filter)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register receiver: ${e.message}")
        }
    }

    /**
     * Uses the same main-process check as initReceiver, so it only unregisters in the process that
     * registered.
     */
    private fun unInitReceiver() {
        val context = this.context
        if (context == null) {
            return
        }
        if (!isMainProcess(context)) {
            return
        }
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister receiver: ${e.message}")
            }
            // Cleared even when the unregister threw, so a second call does nothing.
            receiver = null
        }
    }

    /**
     * Sets the listener before init, and unInitPlugin undoes both in reverse order. initVpn and
     * handleActivityResult call this; handleActivityResult does so just before each startVpn.
     */
    private fun initPlugin() {
        talraTec?.setEventListener(this)
        talraTec?.init()
    }
    private fun unInitPlugin() {
        talraTec?.setEventListener(null)
        talraTec?.unInit()
    }
    /**
     * Native logging goes to the external files dir. Both the detect callback and the ping status
     * callback point at this plugin, so probe and ping results come back through onDetectResult
     * and onPingStatus.
     */
    private fun initJniAndPingClient() {
        val filePath = getLogPath()
        TalraTecJni.getInstance().init(filePath, "fkey", true)
        TalraTecJni.getInstance().enableLogConsole()
        TalraTecJni.getInstance().setDetectCallback(this)
        pingClient?.setPingStatusCallback(this)
        pingClient?.init()
    }
    /**
     * Stops ping work before clearing its callback, then shuts down the native layer and the
     * network reporter. Only engine detach calls it.
     */
    private fun unInitJniAndPingClient() {
        pingClient?.uninit()
        pingClient?.setPingStatusCallback(null)
        TalraTecJni.getInstance().uninit()
        NetworkReporter.getInstance().shutdown()
    }
    /**
     * Each branch should reply once through result. Most wrap their work in try/catch and turn an
     * exception into code "callExp" with the message, or an empty string. Unknown method names get
     * "noMethod".
     */
    private fun onAppChannelCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> dealConnect(call, result)
            "disconnect" -> {
                // Refused while a connect is pending, so a stop cannot overlap the consent dialog
                // or the engine start.
                if (inAction) {
                    result.error("-1", "in action", null)
                    return
                }
                // Stops the VPN, then clears the listener and uninitialises, the reverse of
                // handleActivityResult's initPlugin and startVpn. It replies true even when
                // talraTec is null.
                talraTec?.stopVpn()
                unInitPlugin()
                result.success(true)
            }
            "getAppInfo" -> {
                getAppInfo(call, result)
            }
            "isPackageRunning" -> {
                try {
                    val packageName = call.argument<String>("package_name")
                    if (packageName == null) {
                        result.error("callExp", "package_name parameter is required", null)
                        return
                    }
                    
                    // Checks for a foreground process importance, not just for a running process.
                    val isRunning = isAppInForeground(packageName)
                    result.success(isRunning)
                } catch (e: Exception) {
                    Log.e(TAG, "isPackageRunning error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "getLogFilePath" ->  {
                try {
                    val filePath = getLogPath()
                    result.success(filePath)
                } catch (e: Exception) {
                    result.error("callExp", "", null)
                }
            }
            "getRemoteAddress" -> {
                try {
                    talraTec?.let {
                        val remoteIp = it.getAdRemoteIp()
                        val remoteId = it.getAdNodeId()
                        result.success("$remoteIp,$remoteId")
                    } ?: run {
                        result.error("callExp", "VPN not initialized", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getRemoteAddress error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "openOtherApp" -> {
                // Replies true whether or not a launch intent was found or an activity was
                // attached.
                openOtherApp(call)
                result.success(true)
            }
            "setPassIps" -> {
                result.success(true)
            }
            "getSpeedLimited" -> {
                try {
                    result.success(speedLimited)
                } catch (e: Exception) {
                    result.error("callExp", "", null)
                }
            }
            "addSkipIpDomains" -> {
                try {
                    val param = call.argument<String>("param")
                    if (param == null) {
                        result.error("callExp", "param parameter is required", null)
                        return
                    }
                    // Calls the same method the engine calls through SkipIpDomainCallback, which
                    // hands the string to talraTec. If talraTec is null nothing is stored, yet the
                    // reply is still true.
                    setSkipIpDomain(param)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "addSkipIpDomains error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "pingStop" -> pingStop(result)
            "pingStart" -> pingStart(call, result)
            "getSystemLocale" -> getSystemLocale(result)
            "getApplications" -> getApplications(result)
            "getApps" -> getApps(result)
            "getGameApps" -> getGameApps(result)
            "getSimInfo" -> {
                try {
                    getSimInfo(result)
                } catch (e: Exception) {
                    result.error("callExp", "", null)
                }
            }
            "probeCustom" -> {
                try {
                    val params = call.argument<String>("param")
                    if (params == null) {
                        result.error("callExp", "param parameter is required", null)
                        return
                    }
                    val taskId = call.argument<String>("id")
                    if (taskId == null) {
                        result.error("callExp", "id parameter is required", null)
                        return
                    }
                    // Starts a native detection task keyed by id. Its result arrives later in
                    // onDetectResult, which notifies Dart and then calls detectStop.
                    TalraTecJni.getInstance().detectStart(taskId, params)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "probeCustom error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "initVpn" -> {
                talraTec?.let { sock ->
                    val ctx = context
                    // The listener is attached and the engine initialised only when hasBindService
                    // reports a bound service. A null engine, a null context or no bound service
                    // all reply false without touching the engine.
                    if (ctx != null && sock.hasBindService(ctx)) {
                        initPlugin()
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } ?: result.success(false)
            }
            "initPlugin" -> { }
            "unInitPlugin" -> { }
            "sendCmd" -> {
                try {
                    // cmd is required; a missing param defaults to an empty string.
                    val cmd = call.argument<Int>("cmd")
                    if (cmd == null) {
                        result.error("callExp", "cmd parameter is required", null)
                        return
                    }
                    val param = call.argument<String>("param") ?: ""
                    talraTec?.let {
                        it.sendCmd(cmd, param)
                        result.success(true)
                    } ?: run {
                        result.error("callExp", "VPN not initialized", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "sendCmd error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "getAdRemoteAddress" -> {
                try {
                    // Same as getRemoteAddress: it reads the same two values and replies in the
                    // same "ip,id" form.
                    talraTec?.let {
                        val remoteIp = it.getAdRemoteIp()
                        val remoteId = it.getAdNodeId()
                        result.success("$remoteIp,$remoteId")
                    } ?: run {
                        result.error("callExp", "VPN not initialized", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getAdRemoteAddress error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "getMetadata" -> {
                try {
                    getMetadata(result)
                } catch (e: Exception) {
                    result.error("callExp", "", null)
                }
            }
            "hasVpnPermission" -> {
                try {
                    hasVpnPermission(result)
                } catch (e: Exception) {
                    Log.e(TAG, "hasVpnPermission error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "moveTaskToBack" -> {
                try {
                    // Moves the whole task to the background without finishing it. With no
                    // activity attached it still replies true.
                    activityBinding?.activity?.moveTaskToBack(true)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("callExp", "", null)
                }
            }
            "getAdvertisingId" -> {
                try {
                    getAdvertisingId(result)
                } catch (e: Exception) {
                    result.error("callExp", "", null)
                }
            }
            "getVpnStatus" -> {
                try {
                    talraTec?.let {
                        // Returns the engine's raw state integer; 0 is returned when there is no
                        // engine.
                        val status = it.getVpnState()
                        result.success(status)
                    } ?: run {
                        result.success(0)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getVpnStatus error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "setVpnMode" -> {
                try {
                    val mode = call.argument<Int>("mode")
                    if (mode == null) {
                        result.error("callExp", "mode parameter is required", null)
                        return
                    }
                    
                    talraTec?.let { socks ->
                        socks.changeVpnMode(mode)
                        result.success(true)
                    } ?: run {
                        result.error("callExp", "VPN not initialized", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "setVpnMode error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            } 
            "setAutoStopDelay" -> {
                try {
                    val seconds = call.argument<Int>("seconds")
                    if (seconds == null) {
                        result.error("callExp", "seconds parameter is required", null)
                        return
                    }
                    Log.i(TAG, "setAutoStopDelay seconds: $seconds")
                    talraTec?.let { socks ->
                        val setResult = socks.setAutoStopDelay(seconds)
                        Log.i(TAG, "setAutoStopDelay result: $setResult")
                        result.success(true)
                    } ?: run {
                        result.error("callExp", "VPN not initialized", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "setAutoStopDelay error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "stopAdNode" -> {
                try {
                    val delaySeconds = call.argument<Int>("delay_seconds")
                    if (delaySeconds == null) {
                        result.error("callExp", "delay_seconds parameter is required", null)
                        return
                    }
                    
                    talraTec?.let { socks ->
                        socks.stopAdNode(delaySeconds)
                        result.success(true)
                    } ?: run {
                        result.error("callExp", "VPN not initialized", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "stopAdNode error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "changeConnectMode" -> {
                try {
                    val mode = call.argument<Int>("mode")
                    if (mode == null) {
                        result.error("callExp", "mode parameter is required", null)
                        return
                    }
                    
                    talraTec?.let { socks ->
                        socks.changeConnectMode(mode)
                        result.success(true)
                    } ?: run {
                        result.error("callExp", "VPN not initialized", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "changeConnectMode error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            "turnOffAdLimit" -> {
                try {
                    talraTec?.let { socks ->
                        socks.turnOffAdLimit()
                        result.success(true)
                    } ?: run {
                        result.error("callExp", "VPN not initialized", null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "turnOffAdLimit error: ${e.message}")
                    result.error("callExp", e.message ?: "", null)
                }
            }
            else -> result.error("noMethod", "method: ${call.method}", null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers are cleared first so that no new Dart call or stream subscription reaches the
        // plugin while it is being released. The listener is cleared before the instance is
        // unbound and dropped.
        appChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        statusChannel.setStreamHandler(null)
        talraTec?.setEventListener(null)
        talraTec?.unbindOnly()
        talraTec = null
        unInitJniAndPingClient()
        unInitReceiver()
        // Cancelled last, so coroutines launched for getApps, getGameApps or getAdvertisingId that
        // are still running are cancelled.
        coroutineScope.cancel()
    }
    // VPN permission check
    private fun hasVpnPermission(result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("callExp", "Context is null", null)
            return
        }
        try {
            // VpnService.prepare returns null when consent has already been granted and an Intent
            // that asks for it otherwise, so null means permission is held.
            val vpnPrepareIntent = android.net.VpnService.prepare(ctx)
            val hasPermission = (vpnPrepareIntent == null)
            result.success(hasPermission)
        } catch (e: Exception) {
            Log.e(TAG, "hasVpnPermission error: ${e.message}", e)
            result.error("callExp", e.message ?: "", null)
        }
    }
    /**
     * Unlike most handlers, this one uses error code "-1". Every value in the map is non-null: a
     * null from a telephony getter becomes "Unknown" for carrier names and an empty string
     * otherwise.
     */
    private fun getSimInfo(result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("-1", "Context is null", null)
            return
        }

        try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm == null) {
                result.error("-1", "TelephonyManager is null", null)
                return
            }
            val simReady = (tm.simState == TelephonyManager.SIM_STATE_READY)
            val carrierName = tm.simOperatorName ?: "Unknown"
            val simOperator = tm.simOperator ?: ""
            val countryIso = tm.simCountryIso ?: ""
            // The operator string is the 3-digit MCC followed by the MNC. For example, "310260"
            // splits into "310" and "260"; exactly three characters gives an empty MNC, and fewer
            // gives both empty.
            val mcc = if (simOperator.length >= 3) simOperator.substring(0, 3) else ""
            val mnc = if (simOperator.length > 3) simOperator.substring(3) else ""
            val networkOperator = tm.networkOperator ?: ""
            val networkCarrierName = tm.networkOperatorName ?: "Unknown"
            val networkMcc = if (networkOperator.length >= 3) networkOperator.substring(0, 3) else ""
            val networkMnc = if (networkOperator.length > 3) networkOperator.substring(3) else ""
            val networkCountryIso = tm.networkCountryIso ?: ""
            val simInfoMap = mapOf(
                "simReady" to simReady,
                "carrierName" to carrierName,
                "mcc" to mcc,
                "mnc" to mnc,
                "countryIso" to countryIso,
                "networkCarrierName" to networkCarrierName,
                "networkMcc" to networkMcc,
                "networkMnc" to networkMnc,
                "networkCountryIso" to networkCountryIso
            )
            result.success(simInfoMap)
        } catch (e: Exception) {
            Log.e(TAG, "getSimInfo error: ${e.message}", e)
            result.error("-1", "get sim error: ${e.message}", null)
        }
    }
    /**
     * Entry point for "connect". Only one connect or disconnect may run at a time: inAction stays
     * true from the parameter check until the permission result, a failure path or
     * onTalraTecInited clears it. A second call in that window gets "-1"/"in action".
     */
    private fun dealConnect(call: MethodCall, result: MethodChannel.Result) {
        if (inAction) {
            result.error("-1", "in action", null)
            return
        }
        
        // Only the presence of each key is checked, not its type or value. A key sent with a null
        // value passes and then takes its fallback from the ?: expressions below.
        val requiredParams = listOf(
            // VpnClientConfig required parameters
            "app_id", 
            "enable_debug", "mode",
            "enable_udp", "auto_ping", "auto_ping_interval", "service_time",
            "elapsed_realtime", "access_token",
            "base_urls", "aes_key", "aes_iv", "params",
            "boost_time_interval", "peek_time_interval", "location_id",
            "location_code", "enable_ad"
        )
        
        // Check if all parameters exist, return error if any required parameter is missing
        for (param in requiredParams) {
            if (!call.hasArgument(param)) {
                result.error("-1", "Missing required parameter: $param", null)
                return
            }
        }
        
        // Set only after validation, so a missing-parameter error leaves connect usable.
        inAction = true
        
        // Read skip files
        val skipIps = readSkipFile(ips = true)
        val skipDomains = readSkipFile(ips = false)
        
        config = VpnClientConfig().apply {
            // These keys are not in requiredParams and are stored as they arrive, null included.
            appName = call.argument("app_name")
            productName = call.argument("product_name")
            ssServer = call.argument("ss_server")
            uid = call.argument("uid")
            token = call.argument("passwd")
            deviceId = call.argument("device_id")
            dbPath = call.argument("db_path")
            this.skipIps = skipIps
            this.skipDomains = skipDomains
            // Required numbers, flags and strings still get fallbacks through ?:. For example, a
            // mode sent as null gives vpnMode 1.
            appId = call.argument("app_id") ?: 0
            forceSkipIps = ""
            forceSkipDomains = call.argument("force_skip_domains")
            disallowVpnApps = mutableListOf()
            allowVpnApps = mutableListOf()
            enableDebug = call.argument("enable_debug") ?: false
            sessionId = call.argument("session_id")
            vpnMode = call.argument("mode") ?: 1
            // Without external storage the connect fails, and inAction is cleared first so later
            // connects and disconnects are not refused.
            logPath = try {
                getLogPath()
            } catch (e: IllegalStateException) {
                inAction = false
                result.error("-1", e.message ?: "", null)
                // The lambda passed to apply is inline, so this return leaves dealConnect itself,
                // not just the apply block.
                return
            }
            
            // enableUdp defaults to true while enableTcp is always true, and autoPing defaults to
            // false with an interval of 0.
            enableUdp = call.argument<Boolean?>("enable_udp") ?: true
            enableTcp = true
            autoPing = call.argument<Boolean?>("auto_ping") ?: false
            autoPingInterval = call.argument<Int?>("auto_ping_interval") ?: 0
            
            cdnRouter = call.argument<String>("cdn_router")
            
            // Dart integers arrive as Int or Long depending on their size, so any Number is
            // widened to Long; any other type, or null, gives 0.
            serviceTime = when (val st = call.argument<Any?>("service_time")) {
                is Number -> st.toLong()
                else -> 0L
            }
            
            elapsedRealtime = when (val el = call.argument<Any?>("elapsed_realtime")) {
                is Number -> el.toLong()
                else -> 0L
            }
            connectiveTestUrl = call.argument<String?>("connective_test_url")
            accessToken = call.argument<String?>("access_token") ?: ""
            // A missing list becomes a new empty list rather than null.
            baseUrls = call.argument<List<String?>?>("base_urls") ?: mutableListOf()
            aesKey = call.argument<String?>("aes_key") ?: ""
            aesIv = call.argument<String?>("aes_iv") ?: ""
            params = call.argument<String?>("params") ?: ""
            // Fallbacks are 60 for boostTimeInterval, 600 for peekTimeInterval and 15 for
            // adTimeout. loadAd and adTimeout are not in requiredParams.
            boostTimeInterval = call.argument<Int?>("boost_time_interval") ?: 60
            peekTimeInterval = call.argument<Int?>("peek_time_interval") ?: 600
            locationId = call.argument<Int?>("location_id") ?: 0
            locationCode = call.argument<String?>("location_code") ?: ""
            enableAd = call.argument<Boolean?>("enable_ad") ?: false
            loadAd = call.argument<Boolean?>("load_ad") ?: false
            adTimeout = call.argument<Int?>("ad_timeout") ?: 15
        }
        
        // Only a non-empty list replaces the empty default set in apply.
        var disallowVpnApps = call.argument<MutableList<String?>?>("disallow_vpn_apps")
        if (!disallowVpnApps.isNullOrEmpty()) {
            Log.d(TAG, "disallowVpnApps: $disallowVpnApps")
            config?.disallowVpnApps = disallowVpnApps
        }
        
        var allowVpnApps = call.argument<MutableList<String?>?>("allow_vpn_apps")
        if (!allowVpnApps.isNullOrEmpty()) {
            // Installed browser packages are appended in place to a non-empty allow list. A
            // browser Dart already listed then appears twice, and an empty or missing allow list
            // gets no browsers.
            context?.let { allowVpnApps?.addAll(getInstalledBrowsers(it)) }
            Log.d(TAG, "allowVpnApps: $allowVpnApps")
            config?.allowVpnApps = allowVpnApps
        }
        
        if (config?.enableDebug ?: false) {
            Log.i(TAG, "enable vpn debug")
        }
        
        // Reset so that getSpeedLimited does not report the previous session's limit until
        // onVPNSpeed sends a new value.
        speedLimited = false
        // getLogPath is called again and overwrites the value set in apply. A fresh native log
        // file fkey1.log is then started in that directory, and a failure to create it does not
        // stop the connect.
        val logPath = getLogPath()
        config?.logPath = logPath
        
        try {
            TalraTecJni.getInstance().newLogFile("$logPath/fkey1.log")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create log file: ${e.message}")
        }
        
        Log.i(TAG, "sessionId: " + config?.sessionId)
        
        val ctx = context
        if (ctx == null) {
            // inAction is cleared along with the error, so later connects are accepted.
            result.error("-1", "Context is null", null)
            inAction = false
            return
        }
        // A non-null intent means the user has not yet granted VPN consent. The dialog's result
        // comes back through the activity result listener to handleActivityResult.
        var intent = android.net.VpnService.prepare(ctx)
        if (intent != null) {
            activityBinding?.activity?.let { activity ->
                try {
                    ActivityCompat.startActivityForResult(activity, intent, VPN_SERVICE_REQ_CODE, null)
                    // success(true) only means the dialog was shown. Whether the connection
                    // succeeds reaches Dart later through status events.
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start activity for result: ${e.message}")
                    inAction = false
                    result.error("-1", "Failed to start VPN permission activity : ${e.message}", null)
                }
            } ?: run {
                inAction = false
                result.error("-1", "Activity is null", null)
            }
        } else {
            // When consent is already held, the same handler runs at once as if the dialog had
            // returned RESULT_OK, so there is a single start path.
            handleActivityResult(VPN_SERVICE_REQ_CODE, Activity.RESULT_OK, null)
            result.success(true)
        }
    }
    /**
     * UDP and TCP are both enabled by default; only an explicit false turns one off, and a null
     * value counts as true. Results come back per host through onPingStatus.
     */
    private fun pingStart(call: MethodCall, result: MethodChannel.Result) {
        try {
            pingClient?.let { client ->
                val groupMap = call.argument<Map<String, Any>>("group_map")
                val routers = call.argument<String>("routers")
                val cdnRouter = call.argument<String>("cdn_router")
                var enableUdp = true
                var enableTcp = true
                if (call.hasArgument("enable_udp")) {
                    val udp: Boolean = call.argument<Boolean>("enable_udp") ?: true
                    if (!udp) {
                        Log.i(TAG, "ping disable udp")
                        enableUdp = false
                    }
                }
                if (call.hasArgument("enable_tcp")) {
                    val tcp: Boolean = call.argument<Boolean>("enable_tcp") ?: true
                    if (!tcp) {
                        Log.i(TAG, "ping disable tcp")
                        enableTcp = false
                    }
                }
                // groupMap, routers and cdnRouter may be null and are passed on unchecked.
                client.pingGroupsV2(groupMap, routers, cdnRouter, enableUdp, enableTcp)
                result.success(true)
            } ?: result.error("callExp", "PingClient not initialized", null)
        } catch (e: Exception) {
            Log.e(TAG, "pingStart error: ${e.message}")
            result.error("callExp", e.message ?: "", null)
        }
    }
    private fun pingStop(result: MethodChannel.Result) {
        try {
            pingClient?.let { client ->
                client.pingStop()
                result.success(true)
            } ?: result.error("callExp", "PingClient not initialized", null)
        } catch (e: Exception) {
            Log.e(TAG, "pingStop error: ${e.message}")
            result.error("callExp", e.message ?: "", null)
        }
    }
    // Handle the result of the VPN permission activity
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VPN_SERVICE_REQ_CODE) {
            // Cleared on both refusal and success, so the flag is released as soon as the dialog
            // returns; onTalraTecInited clears it again later.
            inAction = false
            if (resultCode != Activity.RESULT_OK) {
                context?.let {
                    // A refusal records code 1113 with the app logger and sends ERROR on the
                    // status channel; nothing is started.
                    AppLogger.getInstance(it).updateAppJsonCode(1113)
                }
                FkeyStatusNotifyer.notifyStatus(VpnStatus.ERROR)
                return
            }
            // The listener is attached and the engine initialised before startVpn, so state
            // callbacks raised by the start reach this plugin.
            initPlugin()
            val sock = talraTec
            val cfg = config
            if (sock != null && cfg != null) {
                sock.startVpn(cfg)
            } else {
                Log.e(TAG, "handleActivityResult: talraTec or config is null")
            }
        }
    }
    // Helper: Notify status via FkeyEventNotifyer using a map payload
    private fun notifyStatus(status: Int, code: Int, sessionId: String?, param: String?) {
        // Status changes go out on the general event channel as a STATUS event, not on the status
        // channel. The map always holds the four keys, with null values kept.
        val payload = mapOf(
            "status" to status,
            "code" to code,
            "param" to param,
            "session_id" to sessionId,
        )
        FkeyEventNotifyer.notifyEvent(VpnEvents.STATUS, payload)
    }
    /**
     * Flutter channel messages must be sent from the platform thread, so callbacks post their
     * notifications to the main looper here. Exceptions are caught and logged so that a failing
     * notification does not propagate.
     */
    private fun postOnMainThread(action: () -> Unit) {
        val handler = mainThreadHandler
        if (handler != null) {
            handler.post {
                try {
                    action()
                } catch (e: Exception) {
                    Log.e(TAG, "Error in main thread action: ${e.message}", e)
                }
            }
        } else {
            try {
                action()
            } catch (e: Exception) {
                Log.e(TAG, "Error executing action: ${e.message}", e)
            }
        }
    }
    @Volatile
    private var currentState = 0
    override fun onTalraTecInited(sessionId: String, state: Int) {
        Log.i(TAG, "vpn socks inited:" + state)
        // Clearing inAction is posted rather than done at once, so a disconnect that arrives
        // before the post runs is still refused.
        postOnMainThread {
            if (inAction) {
                inAction = false
            }
        }
        // The inited notification is sent only when the state differs from the last one seen. For
        // example, if onTalraTecState already reported state 2, an inited callback with 2 emits
        // nothing.
        if (state  == currentState) {
            return
        }
        
        // Updated before the post, so a second inited callback with the same state is dropped even
        // if the first notification has not been sent yet.
        currentState = state
        // Notify only if status changed
        postOnMainThread {
            // Inited notifications always carry code 0 and an empty param.
            notifyStatus(state, 0, sessionId, "")
        }
    }
    override fun onTalraTecState(state: Int, code: Int, sessionId: String, param: String) {
        Log.i(TAG, "vpn status:" + state + " code:" + code +" s:" + sessionId + " p:"+param)
        // Unlike onTalraTecInited, every state callback is forwarded, repeated states included,
        // and it also updates the value used for that dedup check.
        currentState = state
        postOnMainThread {
            notifyStatus(state, code, sessionId, param)
        }
    }
    override fun onVPNSpeed(upSpeed: Int, downSpeed: Int, totalUp: Long, totalDown: Long, speedLimited: Boolean, maxSpeeds: Map<String, Int>) {
        // Stored directly rather than inside the post, so getSpeedLimited returns the latest value
        // even before Dart has been notified.
        this.speedLimited = speedLimited
        postOnMainThread {
            notifyStatistics(upSpeed, downSpeed, totalUp, totalDown, speedLimited, maxSpeeds)
        }
    }
    override fun onVPNPing(param: String) {
        try {
            // Like onUpdateProxyPort and onBoostResult, this sends on whatever thread the engine
            // calls it from instead of posting to the main thread; exceptions are only logged.
            FkeyEventNotifyer.notifyEvent(VpnEvents.SNEDCMD, param)
        } catch (e: Exception) {
            VLog.e("onVPNPing err")
        }
    }
    override fun onUpdateProxyPort(port: Int) {
        try {
            FkeyEventNotifyer.notifyEvent(VpnEvents.PROXYPORT, port)
        } catch (e: Exception) {
            VLog.e("onUpdateProxyPort err")
        }
    }
    override fun onQueryInfo(query: Int, result: String?) {
        TODO("Not yet implemented")
    }
    override fun onBoostResult(param: String) {
        try {
            FkeyEventNotifyer.notifyEvent(VpnEvents.BOOSTRESULT, param)
        } catch (e: Exception) {
            VLog.e("onBoostResult err")
        }
    }

    /**
     * The isBoost argument is the speed-limit flag and is sent under the key speedLimited.
     * maxSpeeds goes to Dart as a nested map.
     */
    private fun notifyStatistics(up: Int, down: Int, totalUp: Long, totalDown: Long, isBoost: Boolean, maxSpeeds: Map<String, Int>) {
        val payload = mapOf(
            "up" to up,
            "down" to down,
            "totalUp" to totalUp,
            "totalDown" to totalDown,
            "speedLimited" to isBoost,
            "maxSpeeds" to maxSpeeds,
        )
        FkeyEventNotifyer.notifyEvent(VpnEvents.SPEED, payload)
    }
    /**
     * hostId is sent as groupId; host is not part of the payload.
     */
    private fun notifyPingStatus(hostId: String?, host: String?, result: TalraTecJni.PingHostResult) {
        val payload = mapOf(
            "groupId" to hostId,
            "result" to result.success,
            "udpRttTotal" to result.udpRttTotal,
            "udpRttMin" to result.udpRttMin,
            "udpEcho" to result.udpEcho,
            "udpMissing" to result.udpMissing,
            "tcpRtt" to result.tcpRtt,
        )
        FkeyEventNotifyer.notifyEvent(VpnEvents.PING, payload)
    }
    /**
     * Sent as a PROBE event with the task id that was given to detectStart.
     */
    private fun notifyProbe(id: String?, result: TalraTecJni.DetectResult) {
        val payload = mapOf(
            "taskId" to id,
            "code" to result.code,
            "tcpConnectTime" to result.tcpConnectTime,
            "udpConnectTime" to result.udpConnectTime,
            "channelConnectTime" to result.channelConnectTime,
            "speed" to result.speed,
        )
        FkeyEventNotifyer.notifyEvent(VpnEvents.PROBE, payload)
    }
    private fun getLogPath(): String {
        // Throws IllegalStateException, rather than returning null, when there is no context or no
        // external files dir. dealConnect's apply block catches only that type, readSkipFile
        // catches every exception, and the getLogFilePath branch turns any exception into an error
        // with an empty message.
        return context?.getExternalFilesDir("")?.absolutePath ?: throw IllegalStateException("Context is null or external files dir is null")
    }

    private fun readSkipFile(ips : Boolean): String {
        try {
            val fileName = if (ips) "skip_geo/ips.txt" else "skip_geo/domains.txt"
            // Files are read from a skip_geo folder inside the external files dir, for example
            // <dir>/skip_geo/ips.txt.
            val file = File(getLogPath(), fileName)
            if (file.exists() && file.canRead()) {
                // The whole file is returned as one string and passed on unparsed.
                return file.readText()
            }
        } catch (e: Exception) {
            Log.e(TAG, "readSkipFile error: ${e.message}")
        }
        return ""
    }
    private fun getSystemLocale(result: MethodChannel.Result) {
        val ctx = context
        if (ctx != null) {
            try {
                @Suppress("DEPRECATION")
                val locale: Locale = ctx.resources.configuration.locale
                val localeLanguage = locale.language
                result.success(localeLanguage)
            } catch (e: Exception) {
                Log.e(TAG, "getSystemLocale error: ${e.message}")
                result.error("callExp", e.message ?: "", null)
            }
        } else {
            result.error("callExp", "Context is null", null)
        }
    }
    
    private fun getApplications(result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("callExp", "Context is null", null)
            return
        }
        try {
            val pm = ctx.packageManager
            val intent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            // Queries launcher activities, so apps without a launcher entry are left out and an
            // app with several launcher activities is listed more than once.
            val apps = pm.queryIntentActivities(intent, 0)
            // Sorted by display label before the labels are dropped, so the package names come out
            // in label order.
            Collections.sort(apps, ResolveInfo.DisplayNameComparator(pm))
            val applications = ArrayList<String>()
            apps.forEach { app ->
                applications.add(app.activityInfo.packageName)
            }
            
            result.success(applications)
        } catch (e: Exception) {
            Log.e(TAG, "getApplications error: ${e.message}")
            result.error("callExp", e.message ?: "", null)
        }
    }
    private fun getAppInfo(call: MethodCall, result: MethodChannel.Result) {
        val packageName = call.argument<String>("package_name")
        if (packageName == null) {
            result.error("callExp", "package_name parameter is required", null)
            return
        }
        val ctx = context
        if (ctx == null) {
            result.error("callExp", "Context is null", null)
            return
        }
        try {
            val appInfo = HashMap<String, Any>()
            val pm = ctx.packageManager
            val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            // Only applicationInfo is read from the package info.
            val app = packageInfo.applicationInfo!!
            val appName = app.loadLabel(pm).toString()
            appInfo["name"] = appName
            // ApplicationInfo.category exists from API 26; on older devices the "category" key is
            // simply absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appInfo["category"] = app.category
            }
            
            // An icon failure is logged and leaves out the "icon" key; the rest of the map is
            // still returned.
            try {
                val appIcon = app.loadIcon(pm)
                val bitmap = drawable2Bitmap(appIcon)
                val bytes = bitmap2Bytes(bitmap)
                // The bitmap is recycled once it has been encoded to PNG bytes, which no longer
                // depend on it.
                bitmap.recycle()
                appInfo["icon"] = bytes
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load icon for $packageName: ${e.message}")
            }
            
            val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            appInfo["is_system"] = isSystem
            result.success(appInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Package name not found: $packageName")
            // This branch uses a message text as the error code and the package name as the
            // message.
            result.error("package name not found.", packageName, null)
        } catch (e: Exception) {
            Log.e(TAG, "getAppInfo error: ${e.message}")
            result.error("callExp", e.message ?: "", null)
        }
    }
    /**
     * Collects packages with a main activity in CATEGORY_APP_BROWSER. A package with several such
     * activities appears more than once.
     */
    private fun getInstalledBrowsers(context: Context): List<String> {
        val packageManager = context.packageManager
        val browserPackages = mutableListOf<String>()

        val browserIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_BROWSER)
        }

        val resolveInfos = packageManager.queryIntentActivities(browserIntent, 0)

        for (info in resolveInfos) {
            browserPackages.add(info.activityInfo.packageName)
        }

        return browserPackages
    }
    private fun getMetadata(result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("callExp", "Context is null", null)
            return
        }
        try {
            val pm = ctx.packageManager
            // Reads the "channel" string from this app's own manifest meta-data. Missing
            // meta-data, a missing key and any exception all get the same error reply.
            val packageInfo = pm.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            val metaData = packageInfo.metaData
            val channel = metaData?.getString("channel")
            if (channel != null) {
                result.success(channel)
            } else {
                result.error("metadata not found.", "channel", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getMetadata error: ${e.message}")
            result.error("metadata not found.", "channel", null)
        }
    }
    private fun getAdvertisingId(result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("callExp", "Context is null", null)
            return
        }
        // Runs on the IO dispatcher within coroutineScope. The result object is handed over, so
        // the reply comes from getAdvertisingIdTask and not from here.
        coroutineScope.launch(Dispatchers.IO) {
            getAdvertisingIdTask(ctx, this@FkeyCorePlugin, result)
        }
    }
    /**
     * True only if some process with foreground importance lists the package in pkgList. A missing
     * service, a null or empty list and any exception all give false.
     */
    private fun isAppInForeground(targetPackage: String): Boolean {
        val ctx = context ?: return false
        try {
            val am = (ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            val runningProcesses = am?.runningAppProcesses ?: return false
            return runningProcesses.any { process ->
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                process.pkgList?.contains(targetPackage) == true
            }
        } catch (e: Exception) {
            Log.e(TAG, "isAppInForeground error: ${e.message}")
            return false
        }
    }

    private fun getApps(result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("callExp", "Context is null", null)
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            // As with getAdvertisingId, the reply comes from getAppsTask, which runs on
            // Dispatchers.IO.
            getAppsTask(ctx, this@FkeyCorePlugin, result)
        }
    }
    private fun getGameApps(result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("callExp", "Context is null", null)
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
            // The reply comes from getGameAppsTask, which runs on Dispatchers.IO.
            getGameAppsTask(ctx, this@FkeyCorePlugin, result)
        }
    }

    fun isGameApp(app: ApplicationInfo, pm: PackageManager): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // No category API below Android 8.0, so every app counts as a game
            true
        } else {
            app.category == ApplicationInfo.CATEGORY_GAME
        }
    }

    /**
     * This overload is separate from the private channel handler with the same name. It switches
     * to Dispatchers.IO and returns whatever getAppInfoTask builds; isGame defaults to false.
     */
    suspend fun getAppInfo(app: ApplicationInfo, pm: PackageManager, isGame: Boolean = false): HashMap<String, Any> = withContext(Dispatchers.IO) {
        return@withContext getAppInfoTask(app, isGame, pm, this@FkeyCorePlugin)
    }
    
    private fun openOtherApp(call: MethodCall) {
        val packageName = call.argument<String>("package_name")
        val ctx = context
        val pm = ctx?.packageManager
        val launchIntent = if (ctx != null && pm != null) pm.getLaunchIntentForPackage(packageName!!) else null
        // The launch intent is started from the attached activity. With no launch intent or no
        // activity, nothing happens.
        launchIntent?.let {
            activityBinding?.activity?.startActivity(it)
        }
    }

    //Drawable convert Bitmap
    fun drawable2Bitmap(drawable: Drawable): Bitmap {
        // 限制最大图标尺寸为128px
        val maxSize = 128
        // Each side is capped at 128 separately, so a 256x192 icon is drawn at 128x128 and its
        // aspect ratio changes, while a 64x48 icon keeps its size. A drawable with no intrinsic
        // size reports -1, which createBitmap rejects, and the caller in getAppInfo then omits the
        // icon.
        val width = drawable.intrinsicWidth.coerceAtMost(maxSize)
        val height = drawable.intrinsicHeight.coerceAtMost(maxSize)
        // Anything not fully opaque keeps an alpha channel with ARGB_8888; opaque icons use
        // RGB_565, which needs half the memory per pixel.
        val config = if (drawable.opacity != PixelFormat.OPAQUE) {
            Bitmap.Config.ARGB_8888
        } else {
            Bitmap.Config.RGB_565
        }
        val bitmap = Bitmap.createBitmap(
            width,
            height,
            config
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }
    fun bitmap2Bytes(bm: Bitmap): ByteArray {
        // PNG is lossless, so the quality value is ignored. use closes the stream after the bytes
        // are copied out.
        return ByteArrayOutputStream().use { outputStream ->
            bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.toByteArray()
        }
    }
    
    private fun readAssets(fileName: String): String {
        // Reads an asset through the attached activity. With no activity, or on any exception, it
        // returns an empty string.
        val activity = activityBinding?.activity ?: return ""
        var config: String = ""
        try {
            activity.resources.assets.open(fileName).use { inputStream ->
                val length = inputStream.available()
                val buffer = ByteArray(length)
                inputStream.read(buffer)
                config = String(buffer, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            Log.e(TAG, "readAssets error: ${e.message}")
        }
        return  config
    }
    override fun onPingStatus(hostId: String, host: String, result: TalraTecJni.PingHostResult) {
        VLog.d("ping, hostId:$hostId host:$host success:" + result.success + " udp total rtt:"+result.udpRttTotal+" udp min rtt:"+result.udpRttMin+" udp echo:"+result.udpEcho + " udp missing:"+result.udpMissing+" tcp rtt:" + result.tcpRtt)
        // Logs the full result, then posts the Dart notification so that it is sent from the main
        // thread.
        postOnMainThread {
            notifyPingStatus(hostId, host, result)
        }
    }
    override fun onPingRawStatus(result: TalraTecJni.PingRawResult?) {
        // Raw ping results are only logged; nothing is sent to Dart.
        result?.let {
            VLog.d("ping raw, ip:${it.ip} rtt total:${it.rttTotal} rtt min:${it.rttMin} echo:${it.echoCount} missing:${it.missingCount}")
        }
    }
    override fun setSkipIpDomain(param: String?) {
        // Called by the engine and also by the addSkipIpDomains channel branch. A null param is
        // passed on as it is, and nothing is stored when talraTec is null.
        VLog.d("ping skip ip domain:$param")
        talraTec?.addPingSkipIpDomains(param)
    }
    override fun onDetectResult(taskId: String, result: TalraTecJni.DetectResult) {
        VLog.d("Detect code:"+result.code+" tcp time:" + result.tcpConnectTime + " udp time:" + result.udpConnectTime + " channel time:" + result.channelConnectTime + " speed:" + result.speed)
        // detectStop runs in finally, so the native task is stopped even if sending the probe
        // event throws, and it runs after the notification, so Dart receives the result first.
        postOnMainThread {
            try {
                notifyProbe(taskId, result)
            } finally {
                TalraTecJni.getInstance().detectStop()
            }
        }
    }
}
