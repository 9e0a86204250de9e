/*
 * Computes a save delay on the IO dispatcher and then either only sets the auto-stop delay, or
 * replaces the service-scoped periodic job and sets the delay.
 */
package app.boost

import androidx.lifecycle.lifecycleScope
import app.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import win.fkey.netboost.service.VPNCoreService

/** 在 IO 线程预先计算省流延迟；延迟未耗尽时启动连接期间的周期任务。 */
suspend fun VPNCoreService.startPeriodicTasksJob() {
    val saveDelay = withContext(Dispatchers.IO) {
        precomputeDelayCoroutine(this@startPeriodicTasksJob)
    }

    // A delay of 0 or less sets the auto-stop delay and skips the periodic tasks; a null delay
    // falls through with the save feature off.
    if (saveDelay != null && saveDelay <= 0) {
        setAutoStopDelay(saveDelay)
        return
    }
    val enableSaveFeature = saveDelay != null && saveDelay > 0
    launchPeriodicTasks(saveDelay, enableSaveFeature)
}

/** 取消旧的周期任务，在 IO 线程重新启动，并设置自动停止延迟。 */
internal fun VPNCoreService.launchPeriodicTasks(saveDelay: Long?, enableSaveFeature: Boolean) {
    // Cancelling first means repeated calls replace the running job rather than stack a second
    // one.
    periodicJob?.cancel()
    periodicJob = null
    Logger.log("start connected periodic tasks (ping, peek, notif refresh=$enableSaveFeature)")
    periodicJob = lifecycleScope.launch(Dispatchers.IO) {
        serviceStateCoroutine(enableSaveFeature)
    }
    setAutoStopDelay(saveDelay)
}
