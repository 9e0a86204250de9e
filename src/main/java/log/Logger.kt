package log

import com.talratec.sdk.VLog

/** The app's logger under this name; logs through VLog. */
object Logger {
    fun info(msg: String) = VLog.i(msg)
    fun error(msg: String) = VLog.e(msg)
}
