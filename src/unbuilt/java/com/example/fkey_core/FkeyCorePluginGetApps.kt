/*
 * Answers a method-channel call with the app list, or with error code callExp.
 */
package com.example.fkey_core

import io.flutter.plugin.common.MethodChannel

fun sendApps(
    result: MethodChannel.Result, gameApps: ArrayList<HashMap<String, Any>>
) {
    result.success(gameApps)
}

fun sendAppsError(result: MethodChannel.Result, e: Exception) {
    result.error("callExp", e.message ?: "", null)
}
