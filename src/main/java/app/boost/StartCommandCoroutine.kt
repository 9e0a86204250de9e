/*
 * Starts the VPN with the start intent's extras, or null without an intent.
 */
package app.boost

import android.content.Intent
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.startCommandCoroutine(intent: Intent?) {
    startVpn(intent?.extras)
}
