/*
 * Stops the VPN service, passing "connection error" as the reason.
 */
package app.boost

import win.fkey.netboost.service.VPNCoreService

internal suspend fun connectionErrorCoroutine(service: VPNCoreService) {
    service.stopVpn("connection error")
}
