/*
 * Runs ServiceStateBlock in a coroutineScope, returning only after its children finish.
 */
package app.boost

import kotlinx.coroutines.coroutineScope
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.serviceStateCoroutine(currentEnabled: Boolean) {
    coroutineScope(ServiceStateBlock(this, currentEnabled))
}
