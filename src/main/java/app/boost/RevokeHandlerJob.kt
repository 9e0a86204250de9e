/*
 * Handles a revoke by stopping the VPN with an "on revoke" reason.
 */
package app.boost

import win.fkey.netboost.service.VPNCoreService

//Revoke
suspend fun VPNCoreService.revokeHandlerJob() {
    stopVpn("on revoke")
}
