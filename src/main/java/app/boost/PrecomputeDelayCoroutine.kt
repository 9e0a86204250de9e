/*
 * Reads the auto-stop countdown delay from the app's AppJsonStore and returns it untyped as Any?,
 * so callers must cast it. Any Exception from getting the store or reading the value is logged at
 * warn level.
 */
package app.boost

import logging.Logger
import win.fkey.netboost.service.VPNCoreService

/**
 * Pre-computes the countdown delay; returns null on failure.
 */
internal fun precomputeDelayCoroutine(service: VPNCoreService): Any? {
    return try {
        AppJsonStore.getInstance(service.applicationContext).countdownAutoStopDelayMs()
    } catch (e: Exception) {
        Logger.warn("precompute countdown delay: ${e.message}")
        null
    }
}
