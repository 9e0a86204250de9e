/*
 * Broadcasts status code 0 with extra 0, then stops the VPN.
 */
package app.boost

import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.startupCoroutine() {
    broadcastStatus(code = 0, extra = 0)
    stopVpn("on start command")
}
