package diagnostics

import com.talratec.sdk.VLog

/** Logs a prefix joined to a value; logs through VLog, which takes no tag. */
object ErrorLogger {
    fun logError(prefix: String, msg: String?) = VLog.e(prefix + msg)
    fun logWithValue(value: Any?, prefix: String, tag: String) = VLog.i(prefix + value)
}
