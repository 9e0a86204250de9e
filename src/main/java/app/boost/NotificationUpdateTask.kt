/*
 * Until the scope is cancelled, rebuilds and reposts the foreground notification with fixed
 * strings every autoRefreshNotificationInterval seconds. It skips rounds while the screen is off
 * or revokeNotified is unset.
 */
package app.boost

import app.errors.ErrorLogger
import com.talratec.sdk.VLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import notifications.NotificationFactory
import win.fkey.netboost.R
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.notificationUpdateTask(scope: CoroutineScope) {
    VLog.i("start update notification task (normal / non-countdown)")
    while (scope.isActive) {
        // Waiting first means the first refresh comes one full interval after start, and skipped
        // rounds still wait a full interval before checking again.
        delay(autoRefreshNotificationInterval * 1000L)
        if (isScreenOff() || !revokeNotified) {
            continue
        }
        try {
            val notification = NotificationFactory.create(
                this,
                getString(R.string.will_stop_in),
                getString(R.string.refresh_notification),
            )
            notifyForegroundNotification(notification)
        } catch (e: Exception) {
            ErrorLogger.log("Failed to update notification: ", e.message)
        }
    }
}
