package app.vpn

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import win.fkey.netboost.FkeyCorePigeonPigeonUtils
import win.fkey.netboost.VpnEvent

/**
 * The Dart side's FkeyCoreEventApi: each event goes out as one VpnEvent on the onEvent channel.
 */
class EventApi(val messenger: BinaryMessenger) {
    fun onStatus(event: String, content: Any?, callback: (Result<Unit>) -> Unit) {
        val channelName = "dev.flutter.pigeon.FKey.FkeyCoreEventApi.onEvent"
        val channel = BasicMessageChannel<Any?>(messenger, channelName, ScopeHolder.getScope())
        channel.send(listOf(VpnEvent(event, content))) {
            // A list of more than one item is the error list; no list at all means nobody answered.
            if (it is List<*>) {
                if (it.size > 1) {
                    callback(Result.failure(PluginException(it[0] as String, it[1] as String?, it[2])))
                } else {
                    callback(Result.success(Unit))
                }
            } else {
                callback(Result.failure(FkeyCorePigeonPigeonUtils.createConnectionError(channelName)))
            }
        }
    }
}
