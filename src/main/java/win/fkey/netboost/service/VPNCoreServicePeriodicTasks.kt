/*
 * Launches the DNS check and, only for a positive boostTimeInterval, the stop-time loop as child
 * coroutines.
 */
package win.fkey.netboost.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchPeriodicTasks(service: VPNCoreService) {
    launch { runDnsCheck(service) }
    if (service.boostTimeInterval > 0) {
        launch { runStopTimeUpdates(service) }
    }
}
