/*
 * Routes one channel command, chosen by the integer fixed at construction, to one of three
 * targets: the VPN plugin controller, the native TalraTecJni singleton, or the Android package
 * manager. Each call answers result once. Arguments arrive as a List, and each branch casts its
 * items by position. Quick commands reply before onMethodCall returns. App listing, advertising-id
 * and WebRTC start work are instead launched on an IO-dispatcher coroutine, which receives the
 * reply callback and answers later. Several commands read or change state kept on the controller,
 * such as talraTecClient, running and activity, so every handler built on the same controller
 * shares that state.
 */
package app.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.util.Log
import app.boost.AdvertisingIdLoader
import app.boost.AppInfoLoader
import app.boost.GameAppsLoader
import app.boost.InstalledAppsLoader
import app.boost.VpnPluginHandler
import app.boost.WebrtcStartJob
import app.util.ReplyCallback
import com.talratec.sdk.TalraTecJni
import diagnostics.ErrorLogger
import io.flutter.plugin.common.BasicMessageChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.LogcatLogger
import app.util.AppUtil
import win.fkey.netboost.ConnectConfig
import win.fkey.netboost.PingConfig

/**
 * Runs a single channel command; the [caseId] given at construction selects which one.
 * Commands that reply with a list send `[null]` on success and
 * `[code, message, details]` or `[class, text, cause and stack trace]` on failure.
 */
class VpnMethodHandler(
    private val controller: VpnPluginHandler,
    private val caseId: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    /** Replies with the "channel" meta-data value of the application, or null if absent. */
    private fun getMetadata(arg: Any?, result: BasicMessageChannel.Reply<Any?>) {
        // The reply is built before the try so that the success path and the failure path answer
        // through the same callback.
        val reply = ReplyCallback(result, 17)
        val ctx = controller.appContext
        LogcatLogger.info("getMetadata called")
        try {
            // GET_META_DATA is needed for metaData to be filled in. metaData is null when the
            // application declares no meta-data, and getString gives null for a missing key, so
            // both cases reply null rather than failing.
            val channel = ctx.packageManager.getApplicationInfo(
                ctx.packageName, PackageManager.GET_META_DATA
            ).metaData?.getString("channel")
            reply(Result.success(channel))
        } catch (e: Exception) {
            LogcatLogger.error("getMetadata error: ${e.message}")
            // Any exception from the package lookup becomes a failure Result sent on the same
            // callback.
            reply(Result.failure(e))
        }
    }

    /** Starts a ping run on the controller's ping client; replies false if there is none. */
    private fun startPing(arg: Any?, result: BasicMessageChannel.Reply<Any?>) {
        // The cast runs outside the try. If the argument is not a List whose first item is a
        // PingConfig, it throws to the caller and no reply is sent.
        val config = (arg as List<*>)[0] as PingConfig
        val reply = ReplyCallback(result, 22)

        // talraTecClient is read once before the try, so the null check and the pingGroupsV2 call
        // use the same reference even if the controller's field changes meanwhile.
        val pingClient = controller.talraTecClient
        LogcatLogger.info("pingStart called: ${config.routers}")
        try {
            // A missing client is not treated as an error: the reply is false. True means
            // pingGroupsV2 returned without throwing.
            if (pingClient == null) {
                LogcatLogger.error("PingClient not initialized")
                reply(Result.success(false))
                return
            }

            // Missing values are sent as empty strings
            val serverSetMap = config.groupMap
                ?.mapValues { (_, ips) -> ips ?: "" }
                ?: emptyMap()

            pingClient.pingGroupsV2(
                config.routers ?: "",
                config.cdnRouter ?: "",
                serverSetMap
            )
            // Success is reported only after the native ping call returns; an exception from it is
            // answered with a failure Result instead.
            reply(Result.success(true))
        } catch (e: Exception) {
            LogcatLogger.error("pingStart error: ${e.message}")
            reply(Result.failure(e))
        }
    }

    /** Stops an ongoing ping run if a ping client exists. */
    private fun stopPing(arg: Any?, result: BasicMessageChannel.Reply<Any?>) {
        // The whole body is an expression whose value, either [null] or an error list, is sent at
        // the end, so exactly one reply leaves on every path that gets past the cast.
        val wrapped = try {
            LogcatLogger.info("pingStop called")
            try {
                // Nothing is stopped when the controller has no ping client, and the reply is
                // still [null].
                if (controller.talraTecClient != null) {
                    // The status callback is cleared before pingStop, so it is already detached
                    // while the native side stops.
                    TalraTecJni.getInstance().setPingStatusCallback(null)
                    TalraTecJni.getInstance().pingStop()
                }
            } catch (e: Exception) {
                // Exceptions from the native calls are only logged, so the caller still receives
                // [null]. The outer catch is reached only by a Throwable that is not an Exception,
                // or by one thrown while logging.
                ErrorLogger.logError("pingStop error: ", e.message)
            }
            AppUtil.singletonListOf(null)
        } catch (e: Throwable) {
            if (e is PluginException) {
                // A PluginException keeps its own code, message and details. Any other Throwable
                // is described by its class name, its toString, and a string holding its cause and
                // the full stack trace from Log.getStackTraceString.
                listOf(e.code, e.message, e.details)
            } else {
                listOf(
                    e.javaClass.simpleName,
                    e.toString(),
                    "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                )
            }
        }
        result.reply(wrapped)
    }

    /** Passes a number and a text argument on to the controller. */
    private fun sendCmd(arg: Any?, result: BasicMessageChannel.Reply<Any?>) {
        // Both casts run before the try. A list with fewer than two items or wrong types therefore
        // throws to the caller instead of becoming an error reply. Example: [5L, "x"] passes 5L
        // and "x" to sendJniCommand.
        val args = arg as List<*>
        val cmd = args[0] as Long
        val param = args[1] as String
        val wrapped = try {
            // Nothing catches inside this block, so any Throwable from sendJniCommand becomes the
            // error list.
            controller.sendJniCommand(cmd, param)
            AppUtil.singletonListOf(null)
        } catch (e: Throwable) {
            if (e is PluginException) {
                listOf(e.code, e.message, e.details)
            } else {
                listOf(
                    e.javaClass.simpleName,
                    e.toString(),
                    "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                )
            }
        }
        result.reply(wrapped)
    }

    /**
     * Each call runs exactly one branch. For a given instance that branch never changes, because
     * caseId is fixed at construction.
     */
    override fun onMessage(arg: Any?, result: BasicMessageChannel.Reply<Any?>) {
        when (caseId) {

            // case0 getAdRemoteAddress
            0 -> {
                val reply = ReplyCallback(result, 1)
                LogcatLogger.info("getAdRemoteAddress called")
                try {
                    // Example: adRemoteIp "abc" with adNodeId 2 gives "abc,2". An empty address or
                    // a node id of 0 gives a null reply.
                    reply(Result.success(
                        if (controller.adRemoteIp.isNotEmpty() && controller.adNodeId != 0)
                            "${controller.adRemoteIp},${controller.adNodeId}" else null
                    ))
                } catch (e: Exception) {
                    LogcatLogger.error("getAdRemoteAddress error: ${e.message}")
                    reply(Result.failure(e))
                }
            }

            // case1 getVpnStatus
            1 -> {
                val reply = ReplyCallback(result, 28)
                try {
                    // The controller's vpnState is converted with toLong before it is sent.
                    reply(Result.success(controller.vpnState.toLong()))
                } catch (e: Exception) {
                    LogcatLogger.error("getVpnStatus error: ${e.message}")
                    reply(Result.failure(e))
                }
            }

            // case2 connect
            2 -> {
                // The config is cast from the first list item outside the try, so a wrong type
                // throws to the caller with no reply.
                val connectArgs = arg as List<*>
                val config = connectArgs[0] as ConnectConfig
                val wrapped = try {
                    // connect runs on the calling thread, and the reply is sent only after it
                    // returns. Case 19 instead hands a ConnectConfig to WebrtcStartJob on an IO
                    // coroutine.
                    controller.connect(config)
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case3 move the activity's task to the back
            3 -> {
                val wrapped = try {
                    // With no activity attached, the safe call does nothing and the reply is still
                    // [null]. Passing true lets the task move back even when this activity is not
                    // its root.
                    controller.activity?.moveTaskToBack(true)
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case4 probeCustom
            4 -> {
                // Two strings are read by position; the first and second list items go to
                // detectStart in that order.
                val custArgs = arg as List<*>
                val jsonModules = custArgs[0] as String
                val jsonGroups = custArgs[1] as String
                val wrapped = try {
                    try {
                        // An Exception from starting the native probe is only logged, so the reply
                        // reports success even when the start failed.
                        TalraTecJni.getInstance().detectStart(jsonModules, jsonGroups)
                    } catch (e: Exception) {
                        ErrorLogger.logError("probeCustom error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case5 setPassIps
            5 -> {
                val ipList = (arg as List<*>)[0] as List<String>
                val wrapped = try {
                    try {
                        TalraTecJni.getInstance().setPassIps(ipList.joinToString(","))
                    } catch (e: Exception) {
                        ErrorLogger.logError("setPassIps error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case6 setVpnMode
            6 -> {
                // The mode arrives as a Long and is narrowed with toInt, which keeps only the low
                // 32 bits: 3L stays 3, while 4294967299L also becomes 3.
                val mode = (arg as List<*>)[0] as Long
                val wrapped = try {
                    LogcatLogger.info("setVpnMode called: $mode")
                    try {
                        // An Exception from sendCommandToService is only logged, and the reply is
                        // still [null].
                        controller.sendCommandToService("setVpnMode", mode.toInt())
                    } catch (e: Exception) {
                        ErrorLogger.logError("setVpnMode error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case7 changeConnectMode
            7 -> {
                // The same Long-to-Int narrowing as in setVpnMode applies here.
                val mode = (arg as List<*>)[0] as Long
                val wrapped = try {
                    LogcatLogger.info("changeConnectMode called: $mode")
                    try {
                        // This branch uses the same controller call as setVpnMode and differs only
                        // in the command name it passes.
                        controller.sendCommandToService("changeConnectMode", mode.toInt())
                    } catch (e: Exception) {
                        ErrorLogger.logError("changeConnectMode error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case8 setAutoStopDelay
            8 -> {
                // The delay is narrowed to Int like the modes above, so values beyond the Int
                // range wrap around instead of failing.
                val delay = (arg as List<*>)[0] as Long
                val wrapped = try {
                    LogcatLogger.info("setAutoStopDelay called: $delay")
                    try {
                        controller.sendCommandToService("setAutoStopDelay", delay.toInt())
                    } catch (e: Exception) {
                        ErrorLogger.logError("setAutoStopDelay error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case9 getSpeedLimited
            9 -> {
                val reply = ReplyCallback(result, 16)
                try {
                    // The reply is always false, and no controller state is read.
                    reply(Result.success(false))
                } catch (e: Exception) {
                    LogcatLogger.error("getSpeedLimited error: ${e.message}")
                    reply(Result.failure(e))
                }
            }

            // case10 initVpn
            10 -> {
                val reply = ReplyCallback(result, 18)
                LogcatLogger.info("initVpn called")
                try {
                    reply(Result.success(
                        if (VpnPluginHandler.isServiceRunning(controller.appContext)) {
                            // initPlugin runs before true is produced, so an exception from it
                            // reaches the catch and is answered as a failure rather than true.
                            controller.initPlugin()
                            true
                        } else false
                    ))
                } catch (e: Exception) {
                    LogcatLogger.error("initVpn error: ${e.message}")
                    reply(Result.failure(e))
                }
            }

            // case11 initPlugin
            11 -> {
                val wrapped = try {
                    // Unlike initVpn, this branch calls initPlugin without checking whether the
                    // service runs, and it replies with the list form rather than a Result.
                    controller.initPlugin()
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case12 unInitPlugin
            12 -> {
                val wrapped = try {
                    // Any Throwable from unInitPlugin is returned as the error list instead of
                    // propagating to the caller.
                    controller.unInitPlugin()
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case13 turnOffAdLimit
            13 -> {
                val wrapped = try {
                    LogcatLogger.info("turnOffAdLimit called")
                    try {
                        // The command is sent with only its name. Failures are logged and still
                        // answered with [null].
                        controller.sendCommandToService("turnOffAdLimit")
                    } catch (e: Exception) {
                        ErrorLogger.logError("turnOffAdLimit error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case14 disconnect
            14 -> {
                val wrapped = try {
                    // disconnect runs synchronously, and the reply waits until it returns or
                    // throws.
                    controller.disconnect()
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case15 getAdvertisingId
            15 -> {
                val reply = ReplyCallback(result, 21)
                LogcatLogger.info("getAdvertisingId called")
                // The coroutine owns the reply: onMethodCall returns at once, and
                // AdvertisingIdLoader answers through reply later, so nothing is sent on this
                // thread.
                CoroutineScope(Dispatchers.IO).launch { AdvertisingIdLoader(controller, reply).load() }
            }

            // case16 addSkipIpDomains
            16 -> {
                // The argument is a single domain string. It is passed by name as param, leaving
                // the other parameters at their defaults.
                val domain = (arg as List<*>)[0] as String
                val wrapped = try {
                    LogcatLogger.info("addSkipIpDomains called: $domain")
                    try {
                        controller.sendCommandToService("addSkipIpDomains", param = domain)
                    } catch (e: Exception) {
                        ErrorLogger.logError("addSkipIpDomains error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case17 hasVpnPermission
            17 -> {
                val reply = ReplyCallback(result, 26)
                LogcatLogger.info("hasVpnPermission called")
                try {
                    // VpnService.prepare returns null when this app already holds VPN consent, so
                    // true means no consent dialog is needed. A non-null Intent gives false.
                    reply(Result.success(VpnService.prepare(controller.appContext) == null))
                } catch (e: Exception) {
                    LogcatLogger.error("hasVpnPermission error: ${e.message}")
                    reply(Result.failure(e))
                }
            }

            // case18 stopAdNode
            18 -> {
                // The node id is narrowed to Int, like the mode commands, before stopAdNode is
                // sent.
                val nodeId = (arg as List<*>)[0] as Long
                val wrapped = try {
                    LogcatLogger.info("stopAdNode called: $nodeId")
                    try {
                        controller.sendCommandToService("stopAdNode", nodeId.toInt())
                    } catch (e: Exception) {
                        ErrorLogger.logError("stopAdNode error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case19 connect config handled on a background coroutine
            19 -> {
                // The cast happens before the launch, so a bad argument throws here and the job
                // never starts.
                val config = (arg as List<*>)[0] as ConnectConfig
                val reply = ReplyCallback(result, 25)
                // WebrtcStartJob receives the controller, the reply and the config, and it answers
                // from the IO coroutine after this method has returned.
                CoroutineScope(Dispatchers.IO).launch { WebrtcStartJob(controller, reply, config).load() }
            }

            // case20 openOtherApp
            20 -> {
                val packageName = (arg as List<*>)[0] as String
                val wrapped = try {
                    val ctx = controller.appContext
                    LogcatLogger.info("openOtherApp called: $packageName")
                    try {
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity. That case is only logged, and the reply is
                        // still [null].
                        val launchIntent = ctx.packageManager.getLaunchIntentForPackage(packageName)
                        if (launchIntent != null) {
                            // The NEW_TASK flag is required because the start uses the application
                            // context rather than an Activity; without it, startActivity throws.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ctx.startActivity(launchIntent)
                        } else {
                            LogcatLogger.warn("无法打开应用: $packageName")
                        }
                    } catch (e: Exception) {
                        // Failures while starting the other app, such as a missing activity, are
                        // only logged.
                        ErrorLogger.logError("openOtherApp error: ", e.message)
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case21 stopWebrtc
            21 -> {
                val wrapped = try {
                    try {
                        // stop has no catch of its own, so its exception flows to the outer catch
                        // and becomes the error list.
                        TalraTecJni.getInstance().stop()
                    } finally {
                        // The finally block runs even when stop throws, so the connection callback
                        // is always detached and controller.running is cleared either way.
                        TalraTecJni.getInstance().setTalraTecConnectionCallback(null)
                        controller.running = false
                    }
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }

            // case22 getApps
            22 -> {
                val reply = ReplyCallback(result, 0)
                LogcatLogger.info("getApps called")
                // InstalledAppsLoader answers through reply from the IO coroutine; nothing is sent
                // on this thread.
                CoroutineScope(Dispatchers.IO).launch { InstalledAppsLoader(controller, reply).load() }
            }

            // case23 getAppInfo
            23 -> {
                val packageName = (arg as List<*>)[0] as String
                val reply = ReplyCallback(result, 27)
                LogcatLogger.info("getAppInfo called: $packageName")
                // The package name is read before launching and handed to AppInfoLoader together
                // with the reply.
                CoroutineScope(Dispatchers.IO).launch { AppInfoLoader(controller, packageName, reply).load() }
            }

            // case24 getGameApps
            24 -> {
                val reply = ReplyCallback(result, 19)
                LogcatLogger.info("getGameApps called")
                // GameAppsLoader is launched the same way and replies from the IO coroutine.
                CoroutineScope(Dispatchers.IO).launch { GameAppsLoader(controller, reply).load() }
            }

            // case25 startPing
            25 -> startPing(arg, result)

            // case26 stopPing
            26 -> stopPing(arg, result)

            // case27 getMetadata
            27 -> getMetadata(arg, result)

            // case28 sendCmd
            28 -> sendCmd(arg, result)

            // default: addWebRtcTransparentProxy
            else -> {
                // Every caseId outside 0 to 28, including negative values, ends up in this branch.
                val proxyArgs = arg as List<*>
                val remote = proxyArgs[0] as String
                val port = proxyArgs[1] as Long
                val wrapped = try {
                    // The arguments are swapped on the way in: the list holds the string first and
                    // the number second. Example: ["a", 7L] calls addWebRtcTransparentProxy(7L,
                    // "a").
                    controller.addWebRtcTransparentProxy(port, remote)
                    AppUtil.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PluginException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                result.reply(wrapped)
            }
        }
    }
}
