package app.util

import com.talratec.sdk.VLog

/** The app's logger under this name; logs through VLog. */
object Logger2 {
    fun info(msg: String) = VLog.i(msg)
    fun warn(msg: String) = VLog.w(msg)
    fun error(msg: String) = VLog.e(msg)
}
