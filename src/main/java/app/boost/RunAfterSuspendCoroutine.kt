/*
 * Sequences a callback after another coroutine's job; with no job, the callback runs at once.
 */
package app.boost

import kotlinx.coroutines.Job

/** 等待指定 Job 完成后再执行后续逻辑 */
internal suspend fun runAfterSuspendCoroutine(
    upstream: Job?,
    onDone: () -> Unit
) {
    // join returns whether the job completed, failed or was cancelled; it throws only if this
    // coroutine is cancelled, in which case onDone never runs.
    upstream?.join()
    onDone()
}
