/*
 * Plays looping call ringtones and one-shot call effects from raw resources, driven by a Flutter
 * method channel. Ringtones and effects use two separate single-stream SoundPools, so an effect
 * does not cut off a ringtone. Each start or playEffect releases the previous pool and builds a
 * fresh one, and playback begins only in the load-complete callback. A generation counter orders
 * ringtone start and stop requests so that a late start cannot resume a ringtone after a newer
 * stop.
 */
package win.fkey.netboost

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class VoiceCallRingtonePlayer(context: Context) : MethodChannel.MethodCallHandler {
  private val appContext = context.applicationContext
  private var ringtonePool: SoundPool? = null
  private var effectPool: SoundPool? = null
  private var ringtoneStreamId = 0
  private var effectStreamId = 0
  /**
   * Token of the latest ringtone request that was accepted. Every stop raises it.
   */
  private var generation = 0

  fun register(messenger: BinaryMessenger) {
    MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "start" -> {
        val type = call.argument<String>("type")
        // A missing type argument also fails this check, so start only ever receives "incoming" or
        // "outgoing".
        if (type != "incoming" && type != "outgoing") {
          result.error("invalid_type", "Unknown ringtone type: $type", null)
        } else {
          // The generation argument may be absent, in which case null is passed and start picks
          // its own token.
          start(type, call.argument("generation"))
          result.success(null)
        }
      }
      "stop" -> {
        stop(call.argument("generation"))
        result.success(null)
      }
      "playEffect" -> {
        val effect = call.argument<String>("effect")
        if (effect != "muted" && effect != "unmuted" && effect != "hangup") {
          result.error("invalid_effect", "Unknown voice effect: $effect", null)
        } else {
          playEffect(effect)
          result.success(null)
        }
      }
      else -> result.notImplemented()
    }
  }

  fun stop(requestGeneration: Int? = null) {
    // Example: with generation 3, stop(5) sets 5, while stop(null) or stop(2) sets 4. Later starts
    // with a token below the new value are ignored.
    generation = maxOf(generation + 1, requestGeneration ?: 0)
    releaseRingtonePool()
  }

  fun dispose() {
    // Stopping first also advances the generation, so a ringtone load still in flight will not
    // begin playing.
    stop()
    releaseEffectPool()
  }

  private fun start(type: String, requestGeneration: Int?) {
    // Without a token the request takes generation + 1, so it is always accepted.
    val token = requestGeneration ?: generation + 1
    // Example: with generation 5, a token of 4 is dropped, while a token of 5 or 6 is accepted.
    if (token < generation) {
      Log.i(TAG, "Ignored stale $type ringtone request generation=$token current=$generation")
      return
    }
    generation = token
    // Releasing first means at most one ringtone exists at a time, and the old stream is stopped
    // before the new one loads.
    releaseRingtonePool()
    val incoming = type == "incoming"
    val attributes =
      AudioAttributes.Builder()
        .setUsage(if (incoming) {
          AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        } else {
          AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
        })
        .setContentType(if (incoming) {
          AudioAttributes.CONTENT_TYPE_SONIFICATION
        } else {
          AudioAttributes.CONTENT_TYPE_SPEECH
        })
        .build()
    val pool =
      SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(attributes)
        .build()
    ringtonePool = pool
    pool.setOnLoadCompleteListener { loadedPool, sampleId, status ->
      if (token != generation || loadedPool != ringtonePool) return@setOnLoadCompleteListener
      if (status != 0) {
        Log.e(TAG, "Failed to load $type ringtone, status=$status")
        return@setOnLoadCompleteListener
      }
      // A loop count of -1 repeats the sample until the stream is stopped.
      ringtoneStreamId =
        loadedPool.play(sampleId, 1f, 1f, 1, -1, 1f)
      // SoundPool.play returns 0 when no stream could be started.
      if (ringtoneStreamId == 0) {
        Log.e(TAG, "Failed to start $type ringtone stream")
      } else {
        Log.i(TAG, "Started $type ringtone")
      }
    }
    try {
      // load returns 0 when the sample could not be queued. In that case no callback plays
      // anything, but the pool stays allocated until the next release.
      if (pool.load(appContext, ringtoneResource(type), 1) == 0) {
        Log.e(TAG, "Could not queue $type ringtone")
      }
    } catch (error: Exception) {
      Log.e(TAG, "Could not load $type ringtone", error)
      // On an exception the pool is released so ringtonePool is not left pointing at a pool that
      // will never play.
      releaseRingtonePool()
    }
  }

  private fun playEffect(effect: String) {
    // A new effect cuts off any effect that is still playing.
    releaseEffectPool()
    val attributes =
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    val pool =
      SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(attributes)
        .build()
    effectPool = pool
    pool.setOnLoadCompleteListener { loadedPool, sampleId, status ->
      if (loadedPool != effectPool) return@setOnLoadCompleteListener
      if (status != 0) {
        Log.e(TAG, "Failed to load $effect voice effect, status=$status")
        return@setOnLoadCompleteListener
      }
      effectStreamId =
        loadedPool.play(sampleId, 1f, 1f, 1, 0, 1f)
      if (effectStreamId == 0) {
        Log.e(TAG, "Failed to start $effect voice effect")
      } else {
        Log.i(TAG, "Started $effect voice effect")
      }
    }
    try {
      if (pool.load(appContext, effectResource(effect), 1) == 0) {
        Log.e(TAG, "Could not queue $effect voice effect")
      }
    } catch (error: Exception) {
      Log.e(TAG, "Could not load $effect voice effect", error)
      releaseEffectPool()
    }
  }

  private fun ringtoneResource(type: String): Int =
    if (type == "incoming") R.raw.voice_call_incoming else R.raw.voice_call_outgoing

  /**
   * The else branch covers "hangup", the only other value that onMethodCall lets through.
   */
  private fun effectResource(effect: String): Int =
    when (effect) {
      "muted" -> R.raw.voice_call_muted
      "unmuted" -> R.raw.voice_call_unmuted
      else -> R.raw.voice_call_hangup
    }

  private fun releaseRingtonePool() {
    val pool = ringtonePool ?: return
    // A stream id of 0 means nothing is playing, so only a real stream is stopped before the pool
    // is released.
    if (ringtoneStreamId != 0) pool.stop(ringtoneStreamId)
    ringtoneStreamId = 0
    pool.release()
    ringtonePool = null
  }

  private fun releaseEffectPool() {
    val pool = effectPool ?: return
    if (effectStreamId != 0) pool.stop(effectStreamId)
    effectStreamId = 0
    pool.release()
    effectPool = null
  }

  companion object {
    private const val CHANNEL = "win.fkey.netboost/voice_ringtone"
    private const val TAG = "VoiceCallRingtone"
  }
}
