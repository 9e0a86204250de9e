package app.vpn

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import win.fkey.netboost.VpnEvent

/**
 * The Dart side's FkeyCoreEventApi: each event goes out as one VpnEvent on the onEvent channel.
 */
class EventApi(val messenger: BinaryMessenger) {
    fun onStatus(event: String, content: Any?, callback: (Result<Unit>) -> Unit) {
        val channel = BasicMessageChannel<Any?>(messenger, "dev.flutter.pigeon.FKey.FkeyCoreEventApi.onEvent", CodecHolder.getCodec())
        channel.send(listOf(VpnEvent(event, content))) { callback(Result.success(Unit)) }
    }
}
