/*
 * Waits 60 seconds, stops the VPN if the ad limit is on, then runs a connectivity test once,
 * guarded by adNodeStopped.
 */
package app.boost

import app.dispatch.ServiceTask
import kotlinx.coroutines.delay
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.delayedAdEnableJob() {
    delay(2 * 30 * 1000L)
    if (adLimitEnabled) {
        launchTask(ServiceTask(this, 1112, 1))
        stopVpn("ad enable : $adLimitEnabled")
    }

    if (!adNodeStopped) {
        adNodeStopped = true
        runConnectivityTest()
    }
}
