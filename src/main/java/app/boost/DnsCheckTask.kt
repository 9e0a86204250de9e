/*
 * While the scope is active and the screen is on, reads the device DNS servers every five seconds.
 * It pushes them to the native VPN library only when they differ from the stored dnsServers.
 */
package app.boost

import app.errors.ErrorLogger
import com.talratec.sdk.VLog
import com.talratec.sdk.TalraTecJni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.dnsCheckTask(scope: CoroutineScope) {
    while (scope.isActive) {
        try {
            if (!isScreenOff()) {
                val dns = getDnsServers()
                // Comparing first avoids a native call when nothing has changed.
                if (dns != dnsServers) {
                    VLog.d("dns : $dns")
                    dnsServers = dns
                    TalraTecJni.getInstance().updateDnsServer(dnsServers)
                }
            } else {
                VLog.i("Screen off, skipping dns task")
            }
        } catch (e: Exception) {
            ErrorLogger.log("dns check error: ", e.message)
        }
        delay(5000)
    }
}
