/*
 * Adapts a status refresh into a no-argument callable: invoke fetches the AppJsonStore for the
 * service's application context and passes it an AppJsonSessionUpdater built with the force flag
 * and delay, under the name "updateAppJsonStatusInfo".
 */
package app.boost

import win.fkey.netboost.service.VPNCoreService

internal class StatusUpdateTask(
    private val service: VPNCoreService,
    private val forceUpdate: Boolean,
    private val delaySeconds: Int
) : Function0<Unit> {

    override fun invoke() {
        val ctx = service.applicationContext
        val store = AppJsonStore.getInstance(ctx)
        store.updateSessionInfo(
            "updateAppJsonStatusInfo",
            AppJsonSessionUpdater(store, forceUpdate, delaySeconds)
        )
    }
}
