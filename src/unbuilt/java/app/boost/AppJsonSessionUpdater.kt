/*
 * Writes a boost outcome into an app.json JSONObject: it records success and errorCode, and on
 * success sets the success and stop times with a zero duration.
 */
package app.boost

import android.os.SystemClock
import org.json.JSONObject

// 将加速结果写入 app.json 的会话信息
class AppJsonSessionUpdater(
    private val success: Boolean,
    private val errorCode: Int
) : (Any?) -> Any? {
    override fun invoke(data: Any?): Any? {
        val json = data as JSONObject
        BoostSessionStore.putJsonValue(json, "success", success, "updateAppJsonStatusInfo")
        BoostSessionStore.putJsonValue(json, "errorCode", errorCode, "updateAppJsonStatusInfo")

        // success and errorCode are already written when a missing boostStartTime throws, so the
        // object can be left partly updated.
        var boostStartTime = json.optLong("boostStartTime", 0L)
        val oldErt = json.optLong("elapsedRealtime", 0L)
        if (boostStartTime == 0L) {
            throw RuntimeException("boostStartTime not found or invalid in app.json")
        }
        val nowErt = SystemClock.elapsedRealtime()
        // Shifts boostStartTime by the elapsed time since oldErt. For example, start 1,000,000,
        // oldErt 50,000 and now 110,000 give 1,060,000.
        val nowMonotonic = nowErt - oldErt + boostStartTime

        if (success) {
            val boostSuccessTime =
                if (nowMonotonic >= boostStartTime && nowMonotonic - 180000 <= boostStartTime) {
                    nowMonotonic
                } else {
                    boostStartTime
                }

            BoostSessionStore.putJsonValue(json, "boostSuccessTime", boostSuccessTime, "updateAppJsonStatusInfo")
            BoostSessionStore.putJsonValue(json, "boostStopTime", boostSuccessTime, "updateAppJsonStatusInfo")
            BoostSessionStore.putJsonValue(json, "boostDuration", 0, "updateAppJsonStatusInfo")
        }

        return kotlin.Unit
    }
}
