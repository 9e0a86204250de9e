/*
 * Runs one of the service's report actions picked by an integer kind, casting the single payload
 * to the type that action needs. Kinds 13 and 14 edit core.json through BoostLogger, which takes
 * its write lock for each change: 13 appends a ping metric, 14 merges incoming JSON and then
 * rebuilds the performance summary from the stored metrics array. Kind 15 writes the stop time
 * into app.json through AppLogger.
 */
package app.dispatch

import org.json.JSONObject
import win.fkey.netboost.service.AppLogger
import win.fkey.netboost.service.BoostLogger
import win.fkey.netboost.service.VPNCoreService

/**
 * Pairs a kind with an untyped payload; a payload of the wrong type for its kind throws
 * ClassCastException only when invoke runs.
 */
class ActionCallable(@JvmField val kind: Int, @JvmField val payload: Any?) : () -> Unit {

    override fun invoke() {
        when (kind) {
            // Appends the payload as a new element without checking for duplicates; nothing is
            // appended while core.json has no performanceData section.
            13 -> BoostLogger.getInstance().appendToArray("performanceData.boostPerformanceMetrics", payload as JSONObject)
            14 -> {
                // A null or empty payload skips the merge, but the summary below is still rebuilt.
                BoostLogger.getInstance().mergeJson(payload as String?)
                // update performance summary
                BoostLogger.getInstance().updatePerformanceSummary()
            }
            15 -> {
                val ctx = payload as VPNCoreService
                AppLogger.getInstance(ctx.applicationContext).updateAppJsonStopTime()
            }
        }
    }
}
