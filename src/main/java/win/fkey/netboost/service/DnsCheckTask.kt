/*
 * Polls the service's DNS list every five seconds while the scope is active, storing and
 * forwarding any change to the native layer; the lookup is skipped while the screen is off.
 */
package win.fkey.netboost.service

import com.talratec.sdk.VLog
import com.talratec.sdk.TalraTecJni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runDnsCheck(service: VPNCoreService) {
    while (isActive) {
        try {
            if (!service.isScreenOff()) {
                val newDns = service.getDnsServers()
                if (newDns != service.dnsServers) {
                    VLog.w("dns : $newDns")
                    service.dnsServers = newDns
                    TalraTecJni.getInstance().updateDnsServer(service.dnsServers)
                }
            } else {
                VLog.i("Screen off, skipping dns task")
            }
        } catch (e: Exception) {
            VLog.e("dns check error: ${e.message}")
        }
        // Reached after errors too, so one failure never stops the loop.
        delay(5000)
    }
}
