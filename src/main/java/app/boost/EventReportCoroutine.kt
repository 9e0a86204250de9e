/*
 * Sends the reporter's pending JSON to /api/v1/event with failover while holding the reporter's
 * state lock, then switches to the main dispatcher. A null pending payload returns at once, and
 * the finally block releases the lock on every path.
 */
package app.boost

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import log.Logger
import security.PlatformSecurityProvider

private suspend fun eventReportCoroutine(
    reporter: EventReporter,
    platformSecurityProvider: PlatformSecurityProvider,
    config: ItemsParamConfig
) {
    reporter.stateHolder.lock()
    val jsonObject: Result<Any?> = try {
        val items = reporter.pendingJson ?: return
        try {
            Result.success(reporter.reportWithFailover(platformSecurityProvider, "/api/v1/event", config, items))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error("Report failed: ${e.message}")
            Result.failure(e)
        }
    } finally {
        reporter.stateHolder.unlock()
    }
    withContext(Dispatchers.Main) {
        jsonObject
    }
}
