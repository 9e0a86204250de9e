/*
 * Answers the read-only FkeyCoreApi queries, chosen by the integer fixed at construction: whether
 * a package runs in the foreground, the log directory, the SIM and network operator, the remote
 * address and whether the active network is a VPN. Each call answers once, before onMessage
 * returns, through the same reply shape as VpnMethodHandler.
 */
package app.vpn

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import app.boost.VpnPluginHandler
import app.util.ReplyCallback
import io.flutter.plugin.common.BasicMessageChannel
import logging.LogcatLogger

class VpnQueryHandler(
    private val controller: VpnPluginHandler,
    private val caseId: Int
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(arg: Any?, result: BasicMessageChannel.Reply<Any?>) {
        val reply = ReplyCallback(result, caseId)
        val ctx = controller.appContext
        when (caseId) {

            // case0 isPackageRunning
            0 -> {
                val packageName = (arg as List<*>)[0] as String
                try {
                    // Only a process at IMPORTANCE_FOREGROUND whose package list holds the name
                    // counts as running.
                    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    reply(Result.success(am?.runningAppProcesses?.any {
                        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            it.pkgList?.contains(packageName) == true
                    } ?: false))
                } catch (e: Exception) {
                    LogcatLogger.error("isPackageRunning error: ${e.message}")
                    reply(Result.failure(e))
                }
            }

            // case1 getLogFilePath
            1 -> {
                try {
                    reply(Result.success(controller.getLogDirectory()))
                } catch (e: Exception) {
                    LogcatLogger.error("getLogFilePath error: ${e.message}")
                    reply(Result.failure(e))
                }
            }

            // case2 getSimInfo
            2 -> {
                try {
                    // The operator strings are MCC followed by MNC, so "12345" gives mcc "123" and
                    // mnc "45"; with fewer than 3 digits both are "".
                    val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val simOperator = (tm.simOperator ?: "").takeIf { it.length >= 3 } ?: ""
                    val networkOperator = (tm.networkOperator ?: "").takeIf { it.length >= 3 } ?: ""
                    reply(Result.success(hashMapOf<String, Any?>(
                        "simReady" to (tm.simState == TelephonyManager.SIM_STATE_READY),
                        "carrierName" to (tm.simOperatorName ?: "Unknown"),
                        "mcc" to simOperator.take(3),
                        "mnc" to simOperator.drop(3),
                        "countryIso" to (tm.simCountryIso ?: ""),
                        "networkCarrierName" to (tm.networkOperatorName ?: "Unknown"),
                        "networkMcc" to networkOperator.take(3),
                        "networkMnc" to networkOperator.drop(3),
                        "networkCountryIso" to (tm.networkCountryIso ?: "")
                    )))
                } catch (e: Exception) {
                    LogcatLogger.error("getSimInfo error: ${e.message}")
                    reply(Result.failure(e))
                }
            }

            // case3 getRemoteAddress
            3 -> {
                // Like getAdRemoteAddress: "ip,node" once the service has reported a node.
                reply(Result.success(
                    if (controller.remoteIp.isNotEmpty() && controller.nodeId != 0)
                        "${controller.remoteIp},${controller.nodeId}" else null
                ))
            }

            // case4 isVpn
            else -> {
                try {
                    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    reply(Result.success(
                        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    ))
                } catch (e: Exception) {
                    LogcatLogger.error("isVpn error: ${e.message}")
                    reply(Result.failure(e))
                }
            }
        }
    }
}
