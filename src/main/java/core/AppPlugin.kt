package core

import io.flutter.embedding.engine.plugins.FlutterPlugin
import win.fkey.netboost.VoiceCallForegroundServiceController
import win.fkey.netboost.VoiceCallRingtonePlayer

/** The app's own plugin: serves the two voice-call channels while attached to an engine. */
class AppPlugin : FlutterPlugin {
    private var foregroundService: VoiceCallForegroundServiceController? = null
    private var ringtonePlayer: VoiceCallRingtonePlayer? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        foregroundService = VoiceCallForegroundServiceController(binding.applicationContext)
            .also { it.register(binding.binaryMessenger) }
        ringtonePlayer = VoiceCallRingtonePlayer(binding.applicationContext)
            .also { it.register(binding.binaryMessenger) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        foregroundService?.dispose()
        foregroundService = null
        ringtonePlayer?.dispose()
        ringtonePlayer = null
    }
}
