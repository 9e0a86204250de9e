/*
 * Probes a download URL and reports the outcome to the VPN service as a DownloadStatusTask. A
 * successful probe passes its measured duration, and a failed one passes -1 in place of the
 * duration. A Result is either success or failure, so exactly one task is launched.
 */
package app.boost

import app.dispatch.DownloadStatusTask
import logging.Logger
import win.fkey.netboost.service.VPNCoreService

internal suspend fun downloadCoroutine(fileUrl: String, service: VPNCoreService) {
    val result = NetworkProbe(fileUrl).runProbe()
    if (result.isSuccess) {
        val metrics = result.getOrThrow()
        Logger.info("Download onSuccess: ${metrics.duration}ms, ${metrics.totalBytes} bytes")
        service.launchTask(DownloadStatusTask(service, metrics.duration, 1))
    }
    result.exceptionOrNull()?.let { e ->
        Logger.error("Download onError: ${e.message}")
        service.launchTask(DownloadStatusTask(service, -1L, 1))
    }
}
