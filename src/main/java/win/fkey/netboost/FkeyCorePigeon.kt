/*
 * The shared pieces of the FkeyCore Pigeon API: the codec that carries the four data classes over
 * the FkeyCoreApi and FkeyCoreEventApi channels, and the helpers their equals, hashCode and reply
 * lists use.
 */
package win.fkey.netboost

import android.util.Log
import app.vpn.PluginException
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object FkeyCorePigeonPigeonUtils {

  /** The error list [code, message, details] a reply carries on failure. */
  fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is PluginException) {
      listOf(exception.code, exception.message, exception.details)
    } else {
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
      )
    }
  }

  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is ByteArray && b is ByteArray) return a.contentEquals(b)
    if (a is Array<*> && b is Array<*>) return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    if (a is List<*> && b is List<*>) return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    if (a is Map<*, *> && b is Map<*, *>) {
      return a.size == b.size && a.all { (k, v) -> b.containsKey(k) && deepEquals(v, b[k]) }
    }
    return a == b
  }

  /** Agrees with deepEquals: values it finds equal hash alike. */
  fun deepHash(value: Any?): Int = when (value) {
    null -> 0
    is ByteArray -> value.contentHashCode()
    is Array<*> -> value.fold(1) { acc, v -> 31 * acc + deepHash(v) }
    is List<*> -> value.fold(1) { acc, v -> 31 * acc + deepHash(v) }
    is Map<*, *> -> value.entries.sumOf { (k, v) -> deepHash(k) xor deepHash(v) }
    else -> value.hashCode()
  }
}

/** The standard codec plus one type id for each of the four data classes, written as their toList. */
open class FkeyCorePigeonPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    @Suppress("UNCHECKED_CAST")
    return when (type) {
      129.toByte() -> (readValue(buffer) as? List<Any?>)?.let { ConnectConfig.fromList(it) }
      130.toByte() -> (readValue(buffer) as? List<Any?>)?.let { PingConfig.fromList(it) }
      131.toByte() -> (readValue(buffer) as? List<Any?>)?.let { VpnEvent.fromList(it) }
      132.toByte() -> (readValue(buffer) as? List<Any?>)?.let { VpnStatusEvent.fromList(it) }
      else -> super.readValueOfType(type, buffer)
    }
  }

  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is ConnectConfig -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      is PingConfig -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is VpnEvent -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is VpnStatusEvent -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
