package tasks

import android.content.Context
import win.fkey.netboost.service.AppLogger

/**
 * Records an error code (for example 1114 revoke, 1115 start failed) in app.json's sessionInfo
 * when run. [kind] is the caller's task kind.
 */
class StatusReportTask(
    private val service: Context,
    private val code: Int,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        AppLogger.getInstance(service.applicationContext).updateAppJsonCode(code)
    }
}
