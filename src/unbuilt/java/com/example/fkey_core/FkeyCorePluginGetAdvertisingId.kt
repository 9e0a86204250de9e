/*
 * Looks up the device advertising ID through Play Services and answers one Flutter method-channel
 * call with it. The lookup runs on the caller's coroutine context, and every reply is switched to
 * the main dispatcher. Each path replies exactly once. Failures get distinct error codes for
 * unavailable Play Services, repairable Play Services and any other exception.
 */
package com.example.fkey_core

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.talratec.sdk.VLog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getAdvertisingIdTask(
    ctx: Context, plugin: FkeyCorePlugin, result: MethodChannel.Result
) {
    try {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
        val advertisingId = adInfo.id
        val isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled
        VLog.d(plugin.TAG + " advertisingId:$advertisingId" + ",isLimitAdTrackingEnabled:$isLimitAdTrackingEnabled")
        // Flutter's MethodChannel.Result must be answered on the platform main thread, hence the
        // switch here and in each catch.
        withContext(Dispatchers.Main) {
            result.success(advertisingId)
        }
    } catch (e: GooglePlayServicesNotAvailableException) {
        // Google Play Services 不可用
        Log.e(plugin.TAG, "Google Play Services not available: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("GOOGLE_PLAY_SERVICES_NOT_AVAILABLE", "Google Play Services not available: ${e.message}", null)
        }
    } catch (e: GooglePlayServicesRepairableException) {
        // Google Play Services 可修复异常
        Log.e(plugin.TAG, "Google Play Services repairable exception: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("GOOGLE_PLAY_SERVICES_REPAIRABLE", "Google Play Services repairable exception: ${e.message}", null)
        }
    } catch (e: Exception) {
        // 其他异常
        Log.e(plugin.TAG, "Error getting advertising ID: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("ADVERTISING_ID_ERROR", "Error getting advertising ID: ${e.message}", null)
        }
    }
}
