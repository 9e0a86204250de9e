package app.errors

import com.talratec.sdk.VLog

/** Logs a prefix joined to a message as an error; logs through VLog. */
object ErrorLogger {
    fun log(prefix: String, msg: String?) = VLog.e(prefix + msg)
}
