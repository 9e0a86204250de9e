/*
 * Reads the auto-stop countdown delay from app.json through AppLogger. Any Exception from getting
 * the store or reading the value is logged at warn level.
 */
package app.boost

import logging.Logger
import win.fkey.netboost.service.AppLogger
import win.fkey.netboost.service.VPNCoreService

/**
 * Pre-computes the countdown delay; returns null on failure.
 */
internal fun precomputeDelayCoroutine(service: VPNCoreService): Long? {
    return try {
        AppLogger.getInstance(service.applicationContext).computeCountdownAutoStopDelayMs()
    } catch (e: Exception) {
        Logger.warn("precompute countdown delay: ${e.message}")
        null
    }
}
