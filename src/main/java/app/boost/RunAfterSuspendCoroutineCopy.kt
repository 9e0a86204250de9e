/*
 * Suspends until the given job finishes, or skips waiting when it is null, then runs the callback.
 */
package app.boost

import kotlinx.coroutines.Job

internal suspend fun runAfterSuspendCoroutineCopy(
    upstream: Job?,
    onDone: () -> Unit
) {
    upstream?.join()
    onDone()
}
