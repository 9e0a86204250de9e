package win.fkey.netboost

import app.vpn.CodecHolder
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not a test; it asserts nothing): Robolectric starts the app as Android does,
 * MyApp from the manifest and then MainActivity, which brings up the engine stand-in, AppPlugin and every
 * channel. It then plays Dart: two FkeyCoreApi calls in the app's own Pigeon codec, whose replies it prints.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("application: ${activity.application.javaClass.name}, activity: ${activity.javaClass.name}")
        val dart = FlutterEngineCache.getInstance().get("fkey_primary_engine")!!.dartExecutor
        val codec = CodecHolder.getCodec()
        for (method in listOf("initVpn", "getVpnStatus")) {
            val channel = "dev.flutter.pigeon.FKey.FkeyCoreApi.$method"
            dart.dartSend(channel, codec.encodeMessage(null)) { println("$channel -> ${codec.decodeMessage(it)}") }
        }
    }
}
