/*
 * One callable type covers two result handlers: the constructor used fixes kind, and invoke
 * branches on it either to log a failed Result or to store value in the session JSON.
 */
package pigeon

import android.util.Log
import app.boost.AppJsonStore
import org.json.JSONObject

// kind 0 reports a failed strong-reference removal; kind 1 records the download duration in the session info.
class InstanceCallback : (Any?) -> Any? {
    val kind: Int
    val value: Long

    constructor(value: Long) {
        kind = 0
        this.value = value
    }

    constructor(store: AppJsonStore, value: Long) {
        kind = 1
        this.value = value
    }

    /**
     * Both branches return Unit whatever input they get.
     */
    override fun invoke(res: Any?): Any? = when (kind) {
        0 -> {
            // Only a failure is logged; an argument that is not a Result throws
            // ClassCastException.
            if ((res as Result<*>).isFailure) {
                Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $value")
            }
            Unit
        }
        else -> {
            val sessionInfo = res as JSONObject
            AppJsonStore.putJsonValue(sessionInfo, "boostDownloadDuration", value, "updateAppJsonDownloadDuration")
            Unit
        }
    }
}
