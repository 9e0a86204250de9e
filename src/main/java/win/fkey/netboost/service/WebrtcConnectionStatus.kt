/*
 * Suspends until the callback completes the deferred, then returns that status.
 */
package win.fkey.netboost.service

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitWebrtcConnectionStatus(connectionStatus: CompletableDeferred<Int>): Int =
    connectionStatus.await()
