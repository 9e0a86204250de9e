package logging

import android.util.Log

/** Logger of the engine bridge; logs through android.util.Log, since VLog would call back into TalraTecJni. */
object LogcatLogger {
    private const val TAG = "TalraTec"

    @JvmStatic fun log(msg: String) { Log.i(TAG, msg) }
    @JvmStatic fun info(msg: String) { Log.i(TAG, msg) }
    @JvmStatic fun warn(msg: String) { Log.w(TAG, msg) }
    @JvmStatic fun error(msg: String) { Log.e(TAG, msg) }
}
