/*
 * Counts down delayMs on the elapsed-realtime clock while the service stays connected. When
 * enabled, it refreshes the foreground notification with the time left about once a second. Only
 * when the deadline is reached does it broadcast status 3 with extra 1116 and stop the VPN on the
 * lifecycle scope.
 */
package app.boost

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.talratec.sdk.VLog
import com.example.fkey_core.VpnStatus
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import notifications.NotificationFactory
import win.fkey.netboost.R
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.countdownTimer(delayMs: Long, scope: CoroutineScope) {
    VLog.i("countdown auto-stop scheduled in " + delayMs + "ms (from app.json)")
    // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
    val targetTime = SystemClock.elapsedRealtime() + delayMs

    while (scope.isActive && connectionState == VpnStatus.CONNECTED) {
        val remaining = targetTime - SystemClock.elapsedRealtime()
        if (remaining <= 0) break
        if (enableAutoRefreshNotification) {
            val remainingSeconds = (remaining / 1000).coerceAtLeast(0)
            val hours = remainingSeconds / 3600
            val minutes = (remainingSeconds % 3600) / 60
            val seconds = remainingSeconds % 60
            // For example, 3725 seconds left shows 1:02:05, and 125 seconds shows 02:05.
            val timeStr = if (hours > 0) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%02d:%02d", minutes, seconds)
            }
            val notification = NotificationFactory.create(
                this,
                getString(R.string.will_stop_in),
                timeStr,
            )
            notifyForegroundNotification(notification)
        }
        // Sleeping at most the time left wakes the loop right at the deadline.
        delay(min(1000L, remaining))
    }
    // Rechecked so that an exit caused by cancellation or disconnection does not stop the VPN.
    if (scope.isActive && connectionState == VpnStatus.CONNECTED) {
        VLog.i("countdown auto-stop firing (server)")
        broadcastStatus(
            status = 3,
            code = 1116,
        )
        lifecycleScope.launch {
            this@countdownTimer.stopVpn("sessionCountdownEnded")
        }
    }
}
