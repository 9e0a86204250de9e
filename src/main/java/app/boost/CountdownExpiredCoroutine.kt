package app.boost

import win.fkey.netboost.service.VPNCoreService

/**
 * Stops the VPN because the session countdown has already expired.
 */
suspend fun VPNCoreService.countdownExpiredCoroutine() {
    stopVpn("sessionCountdownAlreadyExpired")
}
