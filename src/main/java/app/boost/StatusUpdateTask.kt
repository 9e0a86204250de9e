/*
 * Adapts a status refresh into a no-argument callable: invoke records the boost outcome (success
 * and error code) in app.json through AppLogger for the service's application context.
 */
package app.boost

import win.fkey.netboost.service.AppLogger
import win.fkey.netboost.service.VPNCoreService

internal class StatusUpdateTask(
    private val service: VPNCoreService,
    private val success: Boolean,
    private val errorCode: Int
) : Function0<Unit> {

    override fun invoke() {
        val ctx = service.applicationContext
        AppLogger.getInstance(ctx).updateAppJsonStatusInfo(success, errorCode)
    }
}
