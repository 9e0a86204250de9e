/*
 * The connected-phase tasks run by serviceStateCoroutine: the ping task when autoPing is set, the
 * peek-log report, and the notification refresh when it is enabled and no countdown shows its own
 * notification.
 */
package app.boost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import win.fkey.netboost.service.VPNCoreService

internal class ServiceStateBlock(
    private val service: VPNCoreService,
    private val countdownOn: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (service.autoPing) {
            scope.launch { service.pingTask(this) }
        }
        scope.launch { service.peekLogTask(this) }
        if (service.enableAutoRefreshNotification && !countdownOn) {
            scope.launch { service.notificationUpdateTask(this) }
        }
    }
}
