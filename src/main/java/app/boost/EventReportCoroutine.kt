/*
 * Sends the reporter's pending JSON to /api/v1/event with failover across the targets' base URLs
 * while holding the reporter's lock, then switches to the main dispatcher. A null pending payload
 * returns at once, and the finally block releases the lock on every path.
 */
package app.boost

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import report.ReportTargets

internal suspend fun EventReporter.send(
    targets: ReportTargets,
    config: ItemsParamConfig
) {
    mutex.lock()
    val jsonObject: Result<Any?> = try {
        val items = pendingJson ?: return
        try {
            Result.success(EventReporter.reportWithFailover(this, targets, "/api/v1/event", config, items))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error("Report failed: ${e.message}")
            Result.failure(e)
        }
    } finally {
        mutex.unlock()
    }
    withContext(Dispatchers.Main) {
        jsonObject
    }
}
