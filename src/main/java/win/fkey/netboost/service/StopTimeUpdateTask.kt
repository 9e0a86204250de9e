/*
 * Calls the service's updateStopTime every boostTimeInterval seconds while the scope is active and
 * the screen is on; errors are logged and the loop continues.
 */
package win.fkey.netboost.service

import com.talratec.sdk.VLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runStopTimeUpdates(service: VPNCoreService) {
    VLog.i("start update stop time task")
    while (isActive) {
        // The wait comes before the first update, so with an interval of 3 the first call comes
        // after 3000 ms.
        delay(service.boostTimeInterval * 1000L)
        try {
            if (!service.isScreenOff()) {
                service.updateStopTime()
            } else {
                VLog.i("Screen off, skipping update stop time")
            }
        } catch (e: Exception) {
            VLog.e("update stop time error: ${e.message}")
        }
    }
}
