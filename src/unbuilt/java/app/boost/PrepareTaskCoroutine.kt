/*
 * Runs PrepareBlock for this service inside a new coroutine scope.
 */
package app.boost

import kotlinx.coroutines.coroutineScope
import win.fkey.netboost.service.VPNCoreService

suspend fun VPNCoreService.prepareTaskCoroutine() {
    coroutineScope(PrepareBlock(this))
}
