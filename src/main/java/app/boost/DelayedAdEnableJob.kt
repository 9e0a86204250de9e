/*
 * Waits 60 seconds, stops the VPN if the ad limit is on, then runs a connectivity test once,
 * guarded by adNodeStopped.
 */
package app.boost

import kotlinx.coroutines.delay
import tasks.StatusReportTask
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.delayedAdEnableJob() {
    delay(2 * 30 * 1000L)
    if (adLimitEnabled) {
        launchTask(StatusReportTask(this, 1112, 1))
        stopVpn("ad enable : $adLimitEnabled")
    }

    if (!adNodeStopped) {
        adNodeStopped = true
        runConnectivityTest()
    }
}
