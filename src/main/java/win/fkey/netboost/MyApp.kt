package win.fkey.netboost

import android.app.Application
import android.content.Context
import app.boost.VpnPluginHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Owns what outlives a single activity: the cached Flutter engine and the VPN plugin handler that
 * MainActivity creates once and later activities reuse.
 */
class MyApp : Application() {

    @Volatile
    var talraTec: VpnPluginHandler? = null

    fun handleFcmActionMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getInitialAction") {
            // The action of a notification that launched the activity is read from its intent
            // once, then removed so it is not replayed.
            val activity = talraTec?.activity
            result.success(MainActivity.extractFcmData(activity?.intent))
            activity?.clearFcmExtras()
        } else {
            FcmNotificationActionDispatcher.handleMethodCall(call, result)
        }
    }

    companion object {
        private const val ENGINE_ID = "fkey_primary_engine"

        /** Returns the cached engine; if there is none and create is set, makes and caches one. */
        @Synchronized
        fun getOrCreateEngine(context: Context, create: Boolean): FlutterEngine? {
            val cache = FlutterEngineCache.getInstance()
            cache.get(ENGINE_ID)?.let { return it }
            if (!create) return null
            val appContext = context.applicationContext
            // Dart is not started here: FlutterActivity runs the entrypoint once the UI starts.
            return FlutterEngine(appContext).also {
                cache.put(ENGINE_ID, it)
                FcmNotificationActionDispatcher.register(appContext, it)
            }
        }
    }
}
