/*
 * Tests the voice_foreground_service and voice_ringtone method channels by adding an AppPlugin to
 * a bare FlutterEngine and sending method calls through its DartExecutor as Dart would. The
 * foreground-service tests drive VoiceCallForegroundService with Robolectric's ServiceController
 * and read its static isActive and isStarting flags. setUp resets those flags because static state
 * outlives a single test. The ringtone tests read the plugin's private ringtonePlayer by
 * reflection to reach its SoundPools, then use Robolectric's SoundPool shadow to report loads and
 * read back playbacks. The generation numbers sent with start and stop decide which requests still
 * play.
 */
package win.fkey.netboost

import android.app.Notification
import android.content.Intent
import android.media.SoundPool
import core.AppPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The two voice-call channels that AppPlugin serves once MainActivity adds it to the engine. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own engine and
     * plugin.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val plugin = AppPlugin()

    @Before
    fun setUp() {
        // Adding the plugin attaches it to the engine, which is what registers the voice channels
        // on this DartExecutor.
        engine.plugins.add(plugin)
        // Both flags are static, so values left by an earlier test would carry over without this
        // reset.
        VoiceCallForegroundService.isActive = false
        VoiceCallForegroundService.isStarting = false
    }

    /** Calls a method channel as Dart does: the result, "error:<code>", or "notImplemented" for the empty reply. */
    private fun invoke(channel: String, method: String, args: Any? = null): Any? {
        val codec = StandardMethodCodec.INSTANCE
        var out: Any? = "no reply"
        engine.dartExecutor.dartSend("win.fkey.netboost/$channel", codec.encodeMethodCall(MethodCall(method, args))) { reply ->
            out = if (reply == null) "notImplemented" else try {
                codec.decodeEnvelope(reply)
            } catch (e: FlutterException) {
                "error:${e.code}"
            }
        }
        return out
    }

    /**
     * getDeclaredField finds only fields declared on the exact runtime class, not inherited ones.
     * The cast is unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T

    /**
     * Null once the player holds no ringtone pool, that is, after a stop or a start that was
     * rejected or stale.
     */
    private fun ringtonePool(): SoundPool? = plugin.field<Any>("ringtonePlayer").field("ringtonePool")

    private fun effectPool(): SoundPool? = plugin.field<Any>("ringtonePlayer").field("effectPool")

    @Test
    fun startAndStopRunTheMicrophoneServiceWithItsNotification() {
        // start replies with null and sets isStarting before the service itself has run.
        assertNull(invoke("voice_foreground_service", "start"))
        val intent = shadowOf(app).nextStartedService
        assertEquals(VoiceCallForegroundService::class.java.name, intent.component!!.className)
        assertTrue(VoiceCallForegroundService.isStarting)

        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1. That is what calls
        // startForeground with notification id 4202 on the connected channel and swaps isStarting
        // for isActive.
        val service = Robolectric.buildService(VoiceCallForegroundService::class.java, intent).create().startCommand(0, 1)
        val shadow = shadowOf(service.get())
        assertEquals(4202, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertEquals("voice_call_connected_channel_v2", notification.channelId)
        assertEquals(app.getString(R.string.voice_notification_connected_title),
            notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(VoiceCallForegroundService.isActive)
        assertFalse(VoiceCallForegroundService.isStarting)

        assertNull(invoke("voice_foreground_service", "stop"))
        assertEquals(VoiceCallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(VoiceCallForegroundService.isActive)
        service.destroy()
        assertTrue(shadow.isForegroundStopped)
        assertTrue(shadow.notificationShouldRemoved)
    }

    @Test
    fun aRefusedForegroundStartStopsTheService() {
        assertNull(invoke("voice_foreground_service", "start"))
        val service = Robolectric.buildService(VoiceCallForegroundService::class.java, shadowOf(app).nextStartedService).create()
        // Makes startForeground throw. The service handles the exception and stops itself rather
        // than letting it escape startCommand, and isActive stays false.
        shadowOf(service.get()).setThrowInStartForeground(SecurityException("microphone not allowed"))
        service.startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(VoiceCallForegroundService.isActive)
    }

    @Test
    fun ringtonesLoopOnceLoadedAndStopReleasesThem() {
        // The sample plays only after the pool reports it loaded, which notifyResourceLoaded
        // simulates. A loop value of -1 means SoundPool repeats it until stopped.
        assertNull(invoke("voice_ringtone", "start", mapOf("type" to "incoming", "generation" to 1)))
        val incoming = ringtonePool()!!
        shadowOf(incoming).notifyResourceLoaded(R.raw.voice_call_incoming, true)
        assertEquals(listOf(-1), shadowOf(incoming).getResourcePlaybacks(R.raw.voice_call_incoming).map { it.loop })

        // A new start replaces the playing ringtone.
        assertNull(invoke("voice_ringtone", "start", mapOf("type" to "outgoing", "generation" to 2)))
        val outgoing = ringtonePool()!!
        shadowOf(outgoing).notifyResourceLoaded(R.raw.voice_call_outgoing, true)
        assertTrue(shadowOf(outgoing).wasResourcePlayed(R.raw.voice_call_outgoing))

        // A stop carrying the current generation releases the pool. A start with an unknown type
        // is rejected with invalid_type and builds no pool.
        assertNull(invoke("voice_ringtone", "stop", mapOf("generation" to 2)))
        assertNull(ringtonePool())
        assertEquals("error:invalid_type", invoke("voice_ringtone", "start", mapOf("type" to "video")))
        assertNull(ringtonePool())
    }

    @Test
    fun theGenerationTokenDropsStaleStartsAndLateLoads() {
        invoke("voice_ringtone", "start", mapOf("type" to "incoming", "generation" to 3))
        val early = ringtonePool()!!
        // The stop's generation 5 is above the start's 3, so the earlier start becomes stale even
        // though its pool is still loading.
        assertNull(invoke("voice_ringtone", "stop", mapOf("generation" to 5)))
        // The sample of a start stopped before it loaded is not played.
        shadowOf(early).notifyResourceLoaded(R.raw.voice_call_incoming, true)
        assertFalse(shadowOf(early).wasResourcePlayed(R.raw.voice_call_incoming))

        // 4 is below the 5 set by the stop, so this start is answered with success but creates no
        // pool.
        assertNull(invoke("voice_ringtone", "start", mapOf("type" to "incoming", "generation" to 4)))
        assertNull(ringtonePool())
        // The stop's own generation still starts.
        invoke("voice_ringtone", "start", mapOf("type" to "incoming", "generation" to 5))
        val current = ringtonePool()!!
        shadowOf(current).notifyResourceLoaded(R.raw.voice_call_incoming, true)
        assertTrue(shadowOf(current).wasResourcePlayed(R.raw.voice_call_incoming))
        // A stop without a token moves past it, so the same start is stale afterwards.
        invoke("voice_ringtone", "stop")
        invoke("voice_ringtone", "start", mapOf("type" to "incoming", "generation" to 5))
        // After the tokenless stop, repeating generation 5 creates no pool, so 5 is no longer
        // accepted.
        assertNull(ringtonePool())
    }

    @Test
    fun effectsPlayOnceBesideTheRingtone() {
        // A start without a generation is still accepted and builds a pool.
        invoke("voice_ringtone", "start", mapOf("type" to "incoming"))
        val ringtone = ringtonePool()!!
        assertNull(invoke("voice_ringtone", "playEffect", mapOf("effect" to "hangup")))
        val hangup = effectPool()!!
        shadowOf(hangup).notifyResourceLoaded(R.raw.voice_call_hangup, true)
        // An effect plays with loop 0, meaning once, in its own effectPool.
        assertEquals(listOf(0), shadowOf(hangup).getResourcePlaybacks(R.raw.voice_call_hangup).map { it.loop })

        // A second effect gets a fresh effect pool, while the ringtone pool stays the same object.
        assertNull(invoke("voice_ringtone", "playEffect", mapOf("effect" to "muted")))
        val muted = effectPool()!!
        shadowOf(muted).notifyResourceLoaded(R.raw.voice_call_muted, true)
        assertTrue(shadowOf(muted).wasResourcePlayed(R.raw.voice_call_muted))
        assertEquals(ringtone, ringtonePool())
        assertEquals("error:invalid_effect", invoke("voice_ringtone", "playEffect", mapOf("effect" to "beep")))
    }
}
