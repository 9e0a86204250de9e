package app.log

import com.talratec.sdk.VLog

/** The app's logger under this name; logs through VLog. */
object Logger2 {
    fun i(msg: String) = VLog.i(msg)
    fun log(msg: String) = VLog.i(msg)
    fun debug(msg: String) = VLog.d(msg)
    fun w(msg: String) = VLog.w(msg)
    fun e(msg: String) = VLog.e(msg)
}
