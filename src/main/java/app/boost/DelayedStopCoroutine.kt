/*
 * Waits a number of seconds, then asks the VPN service to run its connectivity test.
 */
package app.boost

import kotlinx.coroutines.delay
import win.fkey.netboost.service.VPNCoreService

internal suspend fun delayedStopCoroutine(delaySeconds: Int, service: VPNCoreService) {
    // Seconds become milliseconds as a Long, so 5 gives 5000 ms. Zero or negative values do not
    // wait.
    delay(delaySeconds * 1000L)
    service.runConnectivityTest()
}
