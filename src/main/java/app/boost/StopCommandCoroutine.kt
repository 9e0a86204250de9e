/*
 * Broadcasts status 0 with code 0, then stops the VPN.
 */
package app.boost

import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.stopCommandCoroutine() {
    broadcastStatus(status = 0, code = 0)
    stopVpn("on start command")
}
