package app.logging

import com.talratec.sdk.VLog

/** The app's logger under this name; logs through VLog. */
object Logger {
    fun log(msg: String) = VLog.i(msg)
}
