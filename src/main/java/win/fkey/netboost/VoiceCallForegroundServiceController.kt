/*
 * Bridges a Flutter method channel to the voice foreground service: "start" and "stop" call the
 * service's companion functions and reply null. Any other method name gets notImplemented, and a
 * thrown exception becomes an error reply carrying its message. register must run before calls
 * arrive, and dispose detaches the handler.
 */
package win.fkey.netboost

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class VoiceCallForegroundServiceController(context: Context) :
  MethodChannel.MethodCallHandler {
  private val appContext = context.applicationContext
  private var channel: MethodChannel? = null

  fun register(messenger: BinaryMessenger) {
    channel = MethodChannel(messenger, CHANNEL).also {
      it.setMethodCallHandler(this)
    }
  }

  fun dispose() {
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      when (call.method) {
        "start" -> VoiceCallForegroundService.start(appContext)
        "stop" -> VoiceCallForegroundService.stop(appContext)
        else -> {
          result.notImplemented()
          // Returning here avoids a second reply through result.success below.
          return
        }
      }
      result.success(null)
    } catch (error: Exception) {
      result.error("voice_foreground_service", error.message, null)
    }
  }

  companion object {
    private const val CHANNEL = "win.fkey.netboost/voice_foreground_service"
  }
}
